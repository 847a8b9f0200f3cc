package com.lanvino.common.controller.settings.core.utils

/**
 * The *_secure branding resources would be decrypted here. This build ships them empty and holds
 * no decoder, so SettingDefaults always reads the plain resources and this is never reached.
 */
object SettingsStringEncoder {
    @JvmStatic
    fun decrypt(data: ByteArray): ByteArray =
        throw UnsupportedOperationException("Encrypted branding is not supported; the *_secure resources must stay empty")
}
