/*
 * Keeps static bookkeeping for posted notifications and sets an optional LED colour for them.
 * Domain ids such as conversations, chat rooms, file transfers and calls are turned into
 * notification ids by adding fixed offsets, and most of these have inverse helpers.
 * postNotification records when each id was posted, so cancelNotification can hold a cancel back
 * until the notification has been up for MAX_CANCEL_NOTIFICATION_DELAY_MS. A caller must register
 * an id with addToActiveMap after posting it, or the cancelNotifications overloads will not find
 * it when cancelling one type or all types.
 */
package com.lanvino.common.notification;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.util.Log;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    static final String NOTIFICATION_DISMISSED_ID = "notification_dismissed_id";

    /**
     * Holds the ids posted so far for each type. The outer map is concurrent, but the inner sets
     * are plain HashSets that addToActiveMap creates on the first id of a type.
     */
    static ConcurrentHashMap<ENotificationType, Set<Integer>> mActiveNotificationsMap = new ConcurrentHashMap<>();
    /**
     * Holds builders keyed by notification id; cancelNotifications(type, nmc) drops the entries
     * for the ids it cancels.
     */
    static Map<Integer, NotificationCompat.Builder> mCachedBuilders = new HashMap<>();

    /**
     * Holds the post time in milliseconds for each id; postNotification writes it and cancelTime
     * reads it.
     */
    private static Map<Integer, Long> mNotificationLiveTimeMap = new HashMap<>();
    // max age of each notification will be 1 sec max
    static final int MAX_CANCEL_NOTIFICATION_DELAY_MS = 1000;

    public static void setLightsOn(NotificationCompat.Builder notificationBuilder,
                                   ISettingsReader<ESetting> settingsReader, Context ctx) {
        int color = 0;

        String strColor = settingsReader.getStr(ESetting.ColorBrandDefault);
        if (strColor != null) {
            try {
                // Parsed as a long because an ARGB string with a high alpha byte, such as
                // "FF00FF00", is above the int range; the cast keeps the low 32 bits, giving
                // 0xFF00FF00. A null or unparsable setting falls back to the brand default colour
                // resource.
                color = (int) Long.parseLong(strColor, 16);
            } catch (Exception e) {
               Log.fail(TAG, e);
                color = ctx.getColor(R.color.DefColorBrandDefault);
            }
        } else {
            color = ctx.getColor(R.color.DefColorBrandDefault);
        }

        if (settingsReader.getBool(ESetting.UseLEDNotifications)) {
            // Blinks 300 ms on and 1000 ms off, and only when the setting is on; the colour is
            // worked out either way.
            notificationBuilder.setLights(color, 300, 1000);
        }
    }

    /**
     * The map of active notifications needed to cancel all notifications from one category , e.g.
     * all VM notifications should be cancelled when user checks the inbox in native app or
     * all missed call notifications should be cancelled on missed calls tab etc...
     *
     * @param type -  notification type {@link NotificationParams.ENotificationType}
     * @param id   -  notification id calculated via {@link NotificationHelper#generateIncomingCallNotificationId(int)} () or {@link NotificationHelper#generateActiveCallNotificationId(int)} ()} or {@link NotificationHelper#generateNotificationId(Long)} depending on notification type
     */
    public static void addToActiveMap(ENotificationType type, int id) {
        // The set for a type is created on the first id registered for it; a duplicate id is
        // absorbed by the set.
        Set<Integer> idSet = mActiveNotificationsMap.get(type);
        if (idSet == null) {
            idSet = new HashSet<>();
            mActiveNotificationsMap.put(type, idSet);
        }
        idSet.add(id);
    }

    static int generateNotificationId(Long conversationId) {
        // A conversation id of 42 gives 10042, and getConversationIdByNotificationId(10042) gives
        // 42 again. The long sum is cast to int.
        return (int) (10000 + conversationId);
    }

    static int generateFileTransferNotificationId(Long transferId) {
        return (int) (15000 + transferId);
    }

    /**
     * Uses an offset of 20000; getChatRoomIdByNotificationId subtracts the same amount.
     */
    static int generateChatRoomNotificationId(Long conversationId) {
        return (int) (20000 + conversationId);
    }

    public static Long getConversationIdByNotificationId(int id) {
        return (long) (id - 10000);
    }

    public static Long getChatRoomIdByNotificationId(int id) {
        return (long) (id - 20000);
    }

    /**
     * Reverses generateFileTransferNotificationId: 15003 gives transfer id 3.
     */
    static Long getFileTransferIdByNotificationId(int id) {
        return (long) (id - 15000);
    }

    static int getBriaApiSecurityNotificationId() {
        // Returns a random id from 30000 to 30299, so separate calls may post separate
        // notifications.
        return ThreadLocalRandom.current().nextInt(0, 300) + 30000;
    }

    public static void postNotification(int id, Notification notification,
                                        NotificationManagerCompat nmc) {
        try {
            Log.d(TAG, "postNotification notificationID: " + id);
            // Any exception from notify is logged and swallowed, and the post time is stored only
            // after notify returns; a failed post leaves no timestamp, so a later cancel runs at
            // once.
            nmc.notify(id, notification);
            mNotificationLiveTimeMap.put(id,System.currentTimeMillis());
        } catch (Exception e) {
           Log.fail(TAG, e);
        }
    }

    static void cancelNotification(int id, NotificationManagerCompat nmc) {
        // Example: posted 300 ms ago gives a 700 ms delay; posted 1500 ms ago gives 0.
        final long cancelNotificationDelay = cancelTime(id);
        // we design fire and forget for Completable
        Completable.timer(cancelNotificationDelay,TimeUnit.MILLISECONDS,Schedulers.io()).subscribe(()->{
            try {
                Log.d(TAG, "cancelNotification: notificationID: " + id);
                nmc.cancel(id);
            } catch (Exception e) {
                Log.fail(TAG, e);
            }

        },e-> Log.fail(TAG,e));
    }

    private static long cancelTime(int id) {
        Long notificationDateInMillis = mNotificationLiveTimeMap.get(id);
        long cancelNotificationDelay;
        if (notificationDateInMillis != null) {
            long dateMsDifference = System.currentTimeMillis()-notificationDateInMillis;
            // Clamped at zero, so a notification older than the limit is cancelled without
            // waiting.
            cancelNotificationDelay = Math.max(0,MAX_CANCEL_NOTIFICATION_DELAY_MS-dateMsDifference);
        } else {
            // An id that never went through postNotification is cancelled with no delay.
            cancelNotificationDelay = 0;
        }
        return cancelNotificationDelay;
    }

    static void cancelNotifications(int id, ENotificationType type, NotificationManagerCompat nmc) {
        // Cancels only when the type has a set, then removes the id from it; this overload leaves
        // mCachedBuilders alone.
        if (mActiveNotificationsMap.containsKey(type)) {
            cancelNotification(id, nmc);
            mActiveNotificationsMap.get(type).remove(id);
        }
    }

    static void cancelNotifications(ENotificationType type, NotificationManagerCompat nmc) {
        if (mActiveNotificationsMap.containsKey(type)) {
            Set<Integer> idSet = mActiveNotificationsMap.get(type);
            // Each id gets its own delayed cancel, and its cached builder is dropped so a later
            // post starts from a new builder.
            for (int id : idSet) {
                cancelNotification(id, nmc);
                if (mCachedBuilders.containsKey(id)) {
                    mCachedBuilders.remove(id);
                }
            }
            // The emptied set stays in the map, so containsKey(type) is still true afterwards.
            mActiveNotificationsMap.get(type).clear();
        }
    }

    static void cancelNotifications(NotificationManagerCompat nmc) {
        // Cancels every id of every type and then drops all sets; unlike the per-type overload, it
        // does not touch mCachedBuilders.
        if (!mActiveNotificationsMap.isEmpty()) {
            Iterator<Map.Entry<ENotificationType, Set<Integer>>> iterator = mActiveNotificationsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<ENotificationType, Set<Integer>> activeSetEntry = iterator.next();
                ENotificationType type = activeSetEntry.getKey();
                for (int activeSetItem : Objects.requireNonNull(mActiveNotificationsMap.get(type))) {
                    cancelNotification(activeSetItem, nmc);
                }
            }
            mActiveNotificationsMap.clear();
        }
    }

    static int generateActiveCallNotificationId(int notificationId) {
        // A call id of 5 gives 8005.
        return notificationId + 8000;
    }

    static int generateIncomingCallNotificationId(int notificationId) {
        // A call id of 5 gives 9005.
        return notificationId + 9000;
    }
}
