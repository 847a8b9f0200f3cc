/*
 * Builds the three call notification helpers (call log, ongoing call, incoming call) when it is
 * constructed, and routes the action intents of notifications to them by action string. Each
 * helper gets only the dependencies it needs, and only the incoming-call helper gets the channel
 * groups. Because every helper is built here, constructing the handler sets up all three
 * notifications at once. An action that matches none of the branches is only logged.
 */
package com.lanvino.common.notification

import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.repository.CallLogRepository
import com.lanvino.common.controller.calllog.repository.PttCallLogRepo
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.javashims.JavaFunction1
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.util.BriaVoipServiceIntent
import com.lanvino.common.util.Log
import kotlinx.coroutines.CoroutineScope

/**
 * The call notifications (missed calls, ongoing calls, incoming calls), which keep themselves up to date from their
 * creation on, and the way in for their actions: the VoIP service hands each intent it gets to [handleAction].
 */
class NotificationsHandler(
    context: Context,
    scope: CoroutineScope,
    accounts: IAccounts,
    notificationManager: NotificationManagerCompat,
    callLogRepo: CallLogRepository,
    pttCallLogRepo: PttCallLogRepo,
    settings: Settings,
    phoneCtrl: PhoneController,
    branding: Branding,
    ownPresenceManager: OwnPresenceManager,
    findContactByNumber: JavaFunction1<String, FindContactResult?>,
    systemServices: SystemServices,
) {
    private val callLog = NotificationCallLog(context, scope, accounts, notificationManager, callLogRepo, pttCallLogRepo, settings)
    private val inCall = NotificationInCall(context, settings, phoneCtrl, notificationManager, branding)
    /**
     * NotificationChannelGroups registers the incoming-calls group in its constructor, and it is
     * built as an argument first, so the group exists before this helper's constructor runs.
     */
    private val incomingCall = NotificationIncomingCall(context, accounts, notificationManager,
        NotificationChannelGroups(context, notificationManager), ownPresenceManager, phoneCtrl, findContactByNumber, branding, systemServices)

    /** Gives the intent to the notification whose action it names. */
    fun handleAction(intent: Intent) = when (intent.action) {
        // Each action string goes to exactly one helper. The answer and decline actions of an
        // incoming call share one branch, and any other action is logged at debug level.
        BriaVoipServiceIntent.ACTION_CALL_LOG_DISMISS -> callLog.handleAction(intent)
        BriaVoipServiceIntent.NOTIFICATION_DECLINE_ONGOING_CALL -> inCall.handleAction(intent)
        BriaVoipServiceIntent.NOTIFICATION_ANSWER_CALL, BriaVoipServiceIntent.NOTIFICATION_DECLINE_CALL -> incomingCall.handleAction(intent)
        else -> Log.d(TAG, "No notification takes ${intent.action}")
    }

    private companion object {
        /**
         * Tag for the log line written when no helper takes an action.
         */
        const val TAG = "NotificationsHandler"
    }
}
