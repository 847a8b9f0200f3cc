/*
 * Posts and removes one high-importance notification for an incoming PTT session. showNotification
 * ignores any session that is not PttSession.Some, makes sure the channel exists, and builds a tap
 * intent that opens the app's PTT activity. Posting and dismissing use one fixed notification id,
 * so a new session replaces the notification of the one before.
 */
package com.lanvino.common.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.R
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.pushtotalk.PttConversations.PttSession

/** The notification of an incoming PTT session taken while the app is in the background; a tap opens the PTT screen. */
class NotificationPtt(private val context: Context) {
    private val manager = NotificationManagerCompat.from(context)

    fun showNotification(session: PttSession) {
        if (session !is PttSession.Some) return
        // Android keeps an existing channel with this id and updates at most its name, so this
        // call can run on every notification.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.tPttNotificationChannel), NotificationManager.IMPORTANCE_HIGH))
        val intent = Intent(context, ModuleClassFinder.getInstance().pttActivityClass).apply {
            // CLEAR_TOP brings an already open PTT activity to the front instead of stacking a
            // second one over it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("AVOID_WIZARD", true)
        }
        // The text falls back to the session kind when there is no remote identity or it has no
        // resolved name. With request code 0 and FLAG_UPDATE_CURRENT, each new PendingIntent
        // updates the one before it.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_ptt_call_button_24)
            .setContentTitle(context.getString(R.string.tPttIncomingSession))
            .setContentText(session.remoteIdentity?.resolvedNameForDisplay ?: session.sessionKind.userFriendlyString)
            .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Removes whatever PTT notification is showing; if none is showing, nothing happens.
     */
    fun dismissNotification() = manager.cancel(NOTIFICATION_ID)

    private companion object {
        const val CHANNEL_ID = "ptt"
        const val NOTIFICATION_ID = 7100
    }
}
