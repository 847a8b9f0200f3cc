/*
 * Keeps the presence check marks in step with the presence manager while started, and writes a new
 * presence from either input. onCreate fills the note field once from the current presence.
 * onStart registers with the presenter and collects presenceFlow, and onStop unregisters. Both the
 * status rows and the editor action go through change, which reads the note from the field at that
 * moment, hides the keyboard and navigates up with no bundle.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractKotlinScreen
import com.lanvino.voip.R
import com.lanvino.voip.databinding.ImPersonalStatusBinding

/**
 * Changes the own presence, opened from the drawer's header: the statuses to choose (the current one checked) and the
 * note. Choosing a status sets it with the note typed, the note's done key sets the note; either goes back up.
 */
class PresenceChangeScreen : AbstractKotlinScreen<PresenceChangePresenter, ImPersonalStatusBinding>() {

    private val adapter = StatusAdapter()

    override fun getPresenterClass() = PresenceChangePresenter::class.java

    override fun getTitle(): String = getString(R.string.tPresenceChange)

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = ImPersonalStatusBinding.inflate(inflater)

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        binding.imPersonalStatusRecyclerView.adapter = adapter
        // Filled only here, so later presence updates never overwrite what the user is typing.
        binding.imPersonalStatusCustomMessageEdit.setText(presenter.presence.realPresenceNote)
        // Any editor action, whatever its id, keeps the current status and writes only the note;
        // returning true consumes the action.
        binding.imPersonalStatusCustomMessageEdit.setOnEditorActionListener { _, _, _ -> change(presenter.presence.status); true }
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        presenter.subscribe(this)
        presenter.presenceFlow.collectOnStart {
            adapter.current = it.status
            adapter.notifyDataSetChanged()
        }
    }

    override fun onStop(activityFinishing: Boolean) {
        presenter.unsubscribe(this)
        super.onStop(activityFinishing)
    }

    private fun change(status: EPresenceStatus) {
        // A null text becomes an empty note.
        presenter.changePresence(status, binding.imPersonalStatusCustomMessageEdit.text?.toString().orEmpty())
        hideKeyboard()
        coordinator.flow(null).goUp()
    }

    private inner class StatusAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Null until the first presence arrives, so no row is checked before then.
         */
        var current: EPresenceStatus? = null

        override fun getItemCount() = presenter.statuses.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(inflateForRecycler(parent, android.R.layout.simple_list_item_single_choice)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val status = presenter.statuses[position]
            (holder.itemView as CheckedTextView).apply {
                setText(status.stringResource)
                setCompoundDrawablesRelativeWithIntrinsicBounds(status.iconResourceId, 0, 0, 0)
                // Only the row whose status equals current is checked.
                isChecked = status == current
                onClick { change(status) }
            }
        }
    }
}
