/*
 * Checks which icons AccountStatusWidget shows for a primary SIP account when remote call-history
 * sync and a push server are configured but the account itself has push turned off. The widget
 * gets its three image views in onCreate. Settings and the account are written next, and the
 * screen scope is passed to onStart last. The test then waits until the first icon's visibility
 * and all three drawables match the expected resources. Afterwards it cancels the scope, deletes
 * the account and resets each setting it turned on.
 */
package com.lanvino.voip.ui.main.coordinator

import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.uiframework.ScopeBuilder
import com.lanvino.voip.R
import io.reactivex.Flowable
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountStatusWidgetTest {

    private val settings = BriaGraph.settings
    private val accounts = BriaGraph.accounts

    /**
     * Builds the account from the generic SIP template with the given user name, a fixed domain
     * and the push flag, then creates and enables it; the !! fails the test if creation returns no
     * account.
     */
    private fun sipAccount(user: String, push: Boolean): Account {
        val template = AccountTemplate("test", settings.getAccountTemplatesProvider().getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, user)
            set(EAccountSetting.Domain, "example.com")
            set(EAccountSetting.UsePushNotifications, push)
        }
        return accounts.createAccount(template).account!!.also { accounts.enableAccount(it) }
    }

    @Test
    fun theIconsShowThePrimaryAccountItsCallHistorySyncAndItsPush() {
        val context = RuntimeEnvironment.getApplication()
        val icons = List(3) { ImageView(context) }
        // Compares drawables by their constant state, because getDrawable returns a new Drawable
        // on each call while drawables from the same resource share one ConstantState; a null
        // drawable stays null in the list.
        fun shown() = listOf<Any?>(icons[0].visibility) + icons.map { it.drawable?.constantState }
        val widget = AccountStatusWidget(BriaGraph.remoteCallLogStorage, BriaGraph.accountsFlowable, settings)
        widget.onCreate(icons[0], icons[1], icons[2])
        settings.set(ESetting.FeatureRemoteSync, true)
        settings.set(ESetting.UseCallHistoryStrettoSync, true)
        settings.set(ESetting.PushServerUrl, "https://push.example")
        val carol = sipAccount("carol", push = false)
        accounts.primaryAccount = carol
        val scope = ScopeBuilder.getScreenScope("test")
        widget.onStart(scope, Flowable.just(GenericSignal))

        val expected = listOf<Any?>(View.VISIBLE) + listOf(R.drawable.account_status_unregistered, R.drawable.im_sync_status_notregistred,
            R.drawable.account_status_disabled_push).map { context.getDrawable(it)!!.constantState }
        // Up to 100 rounds; each round that still differs idles the main looper and sleeps 20 ms,
        // so the wait is bounded to roughly two seconds plus idling before the assert reports the
        // last state.
        repeat(100) { if (shown() != expected) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        assertEquals(expected, shown())

        // The scope was handed to the widget in onStart; the account and settings live in
        // BriaGraph rather than in this test, so they are undone here by hand.
        scope.cancel()
        accounts.deleteAccount(carol)
        settings.set(ESetting.FeatureRemoteSync, false)
        settings.set(ESetting.UseCallHistoryStrettoSync, false)
        settings.set(ESetting.PushServerUrl, "")
    }
}
