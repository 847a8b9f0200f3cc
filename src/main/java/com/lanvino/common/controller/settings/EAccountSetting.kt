/*
 * Lists every per-account setting with its value type and the account types it applies to. Each
 * type id is resolved into a SettingType once, when the enum loads, and getValue maps a stored or
 * JSON name back to a constant.
 */
package com.lanvino.common.controller.settings

import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EAccountType.Sip
import com.lanvino.common.controller.settings.branding.EAccountType.SmsApi
import com.lanvino.common.controller.settings.branding.EAccountType.Xmpp
import com.lanvino.common.controller.settings.core.types.SettingType

/**
 * The settings of one account, each with its type (a SettingType id) and the account types it
 * applies to.
 */
enum class EAccountSetting(typeId: String, vararg accountTypes: EAccountType) {
    AccountBalanceUrl("STR", Sip),
    AccountName("STR", Sip, Xmpp, SmsApi),
    BwPassword("ESTR", Sip),
    BwUserName("STR", Sip),
    CccdEnabled("BOOL", Sip),
    DisplayName("STR", Sip, Xmpp, SmsApi),
    Domain("STR", Sip, Xmpp, SmsApi),
    FeatureAccountBalanceAcc("BOOL", Sip),
    Hardwired("BOOL", Sip),
    IsIMPresence("BOOL", Sip),
    IsSMS("BOOL", Sip),
    MwiSubscription("BOOL", Sip),
    MwiWaitingMsg("STR", Sip),
    NewVMCount("INT", Sip),
    OutProxy("STR", Sip, Xmpp),
    Password("ESTR", Sip, Xmpp, SmsApi),
    Points("STR", Sip),
    ProvisioningDialPlan("STR", Sip),
    RemoteSyncEnabled("BOOL", Sip, Xmpp),
    SavedVMCount("INT", Sip),
    ServingClusterUrl("STR", Sip),
    UsePushNotifications("BOOL", Sip),
    UserName("STR", Sip, Xmpp, SmsApi),
    VMNumber("STR", Sip);

    /**
     * The result of getType is asserted non-null, so an unknown type id makes the enum's class
     * initialisation throw, and every use of EAccountSetting then fails.
     */
    val type: SettingType = SettingType.getType(typeId)!!

    val accountTypes: Collection<EAccountType> = accountTypes.toList()

    /**
     * Unlike valueOf, this lookup never throws, so a template reader can log and skip names it
     * does not know.
     */
    companion object {
        /** The constant of that name, or null when there is none. */
        @JvmStatic
        fun getValue(name: String?): EAccountSetting? = entries.firstOrNull { it.name == name }
    }
}
