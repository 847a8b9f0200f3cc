package com.lanvino.common.notification

import android.content.Context
import androidx.core.app.NotificationChannelGroupCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.R

/** The groups the notification channels are filed under; each is created with this object. */
class NotificationChannelGroups(context: Context, notificationManager: NotificationManagerCompat) {
    class Group(val groupId: String)

    /** The incoming-call channels (ringing and silent, with and without heads-up). */
    val incomingCalls = Group("incoming_calls_group_id")

    init {
        notificationManager.createNotificationChannelGroup(NotificationChannelGroupCompat.Builder(incomingCalls.groupId)
            .setName(context.getString(R.string.tNotificationChannelIncomingCallsTitle)).build())
    }
}
