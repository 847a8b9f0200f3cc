/*
 * Reads the StarCodes setting once, lists its entries in a dialog-style screen, and when a row is
 * tapped publishes that entry's code and DTMF flag as the screen's result, then closes the dialog.
 * onCreate builds the list, the inner adapter binds each row's text and sends taps to choose, and
 * recolorViews paints the title bar in the nav bar branding colour.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.databinding.QuickStartBinding

/**
 * The provisioned star codes (the StarCodes setting), shown for the quick start menu; the chosen one goes back to it
 * as RESULT_SELECTED_STAR_CODE and RESULT_SELECTED_IS_DTMF.
 */
class StarCodesScreen : AbstractScreen<AbstractPresenter, QuickStartBinding>() {

    /** A star code: [name] shown, [code] called (or sent as DTMF into the call when [dtmf]). */
    class StarCode {
        var name: String? = null
        var code: String? = null
        var dtmf = false
    }

    override fun getPresenterClass() = AbstractPresenter::class.java

    override fun getTitle(): String? = null

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = QuickStartBinding.inflate(inflater)

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        binding.title.dialogScreenTitle.setText(R.string.tQuickStartStarCodes)
        binding.quickStartList.layoutManager = LinearLayoutManager(activity)
        // getList can return null, and orEmpty then gives an empty list, so the screen shows no
        // rows. The list is read only here, so changes to the setting while the screen is open are
        // not shown.
        binding.quickStartList.adapter = Adapter(BriaGraph.settings.getList(ESetting.StarCodes, StarCode::class.java).orEmpty())
    }

    override fun recolorViews(branding: Branding) {
        super.recolorViews(branding)
        branding.colorTextContrasted(binding.title.dialogScreenTitle, ESetting.ColorNavBar)
        branding.colorBackgroundSolid(binding.title.dialogScreenTitleContainer, ESetting.ColorNavBar)
    }

    private fun choose(starCode: StarCode) {
        publishResult(Bundle().apply {
            // The code may be null when the setting entry has none, and the key is then stored
            // with a null value.
            putString("RESULT_SELECTED_STAR_CODE", starCode.code)
            putBoolean("RESULT_SELECTED_IS_DTMF", starCode.dtmf)
        })
        dismissScreenHolderDialog()
    }

    private inner class Adapter(private val codes: List<StarCode>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = codes.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val holder = object : RecyclerView.ViewHolder(inflateForRecycler(parent, R.layout.quick_start_item)) {}
            // The position is read when the click happens, not when the holder is created, so a
            // recycled holder chooses the row it shows at that moment.
            holder.itemView.onClick { choose(codes[holder.bindingAdapterPosition]) }
            return holder
        }

        /**
         * The row text is the name, two spaces, then the code, e.g. "Voicemail  *97". A null name
         * or code prints as the word null through the string template.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = "${codes[position].name}  ${codes[position].code}"
        }
    }
}
