package com.lanvino.voip

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipAccountApi
import com.counterpath.sdk.SipAccountSettings
import com.counterpath.sdk.SipConversation
import com.counterpath.sdk.SipConversationApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.handler.SipConversationHandler
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.ILicenseChecker
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.messagingandpresence.ChatInitializer
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.uiframework.screens.TestActivity
import com.lanvino.voip.ui.call.TestCallActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The graph's phone controller and call notifications on a new in-process phone, as the app's start sets them up. The
 * licence check refuses, so the app registers nothing: the accounts are registered here as the SDK would once allowed.
 * The graph outlives a test, so every account gets a name of its own. Given the phone of the app's own start, [started],
 * it takes that phone and its stack as they are.
 */
class CallTestPhone(started: SipPhoneAndroid? = null) {
    val context = RuntimeEnvironment.getApplication()
    val phone = started ?: SipPhoneAndroid(context)
    val accounts = BriaGraph.accounts as Accounts
    val phoneCtrl = BriaGraph.phoneCtrl
    val callsApi = phoneCtrl.callsApi
    val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    init {
        if (started == null) {
            ModuleClassFinder.instance = ModuleClassFinder(TestActivity::class.java, TestCallActivity::class.java, TestActivity::class.java, VoipService::class.java, TestActivity::class.java)
            accounts.initRegistration(phone, ILicenseChecker { LicenseController().isLicensed }, false)
            val stack = SipStackManager(context, BriaGraph.videoController, phoneCtrl, phone, BriaGraph.settings, accounts,
                BriaGraph.ownPresenceManager, BriaGraph.systemServices.audioManager, null, BriaGraph.toaster, null, BriaGraph.deviceFeatures)
            SipStackManagerInstanceObservable.notifyNewValue(stack)
            BriaGraph.videoController.onStackManagerInitialized(stack)
            phoneCtrl.onStackManagerInitialized(stack)
            phoneCtrl.onReadyCtrl()
        }
        // The missed calls are notified from the local call log (a BroadWorks test may have left BroadWorks on).
        BriaGraph.settings.set(ESetting.BroadWorksEnabled, false)
        BriaGraph.notificationsHandler
    }

    fun account(user: String, vararg more: Pair<EAccountSetting, Any>): Account {
        val template = AccountTemplate("test", BriaGraph.settings.getAccountTemplatesProvider().getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, "$user${++count}")
            set(EAccountSetting.Domain, "example.com")
            set(EAccountSetting.Password, "pw")
            more.forEach { (setting, value) -> set(setting, value) }
        }
        return accounts.createAccount(template).account!!.also {
            accounts.enableAccount(it)
            it.sdkSipAccount.enable()
            flush()
        }
    }

    /** An XMPP account of the app, connected. */
    fun xmppAccount(user: String): Account {
        val template = AccountTemplate("test", BriaGraph.settings.getAccountTemplatesProvider().getGenericTemplate(EAccountType.Xmpp)!!).apply {
            set(EAccountSetting.UserName, user)
            set(EAccountSetting.Domain, "example.com")
            set(EAccountSetting.Password, "pw")
        }
        return accounts.createAccount(template).account!!.also {
            accounts.enableAccount(it)
            it.sdkXmppAccount!!.enable()
            flush()
        }
    }

    /** The XMPP conversation of [from] with the address [with], made when there is none yet. */
    fun conversation(from: Account, with: String): ImConversationData = ChatInitializer(BriaGraph.imData, BriaGraph.chatApi, BriaGraph.accounts)
        .parse(Bundle().apply {
            putStringArrayList("BUDDY_IDS", arrayListOf(BuddyKeyUtils.getNewBuddyKey(from.type, from.userAtDomain, with)))
            putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
        }).blockingFirst().imConversationData!!

    /** An SDK account outside the app; [answers] takes each call at once. */
    fun remoteParty(user: String, answers: Boolean): SipAccount =
        SipAccountApi.get(phone).createAccount(SipAccountSettings("$user${++count}", "example.com", "pw", user.replaceFirstChar { it.uppercase() })).apply {
            if (answers) SipConversationApi.get(this).addHandler(object : SipConversationHandler {
                override fun onConversationStateChanged(conversation: SipConversation, event: SipConversation.StateChangedEvent) {
                    if (event.state == SipConversation.State.LocalRinging) conversation.accept()
                }
            })
            enable()
            flush()
        }

    fun call(to: String, from: Account) {
        assertTrue(phoneCtrl.call(to, from, "", CallData.ECallType.Generic, "test"))
        flush()
    }

    /** Runs what the SDK thread and then the main thread have queued. */
    fun flush() {
        phone.flush()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The intent reaches the VoIP service as the system hands it a notification's action. */
    fun toService(intent: Intent) {
        Robolectric.buildService(VoipService::class.java, intent).create().startCommand(0, 1)
        flush()
    }

    /** Instant messages and presence on (ImPresence), once the chat API and messaging are up. */
    fun imOn() {
        BriaGraph.settings.set(ESetting.ImPresence, true)
        eventually({ BriaGraph.chatApi; BriaGraph.messagingAndPresence.isEnabledStateFlow.value }, { it })
    }

    /** Waits up to 10 s (a loaded machine is slow) for [get] to give a value [ok] takes. */
    fun <T> eventually(get: () -> T, ok: (T) -> Boolean = { it != null }): T {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            flush()
            val value = get()
            if (ok(value)) return value
            check(System.currentTimeMillis() < end) { "not reached in time: $value" }
            Thread.sleep(20)
        }
    }

    private companion object {
        var count = 0
    }
}
