/*
 * Base for the call log row holders. A subclass implements bind for its model type and uses the
 * brand colour and the call type icon lookup provided here.
 */
package com.lanvino.voip.ui.main.calllog.callloglist.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R

/** A call log row: shows one model. */
abstract class CallLogViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(model: T)

    /** The brand colour, which a selected row shows. */
    protected val brandColor: Int
        get() = BriaGraph.branding.colorBrandTint.value

    /**
     * The when is exhaustive over CallType, so a new CallType constant will not compile until it
     * gets a branch here. The two conference types share one icon.
     */
    protected fun getCallTypeIconResId(callType: CallType): Int = when (callType) {
        CallType.INCOMING -> R.drawable.ic_call_log_incoming
        CallType.OUTGOING -> R.drawable.ic_call_log_outgoing
        CallType.MISSED -> R.drawable.ic_call_log_missed
        CallType.CONFERENCE, CallType.CONFERENCE_HOSTED -> R.drawable.ic_call_log_conference
        CallType.COMPLETED_ELSEWHERE -> R.drawable.ic_call_log_completed_elsewhere
    }
}
