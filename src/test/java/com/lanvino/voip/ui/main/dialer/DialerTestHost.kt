package com.lanvino.voip.ui.main.dialer

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import airtime.BalanceServer
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipAccountApi
import com.counterpath.sdk.SipAccountSettings
import com.counterpath.sdk.SipConversation
import com.counterpath.sdk.SipConversationApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.handler.SipConversationHandler
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.ILicenseChecker
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.ScreenFlow
import com.lanvino.common.uiframework.screens.TestScreens
import com.lanvino.voip.ui.main.misc.EMainScreenList
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection

/**
 * The dialer hosted as the app hosts it, in a coordinator's content, and a phone for it. The licence check refuses,
 * so the app registers nothing: the SDK accounts of the app's account are registered here, as the SDK would once
 * registration is allowed. The graph outlives a test, so the phone, its account (user 2000, with a balance on the
 * balance server stand-in) and the remote parties (1002 and 3000, answering at once) are made once.
 */
object DialerTestHost {
    class Activity : AbstractActivity() {
        override fun determineCoordinatorDescriptor() = EDialerTestScreen.COORDINATOR
        override fun getScreenBranding() = object : IScreenBranding {}
        override fun getLayoutResourceId() = R.layout.activity_screen_host

        override fun onCreate(savedInstanceState: Bundle?) {
            if (ModuleClassFinder.instance == null) {
                ModuleClassFinder.instance = ModuleClassFinder(Activity::class.java, Activity::class.java, Activity::class.java)
            }
            super.onCreate(savedInstanceState)
        }
    }

    /** Shows the app's dialer at creation. */
    class Coordinator : TestScreens.Screen(), ICoordinator {
        override fun onCreate(data: Bundle?) {
            super.onCreate(data)
            flow(data).goTo(EMainScreenList.DIALER)
        }

        override fun getVisibleScreens() = listOfNotNull(screenManager.getScreenIn(content)?.descriptor)
        override fun openDrawer() {}
        override fun flow(bundle: Bundle?) = ScreenFlow(screenManager, content, bundle)
        override fun handleIntent(intent: android.content.Intent) {}
    }

    /** The address book: its phone numbers, the only table the dialer reads. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply { PHONES.forEach { addRow(arrayOf(it.first, it.second)) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    val PHONES = listOf("Bob Stone" to "1002", "Jane Clark" to "+1 555-0100")

    val balanceServer: BalanceServer = BalanceServer.start().apply {
        setBalance("2000", "12.50", "EUR")
        setPoints("2000", "secret", 42)
    }

    /** The conversations of the remote parties, newest last. */
    val remoteCalls = CopyOnWriteArrayList<SipConversation>()

    val phone: SipPhoneAndroid by lazy {
        val settings = BriaGraph.settings
        val accounts = BriaGraph.accounts as Accounts
        HttpsURLConnection.setDefaultSSLSocketFactory(balanceServer.socketFactory)
        settings.set(ESetting.FeatureAccountBalance, true)
        settings.set(ESetting.AccountBalancePresentation, true)
        BriaGraph.accountBalanceModule
        val phone = SipPhoneAndroid(BriaGraph.application)
        accounts.initRegistration(phone, ILicenseChecker { LicenseController().isLicensed }, false)
        val template = AccountTemplate("test", settings.getAccountTemplatesProvider().getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, "2000")
            set(EAccountSetting.Domain, "example.com")
            set(EAccountSetting.Password, "secret")
            set(EAccountSetting.ProvisioningDialPlan, "9\\d{4},1,;8\\d{4},1,,t")
            set(EAccountSetting.FeatureAccountBalanceAcc, true)
            set(EAccountSetting.AccountBalanceUrl, "${balanceServer.url}/balance/\${username}")
        }
        accounts.primaryAccount = accounts.createAccount(template).account!!.also { accounts.enableAccount(it) }
        SipStackManager(BriaGraph.application, BriaGraph.videoController, BriaGraph.phoneCtrl, phone, settings, accounts,
            BriaGraph.ownPresenceManager, BriaGraph.systemServices.audioManager, null, BriaGraph.toaster, null, BriaGraph.deviceFeatures)
            .also { BriaGraph.phoneCtrl.onStackManagerInitialized(it) }
        listOf("1002", "3000").forEach { remoteParty(phone, it) }
        SipAccountApi.get(phone).accounts.forEach { it.enable() }
        phone.flush()
        phone
    }

    val account: Account get() = phone.let { BriaGraph.accounts.primaryAccount!! }

    private fun remoteParty(phone: SipPhoneAndroid, user: String): SipAccount =
        SipAccountApi.get(phone).createAccount(SipAccountSettings(user, "example.com", "pw")).apply {
            SipConversationApi.get(this).addHandler(object : SipConversationHandler {
                override fun onConversationStateChanged(conversation: SipConversation, event: SipConversation.StateChangedEvent) {
                    if (event.state == SipConversation.State.LocalRinging) conversation.accept()
                    if (conversation !in remoteCalls) remoteCalls += conversation
                }
            })
        }

    /** Runs the main thread's and the phone's work until [done], for at most 5 s. */
    fun <T> eventually(get: () -> T, done: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            phone.flush()
            shadowOf(Looper.getMainLooper()).idle()
            val value = get()
            if (done(value) || System.currentTimeMillis() > end) return value
            Thread.sleep(20)
        }
    }

    /** The list laid out, its row at [position]. */
    fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
}
