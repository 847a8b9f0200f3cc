package com.lanvino.common.controller.settings.core.defaults

import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting

/**
 * The defaults that do not depend on the branding (those come from the raw branding JSON that
 * SettingDefaults reads first), and the settings whose branded default always wins.
 */
object SettingDefaultsMap {

    private val settings: Map<ESetting, Any?> = mapOf(
        ESetting.AppRatingCallCounter to 0,
        ESetting.AppVersionRated to "",
        ESetting.AutoDeleteRecordingsOlderThanD to 0,
        ESetting.AutoDeleteRecordingsUnderS to 0,
        ESetting.BroadWorksAccountId to "",
        ESetting.BroadWorksEnabled to false,
        ESetting.BroadWorksEnterpriseCall to false,
        ESetting.BroadWorksEnterpriseCallLog to false,
        ESetting.BroadWorksXsiPassword to "",
        ESetting.BroadWorksXsiServer to "",
        ESetting.BroadWorksXsiUsername to "",
        ESetting.CallerIdContactsMatching to true,
        ESetting.CallReminderDelay to 5,
        ESetting.CallReminderEnabled to false,
        ESetting.CallHistoryStrettoSyncPassword to "",
        ESetting.CallHistoryStrettoSyncUrl to "",
        ESetting.CollabHostConferenceLink to "",
        ESetting.CollaborationEnabled to true,
        ESetting.DisableCallMediaInputWhenFaceDownEnabled to false,
        ESetting.EnableBiometricAuthentication to false,
        ESetting.FlipToSilence to false,
        ESetting.ForwardCalls to false,
        ESetting.ForwardToNumber to "",
        ESetting.ImHyperlinkPreview to true,
        ESetting.ImPresence to true,
        ESetting.IncomingCallChannelId to 1,
        ESetting.LdapEnabled to false,
        ESetting.MaxCallsAllowed to 3,
        ESetting.MaxLogging to false,
        ESetting.MicrophonePermissionNeverShow to false,
        ESetting.NativeContactsEnabled to true,
        ESetting.NotificationsActiveCallEnabled to true,
        ESetting.NotificationsEnabled to true,
        ESetting.NotificationsMissedCallEnabled to true,
        ESetting.NotificationsShowAccount to false,
        ESetting.NotificationsUseHeadsUp to true,
        ESetting.NotificationsWearOS to false,
        ESetting.PlayPttTone to true,
        ESetting.PlayRingtone to true,
        ESetting.ProvisioningPassword to "",
        ESetting.ProvisioningRememberLogin to true,
        ESetting.ProvisioningUsername to "",
        ESetting.PttAinaImplementation to 0,
        ESetting.PttCallHeadsAllowed to true,
        ESetting.PttChannelsEnabled to true,
        ESetting.PttOneToOneEnabled to true,
        ESetting.PttOnly to false,
        ESetting.PttSessionTimeout to 15,
        ESetting.PushToTalkEnabled to true,
        ESetting.QuickResponses to listOf("Can't talk now. Call me later?", "I'll call you right back.", "I'm in a meeting."),
        ESetting.SelectedTheme to "SystemDefault",
        ESetting.ShowNumberInNotification to true,
        ESetting.ShowUriDomain to false,
        ESetting.Sms to false,
        ESetting.TelecomFrameworkIntegrationEnabled to false,
        ESetting.TelecomNativeDialerIntegration to false,
        ESetting.UseCallHistoryStrettoSync to false,
        ESetting.UseLEDNotifications to true,
        ESetting.VerboseLogging to false,
        ESetting.Vibrate to true,
        ESetting.VibratePtt to true,
        ESetting.VideoEnabled to true,
        ESetting.VideoShowFps to false,
        ESetting.WithoutHeadsUpChannelId to "withoutHeadsUpId1",
    )

    private val accountSettings: Map<EAccountSetting, Any?> = mapOf(
        EAccountSetting.AccountBalanceUrl to "",
        EAccountSetting.AccountName to "",
        EAccountSetting.BwPassword to "",
        EAccountSetting.BwUserName to "",
        EAccountSetting.CccdEnabled to false,
        EAccountSetting.DisplayName to "",
        EAccountSetting.Domain to "",
        EAccountSetting.FeatureAccountBalanceAcc to false,
        EAccountSetting.Hardwired to false,
        EAccountSetting.IsIMPresence to true,
        EAccountSetting.IsSMS to false,
        EAccountSetting.MwiSubscription to true,
        EAccountSetting.MwiWaitingMsg to "",
        EAccountSetting.NewVMCount to 0,
        EAccountSetting.OutProxy to "",
        EAccountSetting.Password to "",
        EAccountSetting.Points to "",
        EAccountSetting.ProvisioningDialPlan to "",
        EAccountSetting.RemoteSyncEnabled to false,
        EAccountSetting.SavedVMCount to 0,
        EAccountSetting.ServingClusterUrl to "",
        EAccountSetting.UsePushNotifications to false,
        EAccountSetting.UserName to "",
        EAccountSetting.VMNumber to "",
    )

    fun contains(setting: ESetting) = settings.containsKey(setting)

    fun contains(setting: EAccountSetting) = accountSettings.containsKey(setting)

    fun get(setting: ESetting): Any? = settings[setting]

    fun get(setting: EAccountSetting): Any? = accountSettings[setting]

    /** Device- and build-given values, which a stored value must never replace. */
    fun getAlwaysForcedSettings(): MutableList<ESetting?> =
        mutableListOf(ESetting.AudioTrackLowLatency, ESetting.PrereleaseBrand)

    fun getAlwaysForcedAccountSettings(): MutableList<EAccountSetting?> = mutableListOf()
}
