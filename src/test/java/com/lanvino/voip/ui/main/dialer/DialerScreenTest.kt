/*
 * Shows the dialer screen in the framework's TestActivity and drives it through its key buttons
 * and text box. Each scenario waits until the app's single call is active and compares its remote
 * user with the number dialed. The fields build the remote parties and a primary account whose
 * balance URL points at the companion's server. This depends on the order they are declared in.
 * The dialer is shown lazily on first use, and tearDown hangs up, closes the activity and restores
 * the earlier primary account. Further scenarios cover the dial plan, contact search, DTMF and
 * transfer, quick start items and star codes, and the balance and points read from the server.
 */
package com.lanvino.voip.ui.main.dialer

import airtime.BalanceServer
import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipConversation
import com.counterpath.sdk.SipConversationApi
import com.counterpath.sdk.handler.SipConversationHandler
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.screens.TestActivity
import com.lanvino.voip.CallTestPhone
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartScreen
import com.lanvino.voip.ui.main.dialer.quickstart.StarCodesScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection

/** The app's dialer in the framework's test activity, calling from the primary account on the calls tests' phone. */
@RunWith(RobolectricTestRunner::class)
class DialerScreenTest {
    private val t = CallTestPhone()
    private val settings = BriaGraph.settings
    /**
     * Every conversation a remote party reports is collected here, so tests can check what the far
     * side received.
     */
    private val remoteCalls = CopyOnWriteArrayList<SipConversation>()
    private val bob = remote("100")
    /**
     * The remote's user part before '@' is the number typed to reach it.
     */
    private val bobUser = bob.address.substringBefore('@')
    /**
     * Captured before me becomes primary, so tearDown can put it back.
     */
    private val primaryBefore = t.accounts.primaryAccount
    /**
     * The escaped \$ keeps the text ${username} literally in the URL, after the server's address
     * and /balance/.
     */
    private val me = t.account("2000", EAccountSetting.FeatureAccountBalanceAcc to true,
        EAccountSetting.AccountBalanceUrl to "${server.url}/balance/\${username}").also { t.accounts.primaryAccount = it }
    private val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
    private val screens get() = controller.get().newScreenManager
    /**
     * The first read of dialer navigates to DIALER; tests that never touch it never show it.
     */
    private val dialer: DialerScreen<*> by lazy { show(EMainScreenList.DIALER, Bundle()) }
    private val grid get() = dialer.binding.dialerGridPanel
    private val typed get() = grid.dialerEdit.text.toString()

    /**
     * The membership check keeps one entry per conversation, however many state changes it
     * reports.
     */
    private fun remote(user: String): SipAccount = t.remoteParty(user, true).apply {
        SipConversationApi.get(this).addHandler(object : SipConversationHandler {
            override fun onConversationStateChanged(conversation: SipConversation, event: SipConversation.StateChangedEvent) {
                if (conversation !in remoteCalls) remoteCalls += conversation
            }
        })
    }

    private fun show(screen: com.lanvino.common.uiframework.screens.IScreenEnum, data: Bundle): DialerScreen<*> {
        // Navigates with the given bundle and flushes; the cast below throws if the screen shown
        // is no DialerScreen.
        screens.coordinator!!.flow(data).goTo(screen)
        t.flush()
        return screens.getScreen(screen) as DialerScreen<*>
    }

    /**
     * Each character picks its key: '#' and '*' by name, digits by index, for example '7' - '0' =
     * 7 selects dialerButton7; any other character gives an index outside the list and throws.
     */
    private fun type(text: String, pad: com.lanvino.voip.databinding.DialerGridBinding = grid) = text.forEach {
        when (it) {
            '#' -> pad.dialerButtonHash
            '*' -> pad.dialerButtonAsterisk
            else -> listOf(pad.dialerButton0, pad.dialerButton1, pad.dialerButton2, pad.dialerButton3, pad.dialerButton4,
                pad.dialerButton5, pad.dialerButton6, pad.dialerButton7, pad.dialerButton8, pad.dialerButton9)[it - '0']
        }.performClick()
    }

    private fun dial() {
        // Waits for the dial button to be enabled first, so the click is not lost on a disabled
        // button.
        t.eventually({ grid.dialerButtonDial.isEnabled }, { it })
        grid.dialerButtonDial.performClick()
    }

    /** The one call of the app, once the other side answered: its remote user. */
    private fun answered() = t.eventually({ t.callsApi.calls }, { it.singleOrNull()?.state == CallInfo.ECallState.ACTIVE })
        .single().remoteUser.substringBefore('@')

    private fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // The !! fails when the position was not laid out within 1080 by 1920.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @After
    fun tearDown() {
        // Hangs up every remaining call and flushes before the activity is finished and the phone
        // destroyed.
        t.callsApi.calls.forEach { t.callsApi.hangup(it.callId) }
        t.flush()
        controller.get().finish()
        controller.pause().stop().destroy()
        t.accounts.primaryAccount = primaryBefore
        t.phone.destroy()
    }

    @Test
    fun typedNumberIsCalledThroughTheCallsApi() {
        type("12*#")
        // Backspace drops the '#' and a long press on 0 adds '+', giving "12*+".
        grid.dialerButtonBackspace.performClick()
        grid.dialerButton0.performLongClick()
        assertEquals("12*+", typed)
        assertEquals(View.VISIBLE, grid.dialerClear.visibility)
        // A long press on backspace empties the box, which hides the clear button.
        grid.dialerButtonBackspace.performLongClick()
        assertEquals(View.GONE, grid.dialerClear.visibility)
        // "+" only while the box holds fewer than 63 characters
        grid.dialerEdit.setText("5".repeat(63))
        grid.dialerEdit.setSelection(63)
        // The box already holds 63 characters, so the long press adds nothing and the length stays
        // 63.
        grid.dialerButton0.performLongClick()
        assertEquals(63, typed.length)
        grid.dialerClear.performClick()

        type(bobUser)
        dial()
        assertEquals(bobUser, answered())
        // Dialing clears the typed number.
        assertEquals("", typed)
    }

    @Test
    fun provisioningDialPlanDialsByItself() {
        // the account's plan: 9 and the digits of a user lose the 9 and are called as soon as typed
        me.data.set(EAccountSetting.ProvisioningDialPlan, "9\\d{${bobUser.length}},1,")
        grid.dialerEdit.setText("9$bobUser")
        // The plan is cleared before the call is awaited, so setting the text alone must have
        // started the call.
        me.data.set(EAccountSetting.ProvisioningDialPlan, "")
        assertEquals(bobUser, answered())
    }

    @Test
    fun contactNumbersMatchingTheKeysAreShownAndCalled() {
        // The companion list is set before the provider is registered, and its rows are read on
        // each query.
        Contacts.phones = listOf("Bob Stone" to bobUser, "Jane Clark" to "+1 555-0177")
        val list = dialer.binding.dialerScreenRecycler
        fun name(position: Int) = row(list, position).findViewById<TextView>(R.id.t9_item_name).text.toString()
        fun rows(text: String, first: String): List<String> {
            grid.dialerEdit.setText(text)
            // Gives the search time to run after the text changes; the first row must then be
            // `first` before all row names are read.
            Thread.sleep(600)
            t.eventually({ list.adapter!!.itemCount > 0 && name(0) == first }, { it })
            return List(list.adapter!!.itemCount) { name(it) }
        }
        // without contacts access the one row asks for it
        val ask = RuntimeEnvironment.getApplication().getString(R.string.tQuickSearchPermissionRequestExplanation)
        // Without contacts access the only row is the permission explanation.
        assertEquals(listOf(ask), rows("78", ask))

        // Registers the provider under the contacts authority, then grants READ_CONTACTS so the
        // search reads from it.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // "0177" is in Jane's number; "78" spells the start of "Stone"
        assertEquals(listOf("Jane Clark"), rows("0177", "Jane Clark"))
        assertEquals(listOf("Bob Stone"), rows("78", "Bob Stone"))
        // Clicking the matching contact calls its number.
        row(list, 0).performClick()
        assertEquals(bobUser, answered())
    }

    @Test
    fun inCallKeysGoAsDtmfAndTheTransferDialerHandsTheCallOver() {
        val carol = remote("300")
        t.call(bobUser, me)
        answered()
        // A DTMF-mode keypad over an active call hides the dial button.
        val keypad = show(EDialerTestScreen.IN_CALL_DIALER, Bundle().apply { putBoolean(DialerScreen.KEY_DTMF_MODE, true) })
            .binding.dialerGridPanel
        assertEquals(View.GONE, keypad.dialerButtonDial.visibility)
        type("1#", keypad)
        // The called side must have received exactly the keys typed, in order.
        assertEquals("1#", remoteCalls.single { it.account == bob }.receivedDtmf)

        // With the transfer flag, dialing the second remote must end the app's own call and leave
        // the second remote's conversation connected.
        show(EMainScreenList.DIALER, Bundle().apply { putBoolean(DialerScreen.KEY_TRANSFER_CALL, true) })
        grid.dialerEdit.setText(carol.address.substringBefore('@'))
        dial()
        t.eventually({ t.callsApi.calls }, { it.isEmpty() })
        t.eventually({ remoteCalls.firstOrNull { it.account == carol }?.state }, { it == SipConversation.State.Connected })
    }

    @Test
    fun quickStartItemsCallTheirNumbers() {
        fun setList(setting: ESetting, items: List<Any>) =
            settings.set(setting, settings.owner, setting.type.instance.apply { assign(items) }, true)
        fun pick(screen: EMainScreenList, position: Int) {
            t.flush()
            // The list is taken from whichever of the two screen types is shown under that name.
            val list = (screens.getScreen(screen) as? QuickStartScreen)?.binding?.quickStartList
                ?: (screens.getScreen(screen) as StarCodesScreen).binding.quickStartList
            row(list, position).performClick()
        }
        setList(ESetting.QuickStartItems, listOf(QuickStartDataProvider.CustomQuickStartItem().apply { name = "Echo"; number = bobUser }))
        // The star code is the user number minus its last digit, which is typed before the code is
        // picked.
        setList(ESetting.StarCodes, listOf(StarCodesScreen.StarCode().apply { name = "Pick up"; code = bobUser.dropLast(1) }))
        try {
            // the star code is called with the number typed before it
            type(bobUser.takeLast(1))
            grid.dialerButtonVm.performClick()
            // The Vm button opens quick start, where item 1 leads to the star codes; code 0 plus
            // the typed digit must dial the full user number.
            pick(EMainScreenList.QUICK_START, 1)
            pick(EMainScreenList.STAR_CODES, 0)
            assertEquals(bobUser, answered())
            // After the call, the quick start screen must be gone.
            assertNull(t.eventually({ screens.getScreen(EMainScreenList.QUICK_START) }, { it == null }))
            t.callsApi.calls.forEach { t.callsApi.hangup(it.callId) }
            t.eventually({ t.callsApi.calls }, { it.isEmpty() })

            grid.dialerButtonVm.performClick()
            // Item 0 is the custom item added above, which dials the same number.
            pick(EMainScreenList.QUICK_START, 0)
            assertEquals(bobUser, answered())

            // with a conference to host: start, schedule, copy its link
            settings.set(ESetting.FeatureCollaboration, true)
            settings.set(ESetting.CollaborationEnabled, true)
            settings.set(ESetting.CollabHostConferenceLink, "https://conf.example.com/me")
            grid.dialerButtonVm.performClick()
            // With collaboration on and a host link set, item 4 must copy that link to the
            // clipboard.
            pick(EMainScreenList.QUICK_START, 4)
            val clipboard = RuntimeEnvironment.getApplication().getSystemService(android.content.ClipboardManager::class.java)
            assertEquals("https://conf.example.com/me", t.eventually({ clipboard.primaryClip?.getItemAt(0)?.text?.toString() }))
        } finally {
            // Runs whether or not the assertions passed, so later tests start with the lists and
            // link emptied.
            setList(ESetting.QuickStartItems, emptyList())
            setList(ESetting.StarCodes, emptyList())
            settings.set(ESetting.CollabHostConferenceLink, "")
        }
    }

    @Test
    fun balanceFromTheServerIsShownAndPointsAreRead() {
        // The server keys its balance and points by this user name.
        val user = me.getStr(EAccountSetting.UserName)!!
        server.setBalance(user, "12.50", "EUR")
        settings.set(ESetting.FeatureAccountBalance, true)
        settings.set(ESetting.AccountBalancePresentation, true)
        // asked for when the primary account registers
        BriaGraph.accountBalanceModule
        // Disabling and re-enabling the account makes it register again, which triggers the
        // balance request.
        me.sdkSipAccount.disable()
        t.flush()
        me.sdkSipAccount.enable()
        val balance = dialer.binding.dialerActionBar.dialerAccountBalance
        // The action bar shows the balance with a "  -  " prefix, and the same amount and currency
        // are stored in the account's Points setting.
        assertEquals("  -  12.50 EUR", t.eventually({ balance.text.toString() }, { it.isNotEmpty() }))
        assertEquals("12.50 EUR", me.getStr(EAccountSetting.Points))

        server.setPoints(user, "secret", 42)
        settings.set(ESetting.PhytterBalanceUrl, "${server.url}/points")
        // The right password returns the points as text; a wrong one returns an empty string.
        assertEquals("42", BriaGraph.accountBalanceModule.getPhytterPoints(user, "secret"))
        assertEquals("", BriaGraph.accountBalanceModule.getPhytterPoints(user, "wrong"))
        settings.set(ESetting.FeatureAccountBalance, false)
    }

    /** The address book: its phone numbers, the only table the dialer reads. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * The uri, selection and sort are ignored and every pair is returned; addRow needs exactly
         * as many values as the projection has columns, so the dialer's projection must have two,
         * name then number.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(projection).apply { phones.forEach { addRow(arrayOf(it.first, it.second)) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Lives in the companion because the provider instance is created by Robolectric, not
             * by the test.
             */
            var phones = listOf<Pair<String, String>>()
        }
    }

    private companion object {
        /** The balance and points server stand-in, which the app's HTTPS connections trust. */
        val server = BalanceServer.start().also { HttpsURLConnection.setDefaultSSLSocketFactory(it.socketFactory) }
    }
}
