/*
 * Runs MainActivity with the sw600dp qualifier, so Robolectric picks the large-screen resources
 * and the tablet coordinator sits under the dialer. Through the toolbar, the test checks that the
 * account name and registration state are shown and that the account select screen changes the
 * primary account. During a call to a remote party, it checks that the mute and output buttons
 * appear. Mute asks for the microphone permission before it mutes anything. The output button
 * either switches to the speaker directly or opens a chooser, depending on how many output devices
 * the audio manager reports.
 */
package com.lanvino.voip.ui.main.coordinator

import android.Manifest
import android.media.AudioDeviceInfo
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.CallTestPhone
import com.lanvino.voip.MainActivity
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDialog

/** The main screen on a large screen: the tablet coordinator's toolbar with the account and the call's mute and output. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw600dp")
class TabletCoordinatorScreenTest {
    private val t = CallTestPhone()
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        // Uses safe calls so the test phone is destroyed even when the activity was never built.
        controller?.pause()?.stop()?.destroy()
        t.phone.destroy()
    }

    @Test
    fun theToolbarShowsAndChoosesTheAccountAndMutesAndSwitchesTheOutputDuringACall() {
        val alice = t.account("alice", EAccountSetting.AccountName to "Alice")
        val bob = t.account("bob", EAccountSetting.AccountName to "Bob")
        // The first account is made primary so the toolbar's starting name is known.
        BriaGraph.accounts.primaryAccount = alice
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller!!.get()
        // On a large screen the coordinator and the dialer are both visible, in that order.
        assertEquals(listOf(EMainScreenList.TABLET_COORDINATOR, EMainScreenList.DIALER), activity.newScreenManager.coordinator!!.getVisibleScreens())
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        t.eventually({ listOf(text(R.id.tablet_account_name), text(R.id.tablet_account_status)) }, { it == listOf("Alice", "Registered") })

        // the account choice, laid out here (the sandbox lays out no views)
        activity.findViewById<View>(R.id.tablet_account).performClick()
        // The account select screen's layout is the RecyclerView itself; it is measured and laid
        // out at 1000 by 1000 so its rows exist as child views.
        val list = activity.newScreenManager.getScreen(EMainScreenList.ACCOUNT_SELECT)!!.layout as RecyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 1000)
        (0 until list.childCount).map(list::getChildAt).single { it.findViewById<TextView>(R.id.account_select_list_item_name).text == "Bob" }.performClick()
        t.eventually({ text(R.id.tablet_account_name) }, { it == "Bob" })
        // Picking the row must change the primary account, not only the toolbar text.
        assertEquals(bob, BriaGraph.accounts.primaryAccount)

        val mute = activity.findViewById<View>(R.id.tablet_mute)
        val output = activity.findViewById<View>(R.id.tablet_output)
        // Both call buttons stay hidden while there is no call.
        assertEquals(listOf(View.GONE, View.GONE), listOf(mute.visibility, output.visibility))
        // The call goes out from the second account, which is now primary.
        t.call(t.remoteParty("carol", answers = true).address, bob)
        t.eventually({ listOf(mute.visibility, output.visibility) }, { it == listOf(View.VISIBLE, View.VISIBLE) })
        // Each click is followed by a flush before anything is checked.
        fun click(view: View) = view.performClick().also { t.flush() }

        // the microphone permission is asked for first; then the call is muted and unmuted
        click(mute)
        // With the microphone permission not yet granted, the first click only requests
        // RECORD_AUDIO and leaves the microphone unmuted.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(false, t.phoneCtrl.isMicrophoneMuted)
        // Grants the permission through the application's shadow, so the next click can mute.
        shadowOf(t.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click(mute)
        // The button's activated state must follow the call's muted flag on each toggle.
        t.eventually({ listOf(mute.isActivated, t.callsApi.activeCall!!.isMuted) }, { it == listOf(true, true) })
        click(mute)
        t.eventually({ listOf(mute.isActivated, t.callsApi.activeCall!!.isMuted) }, { it == listOf(false, false) })

        // with at most speaker and earpiece the button turns the speaker on; with a Bluetooth headset too it offers all
        click(output)
        // With no Bluetooth device reported, one click goes straight to the speaker.
        assertEquals(EPhoneAudioOutput.eSpeakerPhone, t.phoneCtrl.phoneAudioOutput)
        // Reports earpiece, speaker and Bluetooth SCO outputs, which makes the next click show a
        // chooser instead.
        shadowOf(BriaGraph.systemServices.audioManager).setOutputDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        click(output)
        val choice = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(listOf("Earpiece", "Speaker", "Bluetooth"), (0 until choice.count).map { choice.adapter.getItem(it).toString() })
        // Position 2 is "Bluetooth" in the order asserted above.
        choice.performItemClick(null, 2, 2)
        t.flush()
        assertEquals(EPhoneAudioOutput.eBluetooth, t.phoneCtrl.phoneAudioOutput)
    }
}
