/*
 * Opens the feature switcher dialog in an activity and checks that clicking a row's button flips
 * that row's boolean setting in the app graph's settings.
 */
package com.lanvino.common.debugging

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.R
import com.lanvino.common.modules.BriaGraph
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeatureSwitcherDialogTest {

    @Test
    fun clickingAFeatureTogglesItsSetting() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = FeatureSwitcherDialog(activity)
        dialog.show()
        // Runs pending main-looper work so the dialog's content is in place before views are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val recycler = dialog.findViewById<RecyclerView>(R.id.dev_features_recycler)!!
        // An explicit measure and layout make the RecyclerView bind its rows; without them there
        // is no view holder at position 0.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 2000)
        val item = (recycler.adapter as FeatureSwitcherDialog.Adapter).items.first()
        val row = recycler.findViewHolderForAdapterPosition(0)!!.itemView
        val before = BriaGraph.settings.getBool(item.setting)

        row.findViewById<TextView>(R.id.dev_feature_item_button).performClick()
        assertEquals(!before, BriaGraph.settings.getBool(item.setting))
        // The value is put back because BriaGraph.settings is shared graph state.
        BriaGraph.settings.set(item.setting, before)
    }
}
