/*
 * Keeps an ongoing notification for the current phone call on the silent "calls_channel_id"
 * channel. When a call changes, updatePhoneNotification picks a title from the call state. It then
 * builds the notification with the platform builder on Android O and above or the compat builder
 * below, and posts it through NotificationHelper under the Call type. A conference shares one
 * notification for all its legs. The calls API implementation arrives later through
 * CallsApiExistenceNotifier, so callsApiImpl stays null until then. A settings observer turns the
 * feature on and off, and a watchdog clears leftovers every five seconds until destroy is called.
 */
package com.lanvino.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiExistenceNotifier;
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.uiframework.branding.Branding;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.kotlin.ListUtils;

import io.reactivex.disposables.Disposable;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.threeten.bp.Duration;

public class NotificationInCall implements ICallsApiListener {

    private final static String TAG = "NotificationInCall";
    /**
     * Holds the call ids of the current conference. Its identity hash is used as the shared
     * conference notification id, and it stays the same value because the final field always
     * refers to the same object, which is only cleared.
     */
    private final Set<Integer> mConferenceSet = new HashSet<>();
    /**
     * Holds compat builders for releases below O, cached by notification id so repeated updates
     * reuse the same builder; onCallEnded removes entries.
     */
    private final SparseArray<NotificationCompat.Builder> mBuildersCompat = new SparseArray<>();
    /**
     * Holds platform builders for O and above, cached and removed in the same way as
     * mBuildersCompat.
     */
    private final SparseArray<Notification.Builder> mBuilders = new SparseArray<>();

    /**
     * Holds every id updatePhoneNotification has assigned. It is copy-on-write so the watchdog can
     * iterate it on its scheduler thread while calls add to it.
     */
    private final Set<Integer> mWatchdogIds = new CopyOnWriteArraySet<>();

    private final ISettingsObserver mSettingsObserver;
    private final NotificationManagerCompat mNotificationManager;
    private final Disposable callsApiDisposable;

    private final Context mAppContext;
    private final PhoneController mPhoneC;
    /**
     * Set from the notifier subscription, so it is null until the first emission.
     */
    private CallsApiImpl callsApiImpl;
    private final Branding mBranding;

    private boolean mNotificationsActiveCallEnabled;

    /**
     * Volatile because destroy writes it and the watchdog reads it on another thread.
     */
    private volatile boolean mDestroyed;

    private static final String NOTIFICATION_DECLINE_ONGOING_CALL_ID_EXTRA = "NOTIFICATION_DECLINE_ONGOING_CALL_ID_EXTRA";

    
    NotificationInCall(Context ctx, ISettingsReader<ESetting> settingsReader, PhoneController phoneC,
	               NotificationManagerCompat notificationManager, Branding branding) {
        mAppContext = ctx;
        mNotificationManager = notificationManager;
        mPhoneC = phoneC;

        mBranding = branding;
        mNotificationsActiveCallEnabled = settingsReader.getBool(ESetting.NotificationsActiveCallEnabled);

        // Each emitted implementation replaces callsApiImpl and gets this object as a listener, so
        // call events start only after the first emission.
        callsApiDisposable = CallsApiExistenceNotifier.INSTANCE.getFlowable().subscribe(impl->{
                    callsApiImpl = impl;
                    impl.addListener(this);
                    Log.d(TAG, "added calls api listener");
                }, it -> Log.fail(TAG,it));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = mAppContext.getString(R.string.tNotificationChannelCallsTitle);

            // The channel id must match the one the builders use. Vibration, lights, badge and
            // sound are turned off so call updates stay silent.
            final NotificationChannel notificationChannel = new NotificationChannel("calls_channel_id", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, notificationChannel.getAudioAttributes());

            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // Reacts only to NotificationsActiveCallEnabled. Turning it on reposts the current active
        // call if the calls API is known, and turning it off cancels every Call-type notification.
        mSettingsObserver = (changedSettings) -> {
            if (changedSettings.contains(ESetting.NotificationsActiveCallEnabled)) {
                mNotificationsActiveCallEnabled = settingsReader.getBool(ESetting.NotificationsActiveCallEnabled);
                if (mNotificationsActiveCallEnabled) {
                    if (callsApiImpl != null) {
                        updatePhoneNotification(callsApiImpl.getActiveCall());
                    }
                } else {
                    NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.Call, mNotificationManager);
                }
            }
        };
        // Attached weakly; holding the lambda in mSettingsObserver keeps it reachable for as long
        // as this object lives.
        Settings.get(mAppContext).attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.NotificationsEnabled, ESetting.NotificationsActiveCallEnabled));

        // The first watchdog pass runs at once, and each pass schedules the next.
        startWatchdog();
    }

    void destroy() {
        // Set first so the next scheduled watchdog run returns without rescheduling.
        mDestroyed = true;
        Settings.get(mAppContext).detachObserver(mSettingsObserver);
        if( callsApiImpl != null) {
            callsApiImpl.removeListener(this);
        }
        if(callsApiDisposable!=null) {
            callsApiDisposable.dispose();
        }
    }

    private void updatePhoneNotification(CallInfo activeCall) {
        // When the setting is off, or there is no call, nothing is posted or tracked.
        if (!mNotificationsActiveCallEnabled || activeCall == null) {
            return;
        }


        // A call id of 7 gives 8007. The id enters mWatchdogIds before the state check, so it is
        // tracked even when nothing gets posted.
        int id = NotificationHelper.generateActiveCallNotificationId(activeCall.getCallId());
        // The per-call id is recorded here. A conference id is recorded after the remapping below.
        mWatchdogIds.add(id);
        String name = activeCall.getRemoteDisplayName();
        if (activeCall.isConference()) {
            // Adds every conference leg's id; the set keeps growing until onCallEnded clears it.
            List<CallInfo> calls = ListUtils.filter(callsApiImpl.getCalls(), CallInfo::isConference);

            for (int i = 0; i < calls.size(); i++) {
                int currCallID = calls.get(i).getCallId();
                mConferenceSet.add(currCallID);
            }
            // All conference legs use this one id, so they update a single notification instead of
            // one per leg.
            id = System.identityHashCode(mConferenceSet);
            mWatchdogIds.add(id);
        }
        final ENotificationType type = ENotificationType.Call;

        Notification n;
        String title = "";
        Log.d(TAG, "callInfo.getState(): " + activeCall.getState() + " in call notification id: " + id);

        // Outgoing, incoming and active states each choose a title; any other state returns
        // without posting.
        if (activeCall.getState() == CallInfo.ECallState.OUTGOING) {
            title = mAppContext.getString(R.string.tOutgoingCall);
        } else if (activeCall.getState() == CallInfo.ECallState.INCOMING) {
            title = mAppContext.getString(R.string.tIncomingCall);
        } else if (activeCall.getState() == CallInfo.ECallState.ACTIVE) {
            List<CallInfo> calls = callsApiImpl.getCalls();
            // With more than one call, the shown name joins the first two entries of getCalls,
            // which counts all calls, not only conference legs.
            if (activeCall.isConference() && calls.size() > 1) {
                name = mAppContext.getString(R.string.tOneAndTwo, calls.get(0).getRemoteDisplayName(),
                        calls.get(1).getRemoteDisplayName());
                title = mAppContext.getString(R.string.tConferenceCallInProgress);
            } else {
                title = mAppContext.getString(R.string.tCallInProgress);
                // Local hold is checked first, so a call held at both ends shows the local hold
                // title.
                if (activeCall.isLocalHold()) {
                    title = mAppContext.getString(R.string.tOnHold);
                } else if (activeCall.isRemoteHold()) {
                    title = mAppContext.getString(R.string.tOnHoldByOtherPartyGeneric);
                }
            }
        } else {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            n = getNotificationForAndroidOAndAbove(id, name, title, activeCall);
        } else {
            n = getNotificationUnderAndroidO(id, name, title, activeCall);
        }
        NotificationHelper.postNotification(id, n, mNotificationManager);
        // Registered under Call so the settings observer, handleAction and onCallEnded can cancel
        // it through NotificationHelper.
        NotificationHelper.addToActiveMap(type, id);
    }

    private Notification getNotificationForAndroidOAndAbove(int id,
                                                            String name,
                                                            String title,
                                                            CallInfo callInfo) {

        // A reused builder keeps the values from earlier builds; everything below is set again
        // except the chronometer, which is only ever turned on.
        Notification.Builder builder = mBuilders.get(id);

        if (builder == null) {
            builder = new Notification.Builder(mAppContext, "calls_channel_id");
            mBuilders.put(id, builder);
        }
        builder.setShowWhen(false);
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_stat_notify_incall);

        Intent intentCall = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());

        builder.setColor(mBranding.getColorBrandTint().getValue());
        builder.setColorized(true);

        intentCall.setAction("com.lanvino.voip.action.ACTIVE_CALL_NOTIFICATION");
        intentCall.putExtra("NOTIFICATION_INCOMING_CALL_ID_EXTRA", callInfo.getCallId());

        // The notification id doubles as the PendingIntent request code, so each notification gets
        // its own intent, and FLAG_CANCEL_CURRENT replaces the previous one.
        builder.setFullScreenIntent(PendingIntent.getActivity(mAppContext, id, intentCall, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE),true);

        if (callInfo.getState() == CallInfo.ECallState.ACTIVE) {
            builder.setUsesChronometer(true);
        }

        // On P and above the remote party becomes a Person. On S and above,
        // CallStyle.forOngoingCall adds a hang-up action, and the title moves to the content text
        // because the style shows the name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final Person person = new Person.Builder()
                                      .setName(name)
                                      .setImportant(true)
                                      .build();

            builder.addPerson(person);

            Intent declineOngoingCallIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
            // This action and extra are what handleAction matches and reads.
            declineOngoingCallIntent.setAction("NOTIFICATION_DECLINE_ONGOING_CALL");
            declineOngoingCallIntent.putExtra(NOTIFICATION_DECLINE_ONGOING_CALL_ID_EXTRA, callInfo.getCallId());
            PendingIntent declineCallPendingIntent = PendingIntent.getService(mAppContext, id, declineOngoingCallIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Notification.CallStyle infoStyle = Notification.CallStyle.forOngoingCall(person, declineCallPendingIntent);
                builder.setStyle(infoStyle);
                builder.setContentText(title);
            } else {
                builder.setContentTitle(title);
                builder.setContentText(name);
            }
        } else {
            builder.setContentTitle(title);
            builder.setContentText(name);
        }

        return builder.build();
    }

    /**
     * Reads the call id from the decline action, using 0 if the extra is missing. It then cancels
     * that call's active-call notification through NotificationHelper and hangs up through the
     * calls API when one exists.
     */
    void handleAction(final Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if ("NOTIFICATION_DECLINE_ONGOING_CALL".equals(intent.getAction())) {
                final int callId = intent.getIntExtra(NOTIFICATION_DECLINE_ONGOING_CALL_ID_EXTRA, 0);
                NotificationHelper.cancelNotifications(NotificationHelper.generateActiveCallNotificationId(callId), ENotificationType.Call, mNotificationManager);
                if (mPhoneC.getCallsApi() != null) {
                    mPhoneC.getCallsApi().hangup(callId);
                }
            }
        }
    }

    private Notification getNotificationUnderAndroidO(int id,
                                                      String name,
                                                      String title,
                                                      CallInfo callInfo) {
        // Mirrors the O-and-above path but uses a content intent instead of a full-screen intent,
        // and has no Person or call style.
        NotificationCompat.Builder builder = mBuildersCompat.get(id);

        if (builder == null) {
            builder = new NotificationCompat.Builder(mAppContext, "calls_channel_id");
            mBuildersCompat.put(id, builder);
        }
        builder.setShowWhen(false);
        builder.setOngoing(true);

        builder.setContentTitle(title);
        builder.setContentText(name);

        builder.setSmallIcon(R.drawable.ic_stat_notify_incall);

        Intent intentCall = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());

        builder.setColor(mBranding.getColorBrandTint().getValue());
        builder.setColorized(true);

        intentCall.setAction("com.lanvino.voip.action.ACTIVE_CALL_NOTIFICATION");
        intentCall.putExtra("NOTIFICATION_INCOMING_CALL_ID_EXTRA", callInfo.getCallId());

        builder.setContentIntent(PendingIntent.getActivity(mAppContext, id, intentCall, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        if (callInfo.getState() == CallInfo.ECallState.ACTIVE) {
            builder.setUsesChronometer(true);
        }

        return builder.build();
    }

    // ICallsApiListener
    @Override
    public void onNewCall(CallInfo callInfo, boolean isCallKitCall) {
    }

    @Override
    public void onActiveCallChanged(CallInfo callInfo) {
        // callInfo is used before updatePhoneNotification's null check, so this path expects a
        // non-null call.
        Log.d(TAG, "onActiveCallChanged: call state: " + callInfo.getState());
        updatePhoneNotification(callInfo);
    }

    @Override
    public void onCallUpdated(CallInfo callInfo) {
        // A conference leg that is not yet in mConferenceSet has its own per-call notification
        // cancelled. It is left to the shared conference notification.
        if (callInfo.isConference() && !mConferenceSet.contains(callInfo.getCallId())) {
            // remove unused
            final int id = NotificationHelper.generateActiveCallNotificationId(callInfo.getCallId());
            final ENotificationType type = ENotificationType.Call;
            NotificationHelper.cancelNotifications(id, type, mNotificationManager);
        }

        // Only active calls are refreshed here; other state changes arrive through
        // onActiveCallChanged.
        if (callInfo.getState() == CallInfo.ECallState.ACTIVE) {
            Log.d(TAG, "onCallUpdated: " + callInfo.getState().name() + " call id: " + callInfo.getCallId());
            updatePhoneNotification(callInfo);
        }
    }

    @Override
    public void onCallEnded(CallInfo callInfo, boolean stopService) {
        // remove this notification
        int id = NotificationHelper.generateActiveCallNotificationId(callInfo.getCallId());
        // Drops the cached builders so a reused call id starts from a new builder.
        mBuildersCompat.remove(id);
        mBuilders.remove(id);
        // When the service stops, the notification is only cancelled. Otherwise it is cancelled on
        // O and above only, and the most important remaining call is reposted.
        if (stopService) {
            final ENotificationType type = ENotificationType.Call;
            NotificationHelper.cancelNotifications(id, type, mNotificationManager);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final ENotificationType type = ENotificationType.Call;
                NotificationHelper.cancelNotifications(id, type, mNotificationManager);
            }
            updatePhoneNotification(callsApiImpl.getMostImportantCall());
        }

        // Runs on every call end, after the repost above. The conference notification id, its
        // builders and mConferenceSet are reset; a remaining conference is rebuilt on the next
        // update.
        mBuildersCompat.remove(System.identityHashCode(mConferenceSet));
        mBuilders.remove(System.identityHashCode(mConferenceSet));
        NotificationHelper.cancelNotifications(System.identityHashCode(mConferenceSet), ENotificationType.Call, mNotificationManager);
        mConferenceSet.clear();

        // When no calls remain, every Call-type notification is cancelled and every cached builder
        // is dropped.
        if (callsApiImpl.getCalls().size() == 0) {
            NotificationHelper.cancelNotifications(ENotificationType.Call, mNotificationManager);
            mBuildersCompat.clear();
            mBuilders.clear();
        }
    }

    @Override
    public void onOutputChanged(EPhoneAudioOutput eAudioOutput) {
    }


    @Override
    public void onCallRecordingStartRequested() {
    }
    @Override
    public void onCallRecordingStatusChanged() {
    }

    // Cancels leftover call notifications when no calls exist, then reschedules itself every 5 seconds
    private void startWatchdog() {
        // Ends the self-rescheduling chain once destroy has run.
        if (mDestroyed) {
            return;
        }
        // Acts only when the calls API is known and reports no calls. It cancels directly through
        // the manager, so there is no minimum delay and no change to NotificationHelper's active
        // map.
        if (callsApiImpl != null && callsApiImpl.getCalls().size() == 0) {
            for (int notificationId : mWatchdogIds) {
                mNotificationManager.cancel(notificationId);
            }
        }
        // Schedules the next pass five seconds later, so the check repeats until mDestroyed is
        // set.
        ThreadExecutors.scheduleWorkWithDelay(Duration.ofSeconds(5), () -> startWatchdog());
    }

    /**
     * Cancels every tracked id at once, whatever the call state, and leaves mWatchdogIds and the
     * helper's active map as they are.
     */
    public void removeNotifications() {
        for (int notificationId : mWatchdogIds) {
            mNotificationManager.cancel(notificationId);
        }
    }
}
