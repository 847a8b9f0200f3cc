/*
 * Builds, posts, updates and cancels one system notification per incoming call, and turns its
 * answer and decline actions into calls on the calls API and phone controller. The constructor
 * subscribes to the calls API stream so it is registered as a listener, registers a screen-off
 * receiver and, on Android O and later, creates four channels: ringing and silent, each with and
 * without heads-up. The ringing channels are recreated under new ids when the ringtone or heads-up
 * setting changes. A face-down flip, screen-off or a chosen quick response records the call id in
 * a field, so the next repost picks a silent type. Answered and ended calls cancel every
 * incoming-call notification type for that call's id.
 */
package com.lanvino.common.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.contacts.local.FindContactResult;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiExistenceNotifier;
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.presence.EPresenceStatus;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults;
import com.lanvino.common.javashims.JavaFunction1;
import com.lanvino.common.metrics.PerfLog;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.modules.android.SystemServices;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.rx.Optional;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.branding.Branding;
import com.lanvino.common.uiframework.helpers.CallUiActive;
import com.lanvino.common.uiframework.helpers.QuickRensponseActive;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SipAddressUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.FriendUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.Duration;

import static com.lanvino.common.controller.notifications.NotificationParams.ENotificationType.IncomingCall;
import static com.lanvino.common.controller.notifications.NotificationParams.ENotificationType.IncomingCallSilent;
import static com.lanvino.common.controller.notifications.NotificationParams.ENotificationType.IncomingCallSilentWithoutHeadsUp;
import static com.lanvino.common.controller.notifications.NotificationParams.ENotificationType.IncomingCallWithoutHeadsUp;
import static com.lanvino.common.controller.settings.ESetting.FlipToSilence;
import static com.lanvino.common.controller.settings.ESetting.IncomingCallChannelId;
import static com.lanvino.common.controller.settings.ESetting.NotificationsShowAccount;
import static com.lanvino.common.controller.settings.ESetting.NotificationsUseHeadsUp;
import static com.lanvino.common.controller.settings.ESetting.NotificationsWearOS;
import static com.lanvino.common.controller.settings.ESetting.PlayRingtone;
import static com.lanvino.common.controller.settings.ESetting.Ringtone;
import static com.lanvino.common.controller.settings.ESetting.ShowNumberInNotification;
import static com.lanvino.common.controller.settings.ESetting.ShowUriDomain;
import static com.lanvino.common.controller.settings.ESetting.Vibrate;
import static com.lanvino.common.controller.settings.ESetting.WithoutHeadsUpChannelId;

/**
 * Reacts to calls API events for incoming calls. Each call has a single notification id from
 * NotificationHelper.generateIncomingCallNotificationId, shared by all four incoming-call
 * notification types. That is why answer, decline, activation and end cancel each type under the
 * same id rather than only the one last posted.
 */
public class NotificationIncomingCall implements ICallsApiListener {

    private static final String TAG = "NotificationIncomingCall";

    /**
     * Extra keys written into the service intents of the pre-S action buttons and read back in
     * handleAction; a missing extra reads as call id 0.
     */
    private static final String NOTIFICATION_ANSWER_CALL_ID_EXTRA = "NOTIFICATION_ANSWER_CALL_ID_EXTRA";
    private static final String NOTIFICATION_DECLINE_CALL_ID_EXTRA = "NOTIFICATION_DECLINE_CALL_ID_EXTRA";

    /**
     * Last orientation seen by the gravity listener. It is reset to None when a call ends, so a
     * flip only counts as a shush after an up reading has been seen first.
     */
    public enum ESensorDevice {None, FaceDown, FaceUp}

    private final Context mAppContext;
    private final IAccounts mAccounts;
    private final NotificationManagerCompat mNotificationManager;
    private final OwnPresenceManager mOwnPresenceManager;
    private final PhoneController mPhoneC;
    private final JavaFunction1<String, FindContactResult> mFindContactByNumber;
    private final Branding mBranding;
    private final SystemServices mSystemServices;
    private final Settings mSettings;
    /**
     * Starts as null rather than None; both differ from FaceUp, so the very first face-down
     * reading never shushes a call.
     */
    private ESensorDevice mCurrentFacing;
    /**
     * Assigned from the CallsApiExistenceNotifier subscription and stays null until that stream
     * emits. Most methods below dereference it without a check.
     */
    private CallsApiImpl callsApiImpl;
    /**
     * Call id for which a quick response was picked; -1 means none. getNotificationType compares
     * it with each posted call, so it only affects that one call id.
     */
    private int mQuickResponseChosenForCallId = -1;
    /**
     * Call id that was ringing when the screen turned off; -1 means none. Like the other two ids
     * it holds only the latest value, so a newer call overwrites it.
     */
    private int mSilencedCallId = -1;
    /**
     * Call id silenced by the face-down gesture; -1 means none. Unlike the other two silencing
     * paths, it still allows a heads-up when heads-up is enabled and the call screen is not in
     * front.
     */
    private int mShushedCallId = -1;
    private final Disposable callsApiDisposable;
    private final SensorManager mSensorManager;
    private ISettingsObserver mSettingsRingtoneObserver;
    /**
     * Boxed and set only by the CallUiActive subscription, so it stays null until that observable
     * emits; onNewCall unboxes it.
     */
    private Boolean mIsCallUIActive;
    private final Disposable mCallUIActive, mQuickRensponseActive;

    /**
     * Tracks whether the device lies face up or face down while an incoming call rings. It is
     * registered in onNewCall and unregistered on answer, decline or call end.
     */
    private final SensorEventListener mSensorListener = new SensorEventListener() {

        @Override public void onAccuracyChanged(Sensor sensor, int i) {}

        public void onSensorChanged(SensorEvent event) {
            // Events from any other sensor are ignored by comparing against the default gravity
            // sensor, fetched on each event.
            final Sensor gravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (event.sensor == gravitySensor) {
                // Only a z reading below this fixed threshold counts as face down; every other
                // reading, tilted ones included, counts as up.
                boolean isDown = event.values[2] < -9.316318f;
                if (isDown) {
                    // A shush needs the transition from FaceUp to down. While the device stays
                    // face down, mCurrentFacing is already FaceDown, so later readings do not
                    // repeat the shush.
                    if (mCurrentFacing == ESensorDevice.FaceUp) {
                        Log.d(TAG, "Shush gesture.");
                        CallInfo callInfo = callsApiImpl.getIncomingCall();
                        if (callInfo != null) {
                            // The id is recorded even when FlipToSilence is off, so any later
                            // repost of this call still goes through the shushed branch of
                            // getNotificationType.
                            mShushedCallId = callInfo.getCallId();
                            Log.d(TAG, "onSensorChanged: turn off the sound and vibration");

                            // On API 24 and below the alert is carried by the posted notification
                            // itself, so the ringing and silent-without-heads-up entries are
                            // removed before the silent repost below.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N && mSettings.getBool(FlipToSilence)) {
                                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()), IncomingCall, mNotificationManager);
                                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()), IncomingCallWithoutHeadsUp, mNotificationManager);
                                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()), IncomingCallSilentWithoutHeadsUp, mNotificationManager);
                            }

                            if (mSettings.getBool(FlipToSilence)) {
                                final Handler handler = new Handler(Looper.getMainLooper());
                                // After one second the listener re-reads the incoming call and
                                // reposts only if it is still the same call id. A call answered or
                                // ended within that second therefore does not get its notification
                                // back. The repost uses the captured callInfo.
                                handler.postDelayed(() -> {
                                    CallInfo current = callsApiImpl.getIncomingCall();
                                    if (current != null && current.getCallId() == callInfo.getCallId())
                                        updateIncomingPhoneNotification(callInfo);
                                }, 1000);
                            } else {
                                Log.d(TAG, "onSensorChanged: Flip to silence is turned off, don't silence ringing");
                            }

                        }
                    }

                    if (mCurrentFacing != ESensorDevice.FaceDown) {
                        Log.i(TAG, "DOWN");
                        mCurrentFacing = ESensorDevice.FaceDown;
                    }
                } else {
                    if (mCurrentFacing != ESensorDevice.FaceUp) {
                        Log.i(TAG, "UP");
                        mCurrentFacing = ESensorDevice.FaceUp;
                    }
                }
            }
        }
    };

    /**
     * Silences the ringing call when the screen goes off, by recording its id and reposting it
     * through the silent-without-heads-up branch.
     */
    private final BroadcastReceiver mScreenOff = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // The receiver is registered in the constructor, possibly before the calls API stream
            // has emitted, so a null callsApiImpl is treated as no call.
            CallInfo callInfo = callsApiImpl != null ? callsApiImpl.getIncomingCall() : null;
            // The filter also delivers ACTION_SCREEN_ON and ACTION_USER_PRESENT, but only
            // screen-off with a ringing call does anything.
            if (callInfo != null && Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Log.d(TAG, "onReceive: ACTION_SCREEN_OFF");
                mSilencedCallId = callInfo.getCallId();
                Log.d(TAG, "Incoming call id: " + mSilencedCallId);

                // On API 24 and below the two ringing variants, which carry sound and vibration,
                // are cancelled before the silent repost.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                    NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()), IncomingCall, mNotificationManager);
                    NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()), IncomingCallWithoutHeadsUp, mNotificationManager);
                }

                updateIncomingPhoneNotification(callInfo);
            }
        }
    };

    /**
     * The order matters. The calls API subscription comes first, so callsApiImpl is set as soon as
     * the stream emits. The ringtone setting is corrected before it is used as a channel sound.
     * The quick-response subscription is last, and it dereferences callsApiImpl.
     */
    NotificationIncomingCall(Context appContext, IAccounts accounts, NotificationManagerCompat notificationManager, NotificationChannelGroups groups, OwnPresenceManager ownPresenceManager, PhoneController phoneController, JavaFunction1<String, FindContactResult> findContactByNumber, Branding branding, SystemServices systemServices) {
        mAppContext = appContext;
        mAccounts = accounts;
        mNotificationManager = notificationManager;
        mOwnPresenceManager = ownPresenceManager;
        mPhoneC = phoneController;
        mFindContactByNumber = findContactByNumber;
        mBranding = branding;
        mSystemServices = systemServices;
        mSettings = Settings.get(appContext);

        // Each emission stores the new calls API and adds this object as its listener. Errors are
        // only logged, which leaves callsApiImpl as it was.
        callsApiDisposable = CallsApiExistenceNotifier.INSTANCE.getFlowable().subscribe(api -> {
            callsApiImpl = api;
            callsApiImpl.addListener(this);
            Log.d(TAG, "added calls api listener");

        }, e -> Log.fail(TAG, e));

        mSensorManager = (SensorManager) mAppContext.getSystemService(Context.SENSOR_SERVICE);
        listenForScreenTurningOff();
        checkAndCorrectRingtoneSetting();
        // Channels exist only on API 26 and later; below that the builders carry sound and
        // vibration per notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // clean up old channels version
            mNotificationManager.deleteNotificationChannel("incoming_calls_channel_id");
            mNotificationManager.deleteNotificationChannel("incoming_calls_channel_id_updated");
            // normal incoming call channel
            CharSequence name = mAppContext.getString(R.string.tNotificationChannelIncomingCallsTitle);
            // The ringing channel's id is the integer setting as text. Once created, a channel's
            // sound cannot be changed by the app, so deleteOldAndCreateNewChannel moves to a new
            // id instead. For example, a setting of 5 gives channel "5", and after a ringtone
            // change it becomes "6".
            String channelID = Integer.toString(mSettings.getInt(IncomingCallChannelId));
            Log.d(TAG, "NotificationIncomingCall: creating new channel with id: " + channelID);
            // High importance lets this channel show as a heads-up; the without-heads-up channel
            // below uses default importance instead.
            NotificationChannel channel = new NotificationChannel(channelID, name, NotificationManager.IMPORTANCE_HIGH);

            channel.enableVibration(true);
            // The first value is the initial delay, then on and off times alternate: 0 ms, then
            // eight 1000 ms pulses separated by 1000 ms pauses, about 16 seconds in all.
            long[] pattern = new long[]{
                    0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000};
            channel.setVibrationPattern(pattern);
            channel.enableLights(true);

            // Both ringing channels play their sound with ringtone usage, not plain notification
            // usage.
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();

            Uri uri;
            // Chromebooks always use the app's own ringtone URI, and other devices use the
            // Ringtone setting. The same uri is reused for the without-heads-up channel.
            if (Utils.System.isChromebook(mAppContext)) {
                uri = Uri.parse(Utils.getAppRingtoneUriStr(mAppContext));
                channel.setSound(uri, attributes);
            } else {
                uri = Uri.parse(mSettings.getStr(Ringtone));
                channel.setSound(uri, attributes);
                Log.d(TAG, "NotificationIncomingCall: ringtone settings: " + mSettings.getStr(Ringtone));
            }
            channel.setGroup(groups.getIncomingCalls().getGroupId());
            Log.d(TAG, "NotificationIncomingCall: create channel : " + channel.getId() + " ,ringtone settings: " + mSettings.getStr(Ringtone));
            mNotificationManager.createNotificationChannel(channel);

            // delete old versions
            mNotificationManager.deleteNotificationChannel("incoming_calls_without_headsup_channel_id");
            mNotificationManager.deleteNotificationChannel("incoming_calls_without_headsup_channel_id_updated");
            // normal WithOut HeadsUp channel
            CharSequence nameWithoutHeadsUp = mAppContext.getString(R.string.tNotificationChannelIncomingCallsWithoutHeadsUpTitle);
            // Unlike the ringing channel, this id is stored as a string. After a recreation it has
            // the form "withoutHeadsUpId" followed by a number.
            String channelWithoutHeadsUpId = mSettings.getStr(WithoutHeadsUpChannelId);
            Log.d(TAG, "NotificationIncomingCall: creating new channel without headsUp with id: " + channelWithoutHeadsUpId);

            // Default importance still plays the sound and vibration but does not peek as a
            // heads-up.
            NotificationChannel channelWithoutHeadsUp = new NotificationChannel(channelWithoutHeadsUpId, nameWithoutHeadsUp, NotificationManager.IMPORTANCE_DEFAULT);
            channelWithoutHeadsUp.enableVibration(true);

            channelWithoutHeadsUp.enableLights(true);
            channelWithoutHeadsUp.setShowBadge(false);
            long[] patternWithoutHeadsUP = new long[]{
                    0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000};
            channelWithoutHeadsUp.setVibrationPattern(patternWithoutHeadsUP);
            AudioAttributes attributesWithoutHeadsUp = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
            channelWithoutHeadsUp.setSound(uri, attributesWithoutHeadsUp);
            channelWithoutHeadsUp.setGroup(groups.getIncomingCalls().getGroupId());
            mNotificationManager.createNotificationChannel(channelWithoutHeadsUp);

            // Keeps the channels' sounds in step with the Ringtone setting. Because channel sounds
            // are fixed once created, a mismatch is handled by deleting and recreating the channel
            // under a new id.
            mSettingsRingtoneObserver = new ISettingsObserver() {
                @Override public void onSettingsChanged(Set<ESetting> changed) {
                    if (changed.contains(Ringtone)
                            || changed.contains(NotificationsUseHeadsUp)) {
                        Log.d(TAG, "onSettingsChanged: ringtone : " + mSettings.getStr(Ringtone) + " NotificationsUseHeadsUp: " + mSettings.getBool(NotificationsUseHeadsUp));

                        // update notification sound for normal channel
                        String channelID = Integer.toString(mSettings.getInt(IncomingCallChannelId));

                        // When the ringing channel is missing, the method returns here, which also
                        // skips the without-heads-up check below.
                        NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(channelID);
                        Log.d(TAG, "Current incoming notificationChannel id: " + channelID);
                        if (notificationChannel == null) {
                            Log.d(TAG, "Current incoming NotificationChannel is null, id: " + channelID);
                            return;
                        }

                        // The sound URI's text is compared with the setting. A null sound also
                        // counts as a mismatch, so a channel without sound is recreated too.
                        if (notificationChannel.getSound() == null || !notificationChannel.getSound().toString().equals(mSettings.getStr(Ringtone))) {
                            Log.d(TAG, "NotificationIncomingCall: deleteOldAndCreateNewChannel for incoming channel");
                            deleteOldAndCreateNewChannel(channelID, false);
                        }

                        // The without-heads-up channel is checked only while heads-up is off. A
                        // ringtone change made with heads-up on is applied to it once heads-up is
                        // switched off, since that change also fires this observer.
                        if (!mSettings.getBool(NotificationsUseHeadsUp)) {
                            Log.d(TAG, "onSettingsChanged: NotificationsUseHeadsUp : " + mSettings.getStr(NotificationsUseHeadsUp));
                            // update channel WithOut HeadsUp channel sound
                            channelID = mSettings.getStr(WithoutHeadsUpChannelId);
                            notificationChannel = mNotificationManager.getNotificationChannel(channelID);
                            Log.d(TAG, "without headsUp notificationChannel id: " + channelID);

                            if (notificationChannel == null) {
                                Log.d(TAG, "without headsUp notificationChannel is null, id: " + channelID);
                                return;
                            }
                            // Equal sound and setting mean nothing to do; otherwise the channel is
                            // rebuilt with the without-heads-up id scheme.
                            if (notificationChannel.getSound() != null && notificationChannel.getSound().toString().equals(mSettings.getStr(Ringtone))) {
                                Log.d(TAG, "WithOut HeadsUp Channel sound and ringtone setting are same, no need to update channel");
                                return;
                            } else {
                                Log.d(TAG, "without headsUp NotificationChannel: " + notificationChannel);
                                deleteOldAndCreateNewChannel(channelID, true);
                            }
                        }

                    }
                }
            };

            // Only changes to these two settings are delivered. The observer object is also kept
            // in a field, so it stays referenced for as long as this instance is.
            mSettings.attachWeakObserver(mSettingsRingtoneObserver, EnumSet.of(Ringtone, NotificationsUseHeadsUp));

            // silent incoming call channel
            CharSequence nameSilent = mAppContext.getString(R.string.tNotificationChannelSilentIncomingCallsTitle);
            // The silent channels have fixed ids and are never recreated, because they have no
            // sound to fall out of step with the setting.
            NotificationChannel channelSilent = new NotificationChannel("incoming_calls_silent_channel_id", nameSilent, NotificationManager.IMPORTANCE_HIGH);
            channelSilent.enableVibration(false);
            channelSilent.enableLights(false);
            // A null sound with the channel's own audio attributes makes the channel silent.
            channelSilent.setSound(null, channelSilent.getAudioAttributes());
            channelSilent.setGroup(groups.getIncomingCalls().getGroupId());
            mNotificationManager.createNotificationChannel(channelSilent);

            // silent incoming call without headsUp channel
            CharSequence nameSilentWithoutHeadsUp = mAppContext.getString(R.string.tNotificationChannelSilenceIncomingCallsWithoutHeadsUpTitle);
            NotificationChannel channelSilentWithoutHeadsUp = new NotificationChannel("incoming_calls_silent_without_headsup_channel_id", nameSilentWithoutHeadsUp, NotificationManager.IMPORTANCE_DEFAULT);
            channelSilentWithoutHeadsUp.enableVibration(false);
            channelSilentWithoutHeadsUp.enableLights(false);
            channelSilentWithoutHeadsUp.setShowBadge(false);
            // These attributes come from the without-heads-up channel; with a null sound they only
            // describe the stream.
            channelSilentWithoutHeadsUp.setSound(null, attributesWithoutHeadsUp);
            channelSilentWithoutHeadsUp.setGroup(groups.getIncomingCalls().getGroupId());
            mNotificationManager.createNotificationChannel(channelSilentWithoutHeadsUp);
        }

        // Keeps the latest call-UI flag, which onNewCall reads when deciding whether to overwrite
        // the caller's display name.
        mCallUIActive = CallUiActive.INSTANCE.getObservable().subscribe(isActive -> {
            mIsCallUIActive = isActive;
        }, e -> Log.fail(TAG, e));

        // When a quick response is chosen, the ringing call is marked and reposted silently
        // without heads-up.
        mQuickRensponseActive = QuickRensponseActive.INSTANCE.getObservable().subscribe(o -> {
            Log.d(TAG, "Quick response chosen.");
            CallInfo callInfo = callsApiImpl.getIncomingCall();
            if (callInfo == null) {
                Log.w(TAG, "No call.");
                return;
            }
            // Recorded before the repost so getNotificationType sees this id and picks
            // IncomingCallSilentWithoutHeadsUp.
            mQuickResponseChosenForCallId = callInfo.getCallId();
            Log.d(TAG, "Call id: " + mQuickResponseChosenForCallId);
            updateIncomingPhoneNotification(callInfo);
            // With CallReminderEnabled, the user is reminded later to call the caller back.
            if (mSettings.getBool(ESetting.CallReminderEnabled))
                remindToCallBack(callInfo);
        }, e -> Log.fail(TAG, e));
    }

    /**
     * CallReminderDelay minutes later a notification reminds the user to call the caller back; its action calls back
     * through the main activity.
     */
    private void remindToCallBack(CallInfo callInfo) {
        // A null account yields an empty identifier extra rather than no extra.
        Account account = callInfo.getAccount();
        // The callback intent targets the main activity with a sip: URI built from the remote
        // user, so the activity can start the call on the same account.
        Intent callIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass())
                .setAction("FAST_SHORTCUT_ACTION_CALL")
                .setData(Uri.parse("sip:" + callInfo.getRemoteUser()))
                .putExtra("EXTRA_CALL_ACCOUNT_IDENTIFIER", account != null ? account.getIdentifier() : "");
        // The type's ordinal serves as both the notification id and the pending-intent request
        // code. A later reminder therefore replaces an earlier one, and FLAG_UPDATE_CURRENT
        // overwrites its extras.
        int id = ENotificationType.CallReminder.ordinal();
        // The notification is built immediately, so its text reflects the call's display name and
        // number as they were when the quick response was chosen.
        Notification notification = new NotificationCompat.Builder(mAppContext, "call_history_channel_id_updated")
                .setSmallIcon(R.drawable.ic_stat_notify_call_missed)
                .setContentTitle(mAppContext.getString(R.string.tCallReminder))
                .setContentText(getContentText(callInfo))
                .setAutoCancel(true)
                .addAction(R.drawable.btn_call__comm_log_details, mAppContext.getString(R.string.callLog),
                        PendingIntent.getActivity(mAppContext, id, callIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        // The delay setting is in minutes; 5, for example, becomes 300000 ms. The post runs on the
        // main looper even if the call has ended by then.
        new Handler(Looper.getMainLooper()).postDelayed(() -> NotificationHelper.postNotification(id, notification, mNotificationManager),
                TimeUnit.MINUTES.toMillis(mSettings.getInt(ESetting.CallReminderDelay)));
    }

    /**
     * Replaces a channel whose sound no longer matches the Ringtone setting. It copies importance,
     * vibration, lights, DND bypass, badge and group from the old channel, and stores the new id
     * in settings so getChannelId picks it up.
     */
    private void deleteOldAndCreateNewChannel(String oldChannelID, boolean createWithoutHeadsUp) {
        // The old channel is read before deletion so its properties can be copied; a missing
        // channel leaves everything unchanged.
        NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(oldChannelID);
        Log.d(TAG, "Recreate notificationChannel id: " + oldChannelID);
        if (notificationChannel == null) {
            Log.d(TAG, "Recreate notificationChannel is null, id: " + oldChannelID);
            return;
        }

        mNotificationManager.deleteNotificationChannel(oldChannelID);
        String name = notificationChannel.getName().toString();
        String newChannelID;
        // Both branches derive the number from IncomingCallChannelId, but only the ringing branch
        // stores it back. With a setting of 7, a ringing recreation gives "8" and stores 8. A
        // without-heads-up recreation gives "withoutHeadsUpId8" and leaves the setting at 7.
        int id = mSettings.getInt(IncomingCallChannelId) + 1;

        if (!createWithoutHeadsUp) {
            mSettings.set(IncomingCallChannelId, id);
            newChannelID = Integer.toString(id);
        } else {
            newChannelID = "withoutHeadsUpId" + id;
            mSettings.set(WithoutHeadsUpChannelId, newChannelID);
        }

        Log.d(TAG, "deleteOldAndCreateNewChannel: newChannelID: " + newChannelID);
        NotificationChannel newChannel = new NotificationChannel(newChannelID, name, notificationChannel.getImportance());
        newChannel.setVibrationPattern(notificationChannel.getVibrationPattern());
        newChannel.enableVibration(notificationChannel.shouldVibrate());
        newChannel.enableLights(notificationChannel.shouldShowLights());
        // An empty Ringtone setting gives a channel with no sound instead of parsing an empty URI.
        Uri newRingtoneUri = mSettings.getStr(ESetting.Ringtone).isEmpty() ? null : Uri.parse(mSettings.getStr(ESetting.Ringtone));
        Log.d(TAG, "onSettingsChanged: customRingtoneUri: " + newRingtoneUri);

        // The audio attributes come from the old channel, so the ringtone usage set in the
        // constructor carries over.
        newChannel.setSound(newRingtoneUri, notificationChannel.getAudioAttributes());
        newChannel.setBypassDnd(notificationChannel.canBypassDnd());
        newChannel.setShowBadge(notificationChannel.canShowBadge());
        newChannel.setGroup(notificationChannel.getGroup());

        Log.d(TAG, "new Channel: " + newChannel);
        mNotificationManager.createNotificationChannel(newChannel);
        Log.d(TAG, "onSettingsChanged: old incoming channel deleted and new is created with id: " + newChannel.getId());
    }

    /**
     * Runs before the channels are built, so a stored value ending in "chromebook_ringtone" is
     * replaced by the default before the constructor's non-Chromebook branch uses it as a channel sound.
     */
    private void checkAndCorrectRingtoneSetting() {
        Log.d(TAG, "checkAndCorrectRingtoneSetting: current Ringtone settings: " + mSettings.getStr(ESetting.Ringtone));
        // Only a stored value that ends with this suffix is replaced. The settings observer is
        // attached later in the constructor, so this write does not trigger a channel rebuild.
        if (mSettings.getStr(ESetting.Ringtone).endsWith("chromebook_ringtone")) {
            Log.d(TAG, "checkAndCorrectRingtoneSetting: set correct ringtone: " + SettingDefaults.get(mAppContext).getStr(ESetting.Ringtone));
            mSettings.set(ESetting.Ringtone, SettingDefaults.get(mAppContext).getStr(ESetting.Ringtone));
        }
    }

    /**
     * Undoes what the constructor set up: the calls API listener, the screen-off receiver and the
     * three subscriptions.
     */
    void destroy() {
        callsApiImpl.removeListener(this);
        mAppContext.unregisterReceiver(mScreenOff);
        if (mQuickRensponseActive != null) {
            mQuickRensponseActive.dispose();
        }
        if (mCallUIActive != null) {
            mCallUIActive.dispose();
        }
        if (callsApiDisposable != null) {
            callsApiDisposable.dispose();
        }
    }

    void handleAction(Intent intent) {
        // An intent with no action is ignored.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        switch (action) {
            // The notification is cleared before answering, and the gravity listener is stopped so
            // a flip during the call does nothing.
            case "NOTIFICATION_ANSWER_CALL":
                // The id here is used only to cancel notifications; answer() below takes no id and
                // acts on the calls API's own current call.
                int callInfoId = intent.getIntExtra(NOTIFICATION_ANSWER_CALL_ID_EXTRA, 0);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfoId), IncomingCall, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfoId), IncomingCallSilent, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfoId), IncomingCallWithoutHeadsUp, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfoId), IncomingCallSilentWithoutHeadsUp, mNotificationManager);
                if (mSensorManager != null) {
                    mSensorManager.unregisterListener(mSensorListener);
                }
                callsApiImpl.answer();
                //bring activity to foreground
                Intent callActivityIntent = new Intent(mAppContext,
                        ModuleClassFinder.instance.getCallActivityClass());
                // Starting an activity from the application context needs a new task. Clear-top
                // reuses an existing call activity instead of stacking a second one.
                callActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                callActivityIntent.setAction(Intent.ACTION_VIEW);
                callActivityIntent.putExtra("AVOID_WIZARD", true);
                // A failure to open the call screen is only logged, and the call stays answered.
                try {
                    Log.d(TAG, "Starting activity: " + callActivityIntent);
                    mAppContext.startActivity(callActivityIntent);
                } catch (Exception e) {
                    Log.fail(TAG, "", e);
                }
                break;
            case "NOTIFICATION_DECLINE_CALL":
                // Unlike the answer path, the declined id is passed on to the phone controller, so
                // it picks which call is declined; a missing extra gives 0.
                int declinedCallId = intent.getIntExtra(NOTIFICATION_DECLINE_CALL_ID_EXTRA, 0);

                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(declinedCallId), IncomingCall, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(declinedCallId), IncomingCallSilent, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(declinedCallId), IncomingCallWithoutHeadsUp, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(declinedCallId), IncomingCallSilentWithoutHeadsUp, mNotificationManager);
                if (mSensorManager != null) {
                    mSensorManager.unregisterListener(mSensorListener);
                }
                mPhoneC.incomingVoipCallDeclined(declinedCallId);
                break;
        }
    }

    /**
     * Chooses the ringtone for the pre-O ringing notification. A local contact's own ringtone
     * wins, then the Ringtone setting; a path under external storage needs read permission.
     */
    private String prepareRingtoneUri() {
        CallInfo ci = callsApiImpl.getIncomingCall();
        String ringtone = "";
        // Contact lookup happens only when caller-id matching is on; otherwise ringtone stays
        // empty and the setting is used.
        if (ci != null && mSettings.getBool(ESetting.CallerIdContactsMatching)) {
            // The lookup runs on the io scheduler with a 100 ms timeout that yields an empty
            // Optional, and blockingFirst holds the calling thread until then. PerfLog measures
            // the whole block against a 150 ms budget.
            FindContactResult contact = PerfLog.INSTANCE.logWithBudget("NotificationIncomingCall#incoming_call_ringtone", Duration.ofMillis(150), () -> {
                return Observable.just(0).observeOn(Schedulers.io())
                        .map((integer) -> Optional.fromNullable(mFindContactByNumber.apply(ci.getSearchData())))
                        .timeout(100, TimeUnit.MILLISECONDS, Schedulers.io(),
                                Observable.<Optional<FindContactResult>>fromCallable(() -> {
                                    Log.w(TAG, "Hit 100ms limit.");
                                    return Optional.missing();
                                }))
                        .blockingFirst()
                        .asNullable();
            });
            // Only a LocalContact carries a per-contact ringtone; other result kinds fall back to
            // the setting.
            if (contact != null && contact instanceof FindContactResult.LocalContact) {
                ringtone = ((FindContactResult.LocalContact) contact).getContact().getRingToneUri();
            }
        }

        String ringtoneUri;
        // A contact ringtone that is null or empty also falls back to the Ringtone setting.
        if (TextUtils.isEmpty(ringtone)) {
            Log.d(TAG, "playRingtone: using default ringtone, no ringtone found for user = " + ((ci != null) ? ci.getRemoteUser() : "incomingCall is null"));
            ringtoneUri = mSettings.getStr(ESetting.Ringtone);
        } else {
            ringtoneUri = ringtone;
        }

        // Any URI containing "/external/" needs READ_EXTERNAL_STORAGE. Without it, the
        // tSilentRingtone string is returned in place of the chosen URI.
        if (ringtoneUri.contains("/external/")) {
            if (!PermissionHandler.checkPermission(mAppContext,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ringtoneUri = mAppContext.getString(R.string.tSilentRingtone);
            }
        }
        return ringtoneUri;
    }

    private String getContentText(CallInfo callInfo) {
        String contentText;
        // Only an exact "Anonymous" display name is replaced by the localized text.
        if ((callInfo.getRemoteDisplayName() != null) &&
                (callInfo.getRemoteDisplayName().equals("Anonymous"))) {
            contentText = mAppContext.getString(R.string.tAnonymous);
        } else {
            contentText = callInfo.getRemoteDisplayName();
        }
        // With ShowNumberInNotification on, the number is added unless the name already contains
        // its domain-free form. If removeDomain gives "100" and the name is "Alice", the text
        // becomes the uri, a space, then "Alice". A name of "100" stays as it is.
        if (mSettings.getBool(ShowNumberInNotification)) {
            String uri = SipAddressUtils.unSipify(callInfo.getRemoteUri());
            String nodomain = SipAddressUtils.removeDomain(uri);
            // Without ShowUriDomain the domain-free form is shown; the containment check above
            // always uses that form.
            if (!mSettings.getBool(ShowUriDomain))
                uri = nodomain;
            // A null display name shows the number alone.
            if (contentText == null)
                contentText = uri;
            else if (!contentText.contains(nodomain))
                contentText = uri + " " + contentText;
        }
        Log.d(TAG, "updateIncomingPhoneNotification: contentText: " + contentText);
        return contentText;
    }

    private String getContentTitle(CallInfo callInfo) {
        String contentTitle;
        // The title says video only when the call is a video call and video is enabled; otherwise
        // it says audio.
        if (callInfo.isIncomingVideoCall() && mSettings.getBool(ESetting.VideoEnabled)) {
            contentTitle = mAppContext.getString(R.string.tIncomingVideoCall);
        } else {
            contentTitle = mAppContext.getString(R.string.tIncomingAudioCall);
        }
        // With NotificationsShowAccount on, the account's name is appended in parentheses; a call
        // without an account keeps the plain title.
        if (mSettings.getBool(NotificationsShowAccount)) {
            Account account = callInfo.getAccount();
            if (account != null) {
                contentTitle += " (" + account.getStr(EAccountSetting.AccountName) + ")";
            }
        }
        return contentTitle;
    }

    /**
     * The checks run in priority order: quick response, then screen-off, then shush, then the
     * heads-up setting. If a call is both quick-responded and shushed, the first check wins and
     * the result is silent without heads-up.
     */
    private ENotificationType getNotificationType(CallInfo callInfo, boolean isCallActivityInForeground) {
        ENotificationType notificationType;
        if (callInfo.getCallId() == mQuickResponseChosenForCallId) {
            notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp;
        } else if (callInfo.getCallId() == mSilencedCallId) {
            notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp;
        } else if (callInfo.getCallId() == mShushedCallId) {
            // A shushed call keeps its heads-up only when heads-up is enabled and the call screen
            // is not in front; updateIncomingPhoneNotification passes true only in the shushed
            // case.
            if (mSettings.getBool(ESetting.NotificationsUseHeadsUp) && !isCallActivityInForeground)
                notificationType = ENotificationType.IncomingCallSilent;
            else
                notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp;
        } else if (mSettings.getBool(ESetting.NotificationsUseHeadsUp) || mustUseHeadsUp()) {
            notificationType = ENotificationType.IncomingCall;
        } else {
            notificationType = ENotificationType.IncomingCallWithoutHeadsUp;
        }

        Log.d(TAG, "Selected notification type: " + notificationType);

        // While another call is active, each ringing type is swapped for its silent counterpart of
        // the same heads-up kind. For example, IncomingCall becomes IncomingCallSilent, while
        // types that are already silent are left alone.
        if (callsApiImpl.getActiveCall() != null) {
            Log.d(TAG, "updateIncomingPhoneNotification: if there is an active call, do not sound and vibrate");
            if (notificationType == ENotificationType.IncomingCall) {
                notificationType = ENotificationType.IncomingCallSilent;
            }
            if (notificationType == ENotificationType.IncomingCallWithoutHeadsUp) {
                notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp;
            }
            Log.d(TAG, "updateIncomingPhoneNotification: notificationType = " + notificationType);
        }

        return notificationType;
    }

    /**
     * Maps a type to the channel created for it. The two ringing ids are read from settings every
     * time, so they follow any recreation by deleteOldAndCreateNewChannel.
     */
    private String getChannelId(ENotificationType notificationType) {
        String channelId;
        switch (notificationType) {
            case IncomingCall:
                channelId = Integer.toString(mSettings.getInt(IncomingCallChannelId));
                break;
            case IncomingCallSilent:
                channelId = "incoming_calls_silent_channel_id";
                break;
            case IncomingCallWithoutHeadsUp:
                channelId = mSettings.getStr(WithoutHeadsUpChannelId);
                break;
            case IncomingCallSilentWithoutHeadsUp:
                channelId = "incoming_calls_silent_without_headsup_channel_id";
                break;
            default:
                // Any other type is logged as a bug and posted on the ringing channel.
                Log.bug(TAG, "Unexpected type: " + notificationType);
                channelId = Integer.toString(mSettings.getInt(IncomingCallChannelId));
                break;
        }
        return channelId;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Notification getNotificationForAndroidOandAbove(CallInfo callInfo, ENotificationType notificationType, int notificationCode) {
        // On O and later the channel supplies sound and vibration, so this builder sets neither.
        Notification.Builder builder = new Notification.Builder(mAppContext, getChannelId(notificationType));
        builder.setShowWhen(false);

        // This marks the notification ongoing only when the WearOS setting is off, but
        // updateIncomingPhoneNotification adds FLAG_ONGOING_EVENT to every notification anyway.
        if (!BriaGraph.INSTANCE.getSettings().getBool(NotificationsWearOS))
            builder.setOngoing(true);

        builder.setSmallIcon(R.drawable.ic_stat_notify_incall);

        Intent showCallScreenIntent = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
        builder.setColor(mBranding.getColorBrandTint().getValue());
        builder.setColorized(true);
        showCallScreenIntent.setAction("com.lanvino.voip.action.ACTIVE_CALL");
        // The notification id is the request code, so each call gets its own pending intent, and
        // FLAG_CANCEL_CURRENT replaces the one from any earlier post for that call.
        builder.setContentIntent(PendingIntent.getActivity(mAppContext, notificationCode, showCallScreenIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setCategory(Notification.CATEGORY_CALL);
        // Only the heads-up types get a full-screen intent and action buttons; the
        // without-heads-up types show just the content intent.
        if (notificationType == IncomingCall || notificationType == IncomingCallSilent) {
            boolean isInteractive = mSystemServices.getPowerManager().isInteractive();
            Log.d(TAG, "updateIncomingPhoneNotification: isInteractive " + isInteractive);
            // With the screen on, the full-screen intent carries an empty Intent. With it off, it
            // launches the call activity.
            Intent fullScreenIntent = isInteractive ? new Intent() : new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
            builder.setFullScreenIntent(PendingIntent.getActivity(mAppContext, notificationCode, fullScreenIntent, PendingIntent.FLAG_IMMUTABLE), true);
            if (shouldAddAnswerAndDeclineButtons()) {
                // API 31 and later use the call style, whose buttons open the call activity; older
                // versions send service intents that handleAction interprets.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    addActionButtonsForAndroidS(callInfo, notificationCode, builder);
                } else {
                    addActionButtons(callInfo, notificationCode, builder);
                }
            }
        }
        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.S)
    private void addActionButtonsForAndroidS(CallInfo callInfo, int notificationCode, Notification.Builder builder) {
        // Call style notification; answer and decline go straight to the call activity.

        // Decline call IntentAction.
        Intent declineActivityIntent = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
        declineActivityIntent.setAction("CALL_ACTIVITY_DECLINE");
        declineActivityIntent.putExtra("NOTIFICATION_INCOMING_CALL_ID_EXTRA", callInfo.getCallId());
        declineActivityIntent.putExtra("AVOID_WIZARD", true);
        // Decline and answer share one request code but differ in action, so they stay two
        // distinct pending intents.
        PendingIntent declineIntent = PendingIntent.getActivity(mAppContext, notificationCode, declineActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Answer call IntentAction.
        Intent answerActivityIntent = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
        answerActivityIntent.setAction("CALL_ACTIVITY_ANSWER");
        answerActivityIntent.putExtra("NOTIFICATION_INCOMING_CALL_ID_EXTRA", callInfo.getCallId());
        answerActivityIntent.putExtra("AVOID_WIZARD", true);
        PendingIntent answerIntent = PendingIntent.getActivity(mAppContext, notificationCode, answerActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The caller text becomes the Person name, which the call style shows, and the content
        // text gets the call-kind title instead.
        Person person = new Person.Builder().setName(getContentText(callInfo)).setImportant(true).build();
        builder.addPerson(person);
        builder.setContentText(getContentTitle(callInfo));
        builder.setStyle(Notification.CallStyle.forIncomingCall(person, declineIntent, answerIntent));
    }

    /**
     * Adds decline then answer actions whose service intents carry the action strings and id
     * extras that handleAction reads.
     */
    private void addActionButtons(CallInfo callInfo, int notificationCode, Notification.Builder builder) {
        PendingIntent pendingServiceIntent;
        Intent declineServiceIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
        declineServiceIntent.setAction("NOTIFICATION_DECLINE_CALL");
        declineServiceIntent.putExtra(NOTIFICATION_DECLINE_CALL_ID_EXTRA, callInfo.getCallId());
        pendingServiceIntent = PendingIntent.getService(mAppContext, notificationCode, declineServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Action declineAction = new Notification.Action.Builder(
                Icon.createWithResource(mAppContext, R.drawable.ic_notification_dissmis),
                mAppContext.getString(R.string.tDecline), pendingServiceIntent).build();
        builder.addAction(declineAction);

        Intent answerServiceIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
        answerServiceIntent.setAction("NOTIFICATION_ANSWER_CALL");
        answerServiceIntent.putExtra(NOTIFICATION_ANSWER_CALL_ID_EXTRA, callInfo.getCallId());
        pendingServiceIntent = PendingIntent.getService(mAppContext, notificationCode, answerServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Action answerAction = new Notification.Action.Builder(
                Icon.createWithResource(mAppContext, R.drawable.ic_notification_answer),
                mAppContext.getString(R.string.tAnswer), pendingServiceIntent).build();
        builder.addAction(answerAction);

        // Person objects are attached only on API 28 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Person person = new Person.Builder().setName(getContentText(callInfo)).setImportant(true).build();
            builder.addPerson(person);
        }

        builder.setContentText(getContentText(callInfo));
        builder.setContentTitle(getContentTitle(callInfo));
    }

    /**
     * Below O the notification itself carries sound and vibration; the channel id given to
     * NotificationCompat is ignored on those versions.
     */
    private Notification getNotificationBelowAndroidO(CallInfo callInfo, ENotificationType notificationType, int notificationCode) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext, getChannelId(notificationType));
        builder.setShowWhen(false);
        if (!BriaGraph.INSTANCE.getSettings().getBool(NotificationsWearOS))
            builder.setOngoing(true);
        builder.setContentTitle(getContentTitle(callInfo));
        builder.setContentText(getContentText(callInfo));
        builder.setSmallIcon(R.drawable.ic_stat_notify_incall);

        //add sound and vibrate setting before use channels for android O and above
        if (notificationType == IncomingCall || notificationType == IncomingCallWithoutHeadsUp) {
            // Sound and vibration are added only for the two ringing types, and not while the own
            // presence is DoNotDisturb.
            if (mOwnPresenceManager.getPresence().getStatus() != EPresenceStatus.DoNotDisturb
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                boolean alertSound = mSettings.getBool(PlayRingtone);
                boolean alertVibrate = mSettings.getBool(Vibrate);
                // On API 23 and below, vibration also needs the system's vibrate_when_ringing flag
                // equal to 1; a missing value counts as 0.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    alertVibrate = alertVibrate && android.provider.Settings.System.getInt(
                            mAppContext.getContentResolver(), "vibrate_when_ringing", 0) == 1;
                }
                // With more than one call, for example a second call ringing during a call, the
                // new notification is silent and does not vibrate.
                if (mPhoneC.getCallCount() > 1) {
                    alertSound = false;
                    alertVibrate = false;
                }

                if (alertSound) {
                    String ringtoneUri = null;

                    if (Utils.System.isChromebook(mAppContext)) {
                        ringtoneUri = Utils.getAppRingtoneUriStr(mAppContext);
                    } else {
                        ringtoneUri = prepareRingtoneUri();
                    }

                    // An empty URI leaves the notification without sound, even though alertSound
                    // is true.
                    if (!TextUtils.isEmpty(ringtoneUri)) {
                        builder.setSound(Uri.parse(ringtoneUri), AudioManager.STREAM_NOTIFICATION);
                        Log.i(TAG, "playRingtone: ringtone uri = " + ringtoneUri);
                    }
                }
                if (alertVibrate) {
                    // A single 1000 ms pulse after no delay, followed by a 1000 ms pause.
                    builder.setVibrate(new long[]{0, 1000, 1000});
                }

                Log.d(TAG, "alertSound: " + alertSound + ", alertVibrate: " + alertVibrate);
            }
        }

        PendingIntent pendingServiceIntent;
        Intent showCallScreenIntent = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
        builder.setColor(mBranding.getColorBrandTint().getValue());
        builder.setColorized(true);
        showCallScreenIntent.setAction("com.lanvino.voip.action.ACTIVE_CALL");
        pendingServiceIntent = PendingIntent.getActivity(mAppContext, notificationCode,
                showCallScreenIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingServiceIntent);
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        // As on O and later, only the heads-up types get a full-screen intent and buttons.
        if (notificationType == IncomingCall || notificationType == IncomingCallSilent) {
            boolean isInteractive = mSystemServices.getPowerManager().isInteractive();
            Log.d(TAG, "updateIncomingPhoneNotification: isInteractive " + isInteractive);
            // if screen is on, let devices decide whether to show heads-up notification or not
            // if screen is off, we should launch call screen
            final Intent fullScreenIntent = isInteractive ? new Intent()
                    : new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
            builder.setFullScreenIntent(PendingIntent.getActivity(mAppContext, notificationCode, fullScreenIntent, PendingIntent.FLAG_IMMUTABLE), true);
            if (shouldAddAnswerAndDeclineButtons()) {
                // add decline button
                Intent declineServiceIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                declineServiceIntent.setAction("NOTIFICATION_DECLINE_CALL");
                declineServiceIntent.putExtra(NOTIFICATION_DECLINE_CALL_ID_EXTRA, callInfo.getCallId());
                pendingServiceIntent = PendingIntent.getService(mAppContext, notificationCode, declineServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(R.drawable.ic_notification_dissmis, mAppContext.getString(R.string.tDecline), pendingServiceIntent);
                // add answer button
                Intent answerServiceIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                answerServiceIntent.setAction("NOTIFICATION_ANSWER_CALL");
                answerServiceIntent.putExtra(NOTIFICATION_ANSWER_CALL_ID_EXTRA, callInfo.getCallId());
                pendingServiceIntent = PendingIntent.getService(mAppContext, notificationCode, answerServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(R.drawable.ic_notification_answer, mAppContext.getString(R.string.tAnswer), pendingServiceIntent);
            }
        }

        return builder.build();
    }

    /**
     * Buttons are shown unless the FeatureGenband setting is on and FriendUtils reports CCCD
     * enabled for the account. That account is the primary one, or the incoming call's own account
     * when there is no primary.
     */
    private Boolean shouldAddAnswerAndDeclineButtons() {
        boolean result = true;
        if (mSettings.getBool(ESetting.FeatureGenband)) {
            Account account = mAccounts.getPrimaryAccount();
            if (account == null && callsApiImpl.getIncomingCall() != null) {
                account = callsApiImpl.getIncomingCall().getAccount();
            }
            if (account != null && FriendUtils.isCCCDEnabledForAccount(account, mAppContext)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Builds the notification for the call's current state and posts it under the call's id,
     * replacing any earlier post for that call.
     */
    private void updateIncomingPhoneNotification(CallInfo callInfo) {
        if (callInfo == null) {
            Log.e(TAG, "No call info.");
            return;
        }
        Log.d(TAG, "updateIncomingPhoneNotification for call id: " + callInfo.getCallId());


        boolean isCallActivityInForeground = false;
        AbstractActivity focusedActivity = AbstractActivity.getFocusedActivity();
        // While the call activity has focus, nothing is posted, except for a shushed call. That
        // call is reposted with the foreground flag, which makes getNotificationType pick the
        // silent type without heads-up.
        if ((focusedActivity != null) && (focusedActivity.getClass() == ModuleClassFinder.instance.getCallActivityClass())) {
            if (callInfo.getCallId() != mShushedCallId) {
                Log.d(TAG, "Call activity is shown, skipping notification.");
                return;
            } else {
                isCallActivityInForeground = true;
            }
        }

        Notification notification;
        ENotificationType notificationType = getNotificationType(callInfo, isCallActivityInForeground);
        int notificationId = NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId());
        Log.d(TAG, "updateIncomingPhoneNotification: call status: " + callInfo.getState() + " notificationID = " + notificationId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = getNotificationForAndroidOandAbove(callInfo, notificationType, notificationId);
        } else {
            notification = getNotificationBelowAndroidO(callInfo, notificationType, notificationId);
        }

        // Set for every type and platform, whatever the WearOS setting did in the builders.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        NotificationHelper.postNotification(notificationId, notification, mNotificationManager);
        // Records which type was posted under this id, after the post has been made.
        NotificationHelper.addToActiveMap(notificationType, notificationId);
    }

    /**
     * True only on API 29 and later, with the app in the background and without overlay
     * permission. In that case the ringing heads-up type is used even when the heads-up setting is
     * off.
     */
    private boolean mustUseHeadsUp() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && BriaGraph.INSTANCE.getBackgroundOrForegroundObservable().getCurrentState() == BackgroundOrForegroundState.Background
                && !BriaGraph.INSTANCE.getPermissionChecker().getSpecialPermissions().canDrawOverlays();
    }

    /**
     * Registered for three actions, though mScreenOff acts only on screen-off; destroy unregisters
     * it.
     */
    private void listenForScreenTurningOff() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mAppContext.registerReceiver(mScreenOff, filter);
    }

    // region === ICallsApiListener ===

    @Override public void onNewCall(CallInfo ci, boolean isFirstCall) {
        // Outgoing and auto-answered calls get no incoming notification and no gravity sensing.
        if (!ci.isIncoming()
                || ci.isAutoAnswer())
            return;

        Log.d(TAG, "onNewCall: call id:" + ci.getCallId());
        // This lookup runs synchronously on the caller's thread with only a trace around it,
        // unlike the 100 ms timeout in prepareRingtoneUri.
        if (mSettings.getBool(ESetting.CallerIdContactsMatching)) {
            PerfLog.Trace trace = PerfLog.INSTANCE.startTrace("NotificationIncomingCall#ContactMatching");
            FindContactResult contact = mFindContactByNumber.apply(ci.getSearchData());
            trace.stopAndPrintToLog();
            if (contact != null) {
                // The contact's name replaces the remote display name only while the call UI is
                // not active.
                if (!mIsCallUIActive) {
                    ci.setRemoteDisplayName(contact.getDisplayName());
                    Log.d(TAG, "onNewCall: contacts found, newCall id: " + ci.getCallId());
                } else {
                    Log.d(TAG, "onNewCall: contacts found, newCall id: " + ci.getCallId() + "call UI is active, do not update incoming notif");
                }
            }
        }
        // The notification is posted first, then the gravity listener starts at normal rate; it is
        // stopped in handleAction and onCallEnded.
        updateIncomingPhoneNotification(ci);

        if (mSensorManager != null) {
            mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override public void onCallUpdated(CallInfo callInfo) {
        // Only the transition to ACTIVE clears the notification; other state changes leave it and
        // the gravity listener in place.
        if (callInfo.getState() == CallInfo.ECallState.ACTIVE) {
            Log.d(TAG, "onCallUpdated: call state: " + callInfo.getState() + " notificationID: " + NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()));
            NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()), IncomingCall, mNotificationManager);
            NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()), IncomingCallSilent, mNotificationManager);
            NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()), IncomingCallWithoutHeadsUp, mNotificationManager);
            NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId()), IncomingCallSilentWithoutHeadsUp, mNotificationManager);
        }
    }

    @Override public void onCallEnded(CallInfo ci, boolean haveMoreCalls) {
        Log.d(TAG, "onCallEnded: call state: " + ci.getState() + " notificationID: " + NotificationHelper.generateIncomingCallNotificationId(ci.getCallId()));
        // All four types are cancelled whatever the ended call's state. The gravity listener is
        // stopped and the facing reset to None, so the next call starts with no remembered
        // orientation.
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(ci.getCallId()), IncomingCall, mNotificationManager);
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(ci.getCallId()), IncomingCallWithoutHeadsUp, mNotificationManager);
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(ci.getCallId()), IncomingCallSilentWithoutHeadsUp, mNotificationManager);
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(ci.getCallId()), IncomingCallSilent, mNotificationManager);
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
            mCurrentFacing = ESensorDevice.None;
        }
    }

    /**
     * These listener events do not affect the incoming-call notification.
     */
    @Override public void onActiveCallChanged(CallInfo activeCall) {}

    @Override public void onCallRecordingStatusChanged() {}

    @Override public void onCallRecordingStartRequested() {}

    @Override public void onOutputChanged(EPhoneAudioOutput audioOutput) {}

    // endregion
}
