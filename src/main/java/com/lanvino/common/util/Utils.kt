package com.lanvino.common.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import java.security.MessageDigest

object Utils {

    /** Logging may be switched off only in builds that are not debuggable. */
    @JvmStatic fun canDisableLogs(context: Context): Boolean = !Build.isDebug(context)

    /** The ringtone shipped with the app (raw resource "ringtone"), for devices without usable system ringtones. */
    @JvmStatic fun getAppRingtoneUriStr(context: Context): String = "android.resource://${context.packageName}/raw/ringtone"

    @JvmStatic fun getDevice(context: Context): Device = Device(
        "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} (${android.os.Build.DEVICE}, " +
            (if (AndroidUtils.Screen.isTablet(context)) "tablet" else "phone") +
            "), Android ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})"
    )

    class Device(val deviceModelVerbose: String)

    /** The help page's address (the HelpUrl setting, branded). */
    @JvmStatic fun getHelpUrl(context: Context, settings: ISettingsReader<ESetting>): String =
        LocalString.getBrandedString(context, settings.getStr(ESetting.HelpUrl))

    object Build {
        @JvmStatic fun isDebug(context: Context): Boolean =
            context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

        /** Short name of the app: the last part of its package name. */
        @JvmStatic fun getProjectName(context: Context): String = context.packageName.substringAfterLast('.')

        /** A Good Dynamics (MDM container) build declares its GD application id in the manifest. */
        @JvmStatic fun isGoodDynamicsBuild(context: Context): Boolean =
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.containsKey("GDApplicationID") == true

        @JvmStatic fun getVersionCode(context: Context?): Long =
            PackageInfoCompat.getLongVersionCode(context!!.packageManager.getPackageInfo(context.packageName, 0))
    }

    object System {
        @JvmStatic fun isChromebook(context: Context): Boolean =
            context.packageManager.hasSystemFeature("org.chromium.arc") ||
                context.packageManager.hasSystemFeature("org.chromium.arc.device_management")

        /** SHA-256 (hex) of the device's Android id, so the id itself never leaves the device. */
        @JvmStatic fun getHashedDeviceId(context: Context): String {
            val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
            return MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }

    object Text {
        /** "FeatureVideoCall" -> "Feature Video Call", "SIPAccount" -> "SIP Account". */
        @JvmStatic fun splitCamelCase(text: String): String =
            text.replace(Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])"), " ")
    }
}
