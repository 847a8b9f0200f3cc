/*
 * Offers seven delays as radio buttons, checks the stored one, and on a choice stores it and
 * closes. The seven buttons are paired with DELAYS by position, so the two lists must keep the
 * same length and order. The published result carries no value; the asking screen learns of a
 * change and can read the delay from the shared helper.
 */
package com.lanvino.voip.ui.main.settings.preferences

import android.os.Bundle
import android.view.LayoutInflater
import com.lanvino.common.databinding.CallReminderDelayLayoutBinding
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/** Chooses the call reminder's delay (shown for a result): a choice is stored and told to the asking screen. */
class CallReminderDelayScreen : AbstractScreen<AbstractPresenter, CallReminderDelayLayoutBinding>() {

    private val helper get() = BriaGraph.quickResponseHelper

    override fun getPresenterClass() = AbstractPresenter::class.java

    override fun getTitle(): String = getString(R.string.tCallReminderDelay)

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = CallReminderDelayLayoutBinding.inflate(inflater)

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        val radios = binding.run { listOf(radioOne, radioSecond, radioThird, radioFourth, radioFifth, radioSix, radioSeven) }
        radios.forEachIndexed { i, radio ->
            radio.text = helper.switchIntDelayToString(DELAYS[i])
            // Only a button whose minutes equal the stored delay is checked; a stored value not in
            // DELAYS leaves every button unchecked.
            radio.isChecked = DELAYS[i] == helper.callReminderDelay
            radio.onClick {
                helper.storeCallReminderDelay(DELAYS[i])
                publishResult(Bundle())
                dismissScreenHolderDialog()
            }
        }
        // Cancel closes without storing or publishing anything.
        binding.reminderCancelId.onClick { dismissScreenHolderDialog() }
    }

    private companion object {
        /** Minutes, one per choice of the layout. */
        val DELAYS = listOf(1, 5, 10, 15, 30, 60, 120)
    }
}
