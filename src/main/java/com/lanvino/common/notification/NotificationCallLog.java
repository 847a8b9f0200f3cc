/*
 * Keeps one missed-call notification in step with the call log's unread missed calls, and only
 * while the missed-call notification setting is on. The constructor subscribes to that setting and
 * to the repository, and each list that arrives goes through updateMissedCallNotification, which
 * posts, updates or cancels the notification. Swiping the notification away sends an intent with
 * the ACTION_CALL_LOG_DISMISS action to the service class, and handleAction answers that action by
 * marking calls read through markAllRead. destroy must be called to release both subscriptions.
 */
package com.lanvino.common.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.broadworks.BroadworksModule;
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity;
import com.lanvino.common.controller.calllog.repository.CallLogRepository;
import com.lanvino.common.controller.calllog.repository.PttCallLogRepo;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.rx.BoolSettingStateFlow;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.rx2.RxConvertKt;

public class NotificationCallLog {
    private static final String TAG = "NotificationCallLog";

    private final Context mAppContext;
    private final NotificationManagerCompat mNotificationManager;
    private final Settings mSettings;
    private final IAccounts mAccountsC;
    private final CallLogRepository mCallLogRepo;
    private final PttCallLogRepo mPttCallLog;
    /**
     * Emits the current value of the missed-call notification setting and each later change, and
     * drives the main subscription.
     */
    private final BoolSettingStateFlow mNotificationsMissedCallEnabledStateFlow;

    /**
     * Subscription to the setting and missed-call chain, kept so destroy can end it.
     */
    private Disposable mMainDisposable;
    /**
     * The mark-read operation in flight, disposed before each new markAllRead and in destroy.
     */
    private Disposable mClearMissedCallsDisposable;

    NotificationCallLog(Context appContext,
                        CoroutineScope scope,
                        IAccounts accountsC,
                        NotificationManagerCompat notificationManager,
                        CallLogRepository callLogRepo,
                        PttCallLogRepo pttCallLog,
                        Settings settings) {

        mAppContext = appContext;
        mNotificationManager = notificationManager;
        mSettings = settings;
        mAccountsC = accountsC;
        mCallLogRepo = callLogRepo;
        mPttCallLog = pttCallLog;
        mNotificationsMissedCallEnabledStateFlow = new BoolSettingStateFlow(scope, settings, ESetting.NotificationsMissedCallEnabled);

        // Each setting value is logged; false cancels the notification and is filtered out, while
        // true starts a fresh unread-missed-calls stream, and switchMap drops the stream started
        // by any earlier true. Errors are only logged, which ends the subscription.
        mMainDisposable = RxConvertKt.asObservable(mNotificationsMissedCallEnabledStateFlow.getStateFlow(), EmptyCoroutineContext.INSTANCE)
                .doOnNext(b -> {
                    Log.d(TAG, "NotificationCallLog: NotificationsMissedCallEnabled = " + b);
                    if (!b) {
                        // The notification id is the MissedCall enum ordinal, the same id used
                        // when posting, so this removes the posted notification.
                        mNotificationManager.cancel(NotificationParams.ENotificationType.MissedCall.ordinal());
                    }
                })
                .filter(b -> b)
                .switchMap(b -> mCallLogRepo.getUnreadMissedCalls().toObservable())
                .subscribe(this::updateMissedCallNotification,
                        e -> Log.fail(TAG, e));

        // Notification channels exist only on API 26 and higher, so older devices skip channel
        // setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Delete old channel
            mNotificationManager.deleteNotificationChannel("call_history_channel_id");

            String channelTitle = mAppContext.getString(R.string.tNotificationChannelCallHistoryTitle);
            // The id "call_history_channel_id_updated" must match the channel id used by the
            // builder in updateMissedCallNotification.
            NotificationChannel channelImportanceLow = new NotificationChannel("call_history_channel_id_updated", channelTitle, NotificationManager.IMPORTANCE_LOW);
            channelImportanceLow.enableVibration(false);
            channelImportanceLow.enableLights(true);
            // A null sound makes the channel silent, which together with low importance and no
            // vibration keeps missed-call alerts quiet.
            channelImportanceLow.setSound(null, channelImportanceLow.getAudioAttributes());
            mNotificationManager.createNotificationChannel(channelImportanceLow);
        }
    }

    public void destroy() {
        dispose(mClearMissedCallsDisposable);

        dispose(mMainDisposable);
    }

    /**
     * Any other intent, a null intent or a missing action is ignored.
     */
    void handleAction(final Intent intent) {
        if (intent != null && intent.getAction() != null && "ACTION_CALL_LOG_DISMISS".equals(intent.getAction()))
            markAllRead();
    }

    /**
     * Adds call and SMS buttons only when there is exactly one missed call from a known,
     * non-anonymous number. With a count of 3 or an empty number the method returns and the
     * notification has no buttons.
     */
    public void addActionButtons(final NotificationCompat.Builder builder, int missCallCount, String accountNumber, Account account, final int notificationId) {
        if (builder == null)
            return;

        if (TextUtils.isEmpty(accountNumber)) {
            return;
        }

        Log.d(TAG, "number: " + accountNumber);

        if (Validator.isAnonymousAddress(accountNumber) || "anonymous".equalsIgnoreCase(accountNumber))
            return;

        if (missCallCount != 1) {
            return;
        }

        // A null account gives an empty identifier, so the main activity receives the extra
        // without a specific account.
        String accountId = account != null ? account.getIdentifier() : "";

        Intent callIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
        callIntent.setAction("FAST_SHORTCUT_ACTION_CALL");
        // The dial URI carries the caller's number, so the call button redials the missed caller.
        callIntent.setData(Uri.parse("cpctel:" + accountNumber + "?dial"));
        callIntent.putExtra("CLEAR_MISSED_CALL_NOTIFICATION", true);
        callIntent.putExtra("EXTRA_CALL_ACCOUNT_IDENTIFIER", accountId);

        // FLAG_ONE_SHOT lets this PendingIntent fire only once. It shares its request code with
        // the SMS intent, but the two intents have different actions, so the system keeps them as
        // separate PendingIntents.
        PendingIntent callIntentPI = PendingIntent.getActivity(mAppContext, notificationId, callIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(new NotificationCompat.Action(R.drawable.btn_call__comm_log_details, mAppContext.getString(R.string.callLog), callIntentPI));

        // The SMS button needs an account with SMS enabled and the app-wide SMS setting on.
        if (account != null && account.getBool(EAccountSetting.IsSMS) && mSettings.getBool(ESetting.Sms)) {
            Intent smsIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
            smsIntent.setAction("ACTION_SEND_SMS");
            smsIntent.putExtra("SEND_SMS_TO", accountNumber);
            smsIntent.putExtra("SEND_SMS_FROM_ACCOUNT_IDENTIFIER", account.getIdentifier());
            PendingIntent smsIntentPI = PendingIntent.getActivity(mAppContext, notificationId, smsIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new NotificationCompat.Action(R.drawable.btn_sms_comm_log_details, mAppContext.getString(R.string.tSendSms), smsIntentPI));
        }
    }

    private void markAllRead() {
        Log.d(TAG, "markAllRead");

        // Cancels any earlier mark-read run so only the latest one is tracked.
        dispose(mClearMissedCallsDisposable);

        List<Completable> streams = new ArrayList<>();
        streams.add(mCallLogRepo.markAllRead());

        // Feature flag check
        if (mSettings.getBool(ESetting.FeaturePushToTalk) && mSettings.getBool(ESetting.PushToTalkEnabled)) {
            streams.add(mPttCallLog.markAllAsSeen());
        }

        // merge completes after every stream completes, so the log shows 1 or 2 streams; the first
        // error stops the merge and is logged.
        mClearMissedCallsDisposable = Completable.merge(streams).subscribe(
                () -> Log.d(TAG, "Mark all stream. Stream count: " + streams.size()),
                e -> Log.fail(TAG, e));
    }

    /**
     * A list of two or more gives a count title with no text or account. One entry gives the
     * caller's name, account and number. An empty list cancels the notification and returns before
     * anything is built.
     */
    private void updateMissedCallNotification(List<CallLogEntity> missedEntities) {
        Log.d(TAG, "updateMissedCallNotification: missedEntities size = " + missedEntities.size());

        String title;
        String msg = "";
        String accountNumber = null;

        Account account = null;
        if (missedEntities.size() > 1) {
            // The count goes into the string template, so 4 entries give a title formatted with 4.
            title = String.format(mAppContext.getString(R.string.tMultipleMissedCalls), missedEntities.size());
        } else if (missedEntities.size() == 1) {
            CallLogEntity callLogEntity = missedEntities.get(0);

            title = mAppContext.getString(R.string.tSingleMissedCall);
            msg = callLogEntity.getContactNameOnFailNumberWithDomain(mSettings, mAppContext);

            account = mAccountsC.getAccount(callLogEntity.getLogicalAccountId());
            accountNumber = callLogEntity.getNumberForContacts();

            // With full BroadWorks enabled, the BroadWorks account replaces the call log account;
            // if fetching it throws, the call log account is kept.
            BroadworksModule broadWorksModule = BriaGraph.INSTANCE.getBroadWorksModule();
            if (broadWorksModule != null && broadWorksModule.isBroadworksFullEnabled()) {
                try {
                    account = broadWorksModule.getBWAccount();
                } catch (Exception e) {
                    Log.d(TAG, "updateMissedCallNotification: BroadWorks account unavailable, " + e);
                }
            }
        } else {
            Log.d(TAG, "updateMissedCallNotification: cancel notification");

            mNotificationManager.cancel(NotificationParams.ENotificationType.MissedCall.ordinal());
            return;
        }

        final int notificationId = NotificationParams.ENotificationType.MissedCall.ordinal();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext, "call_history_channel_id_updated");
        builder.setShowWhen(false);
        builder.setAutoCancel(true);
        // Lights follow the user's settings through NotificationHelper.
        NotificationHelper.setLightsOn(builder, mSettings, mAppContext);

        builder.setContentTitle(title);
        builder.setContentText(msg);
        Intent intent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
        intent.setAction("NOTIFICATION_VOIP_MISSED_CALL");
        // FLAG_CANCEL_CURRENT replaces any earlier content PendingIntent with the same request
        // code instead of reusing it.
        builder.setContentIntent(PendingIntent.getActivity(mAppContext, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setSmallIcon(R.drawable.ic_stat_notify_call_missed);

        if (account != null)
            builder.setSubText(account.getStr(EAccountSetting.AccountName));

        // Dismissing the notification routes this action to the service, which reaches
        // handleAction and marks the calls read.
        Intent deleteIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
        deleteIntent.setAction("ACTION_CALL_LOG_DISMISS");
        builder.setDeleteIntent(PendingIntent.getService(mAppContext, notificationId, deleteIntent, PendingIntent.FLAG_IMMUTABLE));

        // Sets the badge count to the number of unread missed calls.
        builder.setNumber(missedEntities.size());

        // accountNumber stays null when several calls are listed, so addActionButtons adds no
        // buttons in that case.
        addActionButtons(builder, missedEntities.size(), accountNumber, account, notificationId);

        NotificationHelper.postNotification(notificationId, builder.build(), mNotificationManager);
        // Records the posted id under MissedCall in NotificationHelper's active map.
        NotificationHelper.addToActiveMap(NotificationParams.ENotificationType.MissedCall, notificationId);
    }

    /**
     * Accepts null, since a subscription may never have been created.
     */
    private void dispose(Disposable disposable) {
        if (disposable != null)
            disposable.dispose();
    }
}
