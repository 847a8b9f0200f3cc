package com.lanvino.voip.ui.main.calllog.callloglist.models.group

import android.text.format.DateUtils
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.voip.R

/** Consecutive push-to-talk sessions in one channel or with one person, newest first ([items] is never empty). */
class PttGroupItem(
    val items: List<Item>,
    val contact: CallLogContact,
    val buddy: Buddy?,
    val isCallButtonVisible: Boolean,
) : GroupItem() {
    class Item(val entity: PttCallLogEntity) {
        val callTypeIconResId: Int
            get() = when (entity.callType) {
                PttCallType.INCOMING -> R.drawable.ic_call_log_incoming
                PttCallType.OUTGOING -> R.drawable.ic_call_log_outgoing
                PttCallType.MISSED -> R.drawable.ic_call_log_missed
            }
    }

    private val newest: PttCallLogEntity get() = items.first().entity

    val session: PttSessionType get() = newest.sessionType

    /** The name the session gave, else the channel or the person's address without its scheme. */
    val name: String
        get() = newest.displayName.ifEmpty { newest.sipUriOrChannel.removePrefix("sip:").removePrefix("xmpp:") }

    val relativeElapsedDate: CharSequence get() = DateUtils.getRelativeTimeSpanString(newest.date)
}
