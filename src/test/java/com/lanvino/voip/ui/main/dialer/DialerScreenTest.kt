package com.lanvino.voip.ui.main.dialer

import android.Manifest
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.TextView
import com.counterpath.sdk.SipConversation
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.DialerTestHost.eventually
import com.lanvino.voip.ui.main.dialer.DialerTestHost.remoteCalls
import com.lanvino.voip.ui.main.dialer.DialerTestHost.row
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartScreen
import com.lanvino.voip.ui.main.dialer.quickstart.StarCodesScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialerScreenTest {
    private val phone = DialerTestHost.phone
    private val controller = Robolectric.buildActivity(DialerTestHost.Activity::class.java).setup()
    private val screens get() = controller.get().newScreenManager
    private val dialer get() = screens.getScreen(EMainScreenList.DIALER) as DialerScreen<*>
    private val grid get() = dialer.binding.dialerGridPanel
    private val typed get() = grid.dialerEdit.text.toString()
    private val callsApi = BriaGraph.phoneCtrl.callsApi
    private val settings = BriaGraph.settings

    private fun press(vararg keys: View) = keys.forEach { it.performClick() }

    private fun dial() {
        eventually({ grid.dialerButtonDial.isEnabled }) { it }
        grid.dialerButtonDial.performClick()
    }

    /** The one call of the app, once the other side answered. */
    private fun answeredCall() = eventually({ callsApi.calls }) { it.singleOrNull()?.state == CallInfo.ECallState.ACTIVE }.single()

    private fun setList(setting: ESetting, items: List<Any>) =
        settings.set(setting, settings.owner, setting.type.instance.apply { assign(items) }, true)

    @After
    fun tearDown() {
        callsApi.calls.forEach { callsApi.hangup(it.callId) }
        remoteCalls.forEach { it.end() }
        remoteCalls.clear()
        phone.flush()
        controller.get().finish()
        controller.pause().stop().destroy()
    }

    @Test
    fun typedNumberIsCalledThroughTheCallsApi() {
        press(grid.dialerButton1, grid.dialerButton0, grid.dialerButton0, grid.dialerButton2)
        assertEquals("1002", typed)
        dial()
        assertEquals("1002@example.com", answeredCall().remoteUser)
        assertEquals("", typed)
    }

    @Test
    fun keysBackspacePlusAndClear() {
        press(grid.dialerButton1, grid.dialerButton2, grid.dialerButtonAsterisk, grid.dialerButtonHash, grid.dialerButtonBackspace)
        grid.dialerButton0.performLongClick()
        assertEquals("12*+", typed)
        assertEquals(View.VISIBLE, grid.dialerClear.visibility)
        grid.dialerButtonBackspace.performLongClick()
        assertEquals("", typed)
        assertEquals(View.GONE, grid.dialerClear.visibility)
        // "+" only while the box holds fewer than 63 characters
        grid.dialerEdit.setText("5".repeat(63))
        grid.dialerEdit.setSelection(63)
        grid.dialerButton0.performLongClick()
        assertEquals(63, typed.length)
        grid.dialerClear.performClick()
        assertEquals("", typed)
    }

    @Test
    fun provisioningDialPlanDialsByItself() {
        // the account's plan: 9 and four digits loses its 9 and is called as soon as it is typed
        grid.dialerEdit.setText("91002")
        assertEquals("1002@example.com", answeredCall().remoteUser)
    }

    @Test
    fun contactNumbersMatchingTheKeysAreShownAndCalled() {
        val list = dialer.binding.dialerScreenRecycler
        fun name(position: Int) = row(list, position).findViewById<TextView>(R.id.t9_item_name).text.toString()
        /** The rows' first line once [text] was typed and the first row reads [first]. */
        fun rows(text: String, first: String): List<String> {
            grid.dialerEdit.setText(text)
            Thread.sleep(600)
            eventually({ list.adapter!!.itemCount > 0 && name(0) == first }) { it }
            return List(list.adapter!!.itemCount) { name(it) }
        }
        // without contacts access the one row asks for it
        val ask = RuntimeEnvironment.getApplication().getString(R.string.tQuickSearchPermissionRequestExplanation)
        assertEquals(listOf(ask), rows("78", ask))

        Robolectric.setupContentProvider(DialerTestHost.Contacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // "0100" is in Jane's number; "78" spells the start of "Stone"
        assertEquals(listOf("Jane Clark"), rows("0100", "Jane Clark"))
        assertEquals(listOf("Bob Stone"), rows("78", "Bob Stone"))
        row(list, 0).performClick()
        assertEquals("1002@example.com", answeredCall().remoteUser)
    }

    @Test
    fun inCallKeysGoAsDtmfAndTheTransferDialerHandsTheCallOver() {
        assertTrue(BriaGraph.phoneCtrl.call("1002", null, "", CallData.ECallType.Generic, "test"))
        answeredCall()
        val remote = remoteCalls.single()
        val coordinator = screens.coordinator!!
        coordinator.flow(Bundle().apply { putBoolean(DialerScreen.KEY_DTMF_MODE, true) }).goTo(EDialerTestScreen.IN_CALL_DIALER)
        val keypad = (screens.getScreen(EDialerTestScreen.IN_CALL_DIALER) as DialerScreen<*>).binding.dialerGridPanel
        assertEquals(View.GONE, keypad.dialerButtonDial.visibility)
        press(keypad.dialerButton1, keypad.dialerButtonHash)
        assertEquals("1#", remote.receivedDtmf)

        coordinator.flow(Bundle().apply { putBoolean(DialerScreen.KEY_TRANSFER_CALL, true) }).goTo(EMainScreenList.DIALER)
        grid.dialerEdit.setText("3000")
        dial()
        eventually({ callsApi.calls }) { it.isEmpty() }
        assertEquals(SipConversation.State.Connected,
            eventually({ remoteCalls.firstOrNull { it.account.address == "3000@example.com" }?.state }) { it == SipConversation.State.Connected })
    }

    @Test
    fun quickStartItemsCallTheirNumbers() {
        setList(ESetting.QuickStartItems, listOf(QuickStartDataProvider.CustomQuickStartItem().apply { name = "Echo"; number = "1002" }))
        setList(ESetting.StarCodes, listOf(StarCodesScreen.StarCode().apply { name = "Pick up"; code = "100" }))
        try {
            // the star code is called with the number typed before it
            press(grid.dialerButton2, grid.dialerButtonVm)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            row((screens.getScreen(EMainScreenList.QUICK_START) as QuickStartScreen).binding.quickStartList, 1).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            row((screens.getScreen(EMainScreenList.STAR_CODES) as StarCodesScreen).binding.quickStartList, 0).performClick()
            assertEquals("1002@example.com", answeredCall().remoteUser)
            assertNull(eventually({ screens.getScreen(EMainScreenList.QUICK_START) }) { it == null })
            callsApi.calls.forEach { callsApi.hangup(it.callId) }
            eventually({ callsApi.calls }) { it.isEmpty() }

            grid.dialerButtonVm.performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            row((screens.getScreen(EMainScreenList.QUICK_START) as QuickStartScreen).binding.quickStartList, 0).performClick()
            assertEquals("1002@example.com", answeredCall().remoteUser)
        } finally {
            setList(ESetting.QuickStartItems, emptyList())
            setList(ESetting.StarCodes, emptyList())
        }
    }

    @Test
    fun balanceFromTheServerIsShownAndPointsAreRead() {
        val balance = dialer.binding.dialerActionBar.dialerAccountBalance
        assertEquals("  -  12.50 EUR", eventually({ balance.text.toString() }) { it.isNotEmpty() })
        assertEquals("12.50 EUR", DialerTestHost.account.getStr(EAccountSetting.Points))

        settings.set(ESetting.PhytterBalanceUrl, "${DialerTestHost.balanceServer.url}/points")
        assertEquals("42", BriaGraph.accountBalanceModule.getPhytterPoints("2000", "secret"))
        assertEquals("", BriaGraph.accountBalanceModule.getPhytterPoints("2000", "wrong"))
    }
}
