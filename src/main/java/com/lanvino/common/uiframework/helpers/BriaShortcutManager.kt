/*
 * Publishes the app's dynamic launcher shortcuts: an optional compose-message shortcut followed by
 * call shortcuts built from recent call log entries. start() gates on a feature setting and the
 * platform level, then joins two Rx streams. One rebuilds the compose shortcut on each locale
 * signal or messaging-enabled change; the other turns each call log emission into call shortcuts
 * on the computation scheduler. Each combined list replaces every existing dynamic shortcut.
 * destroy() disposes the single subscription that start() stores.
 */
package com.lanvino.common.uiframework.helpers

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import com.lanvino.common.R
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.repository.CallLogRepository
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.localization.LocaleChangedObservable
import com.lanvino.common.messagingandpresence.MessagingAndPresence
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.ui.Avatar
import com.lanvino.common.util.Log
import com.bumptech.glide.load.engine.DiskCacheStrategy
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.rx2.asObservable
import java.util.concurrent.TimeUnit

class BriaShortcutManager(
    private val context: Context,
    private val callLogRepo: CallLogRepository,
    private val settings: Settings,
    private val messagingAndPresence: MessagingAndPresence,
    private val findContactByNumber: (String) -> FindContactResult?,
    private val localeChangeObservable: LocaleChangedObservable
) {

    companion object {
        private const val TAG = "BriaShortcutManager"
        /**
         * Upper bound on entries kept by toGroupedCallLogs, and so on call shortcuts.
         */
        private const val MAX_CALL_LOGS = 3
        private const val MSG_ACTION_NAME = "FAST_SHORTCUT_ACTION_MESSAGE"
        private const val CALL_ACTION_NAME = "FAST_SHORTCUT_ACTION_CALL"
        /**
         * Fixed id, so each rebuild publishes the compose shortcut under the same id.
         */
        private const val COMPOSE_MESSAGE_SHORTCUT_ID = "composeIM"
    }

    private var disposable: Disposable? = null

    fun start() {
        if (!settings.getBool(ESetting.FeatureShortcutManager)) {
            Log.d(TAG, "FeatureShortcutManager turned off.")
            return
        }

        // ShortcutManager exists only from API 25 (N_MR1), so older devices return here with no
        // subscription.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            Log.d(TAG, "Insufficient SDK level: ${Build.VERSION.SDK_INT}.")
            return
        }

        val shortcutManager = context.getSystemService(ShortcutManager::class.java)

        val composeMessageShortcut: Observable<List<ShortcutInfo>> = Observable.combineLatest(
            // emit once up front so the shortcut is built before any locale change
            localeChangeObservable.rxObservable.startWith(GenericSignal),
            messagingAndPresence.isEnabledStateFlow.asObservable(),
            BiFunction { _: GenericSignal, imFeatureEnabled: Boolean ->
                if (!imFeatureEnabled) emptyList<ShortcutInfo>() else {
                    // Built only while messaging is enabled; otherwise this stream emits an empty
                    // list and the compose shortcut disappears.
                    val shortcut = createComposeNewMessageShortcut()
                    listOf(shortcut)
                }
            }
        )

        // Debounce collapses call log updates arriving within one second. observeOn keeps the
        // blocking avatar loads in createCallShortcut off the emitting thread.
        val callShortcuts: Observable<List<ShortcutInfo>> = callLogRepo.getAll()
            .toObservable()
            .debounce(1, TimeUnit.SECONDS, Schedulers.computation())
            .observeOn(Schedulers.computation())
            .map { toGroupedCallLogs(it, MAX_CALL_LOGS) }
            .map { it.filter { hasValidData(it) }.map { createCallShortcut(it) } }

        // combineLatest publishes nothing until both streams have emitted once. Flattening in this
        // order keeps the compose shortcut ahead of the call shortcuts.
        disposable = Observable.combineLatest(
            composeMessageShortcut,
            callShortcuts,

            BiFunction { composeNewMsg: List<ShortcutInfo>, calls: List<ShortcutInfo> -> listOf(composeNewMsg, calls).flatten() }
        ).subscribe(

            { shortcuts ->
                shortcutManager.removeAllDynamicShortcuts()
                // Removing first drops shortcuts for calls that have fallen out of the latest
                // list.
                shortcutManager.addDynamicShortcuts(shortcuts)
            },
            { Log.fail(TAG, it) }
        )
    }

    private fun createComposeNewMessageShortcut(): ShortcutInfo {
        val activityClass = ModuleClassFinder.getInstance().mainActivityClass
        val intent: Intent = Intent(context, activityClass).apply {
            action = MSG_ACTION_NAME
        }
        return ShortcutInfo.Builder(context, COMPOSE_MESSAGE_SHORTCUT_ID)
            .setShortLabel(context.getString(R.string.tComposeNewIM))
            .setLongLabel(context.getString(R.string.tComposeNewIM))
            .setIcon(Icon.createWithResource(context, R.drawable.icon_message_active))
            .setIntent(intent)
            .build()
    }

    private fun createCallShortcut(callLogEntity: CallLogEntity): ShortcutInfo {
        // Label fallback: contact display name, else the entry's default remote name, then the
        // number, then "Unknown".
        val contactResult = findContactByNumber(callLogEntity.numberForContacts)
        val name = contactResult?.displayName
            ?: callLogEntity.getRemoteDefaultDisplayName(settings, context)

        val nameOrNumber = if (name.isEmpty()) {
            Log.forTelemetry(TAG, "Both contact display name and getRemoteDefaultDisplayName produced empty string.")
            callLogEntity.numberForContacts
        } else name

        val icon = if (nameOrNumber.isEmpty()) {
            Log.forTelemetry(TAG, "Even getNumberForContacts is empty.")
            "Unknown"
        } else nameOrNumber

        // Default avatar, kept when there is no contact, its avatar is None, or a Uri load fails.
        var resultIcon: android.graphics.drawable.Icon = Icon.createWithResource(context, R.drawable.default_avatar)

        contactResult?.avatar?.let { avatarFromContact ->
            resultIcon = when (avatarFromContact) {
                is Avatar.None -> resultIcon
                is Avatar.Bitmap -> Icon.createWithBitmap(
                    GlideApp.with(context).asBitmap().load(avatarFromContact.bitmap).circleCrop().submit(100, 100).get()
                )
                is Avatar.Uri -> try {
                    // Loads a 100x100 circle-cropped bitmap with both Glide caches skipped. get()
                    // blocks the calling thread until the load completes.
                    Icon.createWithBitmap(
                        GlideApp.with(context).asBitmap().load(avatarFromContact.uri)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.default_avatar)
                            .fallback(R.drawable.default_avatar)
                            .error(R.drawable.default_avatar)
                            .circleCrop().submit(100, 100).get()
                    )
                } catch (e: Exception) {
                    // Any load exception is logged and the default avatar kept, so one bad Uri
                    // does not end the stream.
                    Log.e(TAG, "Cannot load icon from uri.", e)
                    resultIcon
                }
            }
        }

        // The call log id becomes the shortcut id, so each entry maps to its own shortcut.
        return ShortcutInfo.Builder(context, callLogEntity.id.toString())
            .setShortLabel(icon)
            .setLongLabel(icon)
            .setIcon(resultIcon)
            .setIntent(getCallIntent(callLogEntity.numberForContacts))
            .build()
    }

    /**
     * Walks entries in repository order. The first entry is always taken; each later one is taken
     * only when compareNumber on the last taken entry returns true. The walk stops at
     * expectedCount. Example: with expectedCount 3 and compareNumber true for every pair, entries
     * 1–3 are kept and the rest ignored; an empty list yields an empty result.
     */
    private fun toGroupedCallLogs(allCallLogs: List<CallLogEntity>, expectedCount: Int): List<CallLogEntity> {
        val result = mutableListOf<CallLogEntity>()
        var lastCallLog: CallLogEntity? = null

        for (callLog in allCallLogs) {
            if (lastCallLog == null || lastCallLog.compareNumber(callLog, context)) {
                result.add(callLog)
                lastCallLog = callLog
            }

            if (result.size == expectedCount) {
                break
            }
        }

        return result
    }

    private fun getCallIntent(number: String): Intent {
        val activityClass = ModuleClassFinder.getInstance().mainActivityClass
        return Intent(context, activityClass).apply {
            action = CALL_ACTION_NAME
            // Builds a "sip" URI with the number as its scheme-specific part, so numbers are not
            // parsed as full URI strings.
            data = Uri.fromParts("sip", number, null)
        }
    }

    fun destroy() {
        // Safe before start() or after an early return, since disposable stays null then.
        disposable?.dispose()
    }

    /**
     * An empty number always rejects the entry. A non-empty remote domain accepts it. Otherwise
     * only CONFERENCE and CONFERENCE_HOSTED calls pass.
     */
    private fun hasValidData(entity: CallLogEntity): Boolean {
        if (entity.number.isEmpty()) {
            return false
        } else if (entity.remoteDomain.isNotEmpty()) {
            return true
        } else if (entity.callType == CallType.CONFERENCE || entity.callType == CallType.CONFERENCE_HOSTED) {
            return true
        }
        return false
    }

}
