/*
 * Wraps one account's setting map. Each read and write locks the map itself, which Accounts.save
 * also locks while it serializes. Reads convert the stored value to the wanted class and fall back
 * to defaults. Transaction queues changes in order and applies them under that same lock.
 */
package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue

/** The settings of one account. A setting the account does not have reads as null, false or 0. */
class AccountData(val accountType: EAccountType, val accountSettings: MutableMap<EAccountSetting, AbstractSettingValue>) {

    fun getStr(setting: EAccountSetting): String? = get(setting, String::class.java) as String?

    fun getBool(setting: EAccountSetting): Boolean = get(setting, Boolean::class.javaObjectType) as Boolean? ?: false

    fun getInt(setting: EAccountSetting): Int = get(setting, Int::class.javaObjectType) as Int? ?: 0

    private fun get(setting: EAccountSetting, cls: Class<*>): Any? =
        synchronized(accountSettings) { accountSettings[setting]?.convert(null, cls) }

    fun set(setting: EAccountSetting, value: Any?) {
        // A setting the account lacks first gets a fresh value of the setting's type, and is then
        // assigned.
        synchronized(accountSettings) { accountSettings.getOrPut(setting) { setting.type.instance }.assign(value) }
    }

    /** Changes to make together, through IAccounts.updateAccount. */
    fun getTransaction() = Transaction()

    inner class Transaction {
        internal val changes = LinkedHashMap<EAccountSetting, Any?>()

        fun set(setting: EAccountSetting, value: Any?) {
            changes[setting] = value
        }

        /** Makes the changes; returns the settings whose value changed. */
        internal fun apply(): Set<EAccountSetting> = synchronized(accountSettings) {
            // A change is reported only when the serialized text differs. Setting UserName to its
            // current value yields an empty set, which updateAccount treats as nothing to do.
            changes.filterTo(LinkedHashMap()) { (setting, value) ->
                val before = accountSettings[setting]?.serialize()
                this@AccountData.set(setting, value)
                accountSettings[setting]?.serialize() != before
            }.keys
        }
    }
}
