/*
 * Tests RemoteSyncRepoImpl with two Device objects that share the settings, the accounts and one
 * SipRemoteSyncApi. Each device has its own database and CallLogRemoteStorage, so a change on one
 * reaches the other only through the sync server. Sync is switched on with a password but no URL,
 * so storage first fails and connects only once the URL is set. waitFor polls every 20 ms and
 * throws IllegalStateException after five seconds; CallLogRepositoryTest uses it too.
 */
package com.lanvino.common.controller.calllog.repository

import android.app.Activity
import androidx.room.Room
import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.pb.Remotesync.ClientDeviceInfo
import com.counterpath.sdk.pb.WebSocketSettings
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.remotesync.CallHistoryBits
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class RemoteSyncRepoImplTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = Settings(context).apply {
        owner = "alice"
        set(ESetting.FeatureRemoteSync, true)
        set(ESetting.UseCallHistoryStrettoSync, true)
        set(ESetting.CallHistoryStrettoSyncPassword, "pw")
    }
    private val accounts = Accounts(context).apply {
        createAccount(AccountTemplate("test", settings.getAccountTemplatesProvider().getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, "alice")
            set(EAccountSetting.Domain, "example.com")
        })
    }
    private val syncApi = SipRemoteSyncApi.get(SipPhoneAndroid(context))
    /**
     * An activity is run through setup() right after the observable is created, so an activity is
     * active while the storage watches it.
     */
    private val foreground = BackgroundOrForegroundObservable(context).also { Robolectric.buildActivity(Activity::class.java).setup() }

    private inner class Device(vararg logged: CallLogEntity) {
        val db = Room.inMemoryDatabaseBuilder(context, CallLogDatabase::class.java).allowMainThreadQueries().build()
        /**
         * Property initializers run in order, so the given entries are in the database before the
         * storage that syncs it is created.
         */
        init { db.callLogDao().put(logged.toList()).blockingGet() }
        val storage = CallLogRemoteStorage(context, settings, accounts, db, foreground, Observable.just(syncApi))
        val repo = RemoteSyncRepoImpl(db, storage, settings, RxSettingsOwner(settings))
        fun log() = db.callLogDao().getAll("alice").blockingGet()
    }

    @Test
    fun callsAreSentFetchedAndServerChangesApplied() {
        // History logged before sync was on is never synced: it is dropped.
        val a = Device(call("local", CallType.INCOMING, 500))
        // History logged before sync was on is dropped, and with no server URL the storage state
        // becomes Failed.
        waitFor { a.log().isEmpty() && a.storage.currentState == ERemoteSyncState.Failed } // no server URL yet
        a.repo.put(call("bob@example.com", CallType.MISSED, 1000).apply { accountDomain = "alice@example.com" }).blockingGet()
        settings.set(ESetting.CallHistoryStrettoSyncUrl, "wss://sync.example")
        // Once connected, the entry that failed to go is sent again.
        waitFor { a.log().single().serverId != 0L && a.db.syncDao().getAllJoinedItemsBy("alice").blockingGet().isEmpty() }
        assertEquals(ERemoteSyncState.Connected, a.storage.currentState)

        val b = Device()
        waitFor { b.log().size == 1 }
        // The second device receives only the user part of the number, "bob", still unread.
        assertEquals(listOf("bob" to true), b.log().map { it.number to it.unread })

        a.repo.markAllRead().blockingAwait()
        waitFor { !b.log().single().unread }

        // Another client tells that the call was answered there.
        val serverId = a.log().single().serverId
        // A third client on the same API connects with the same URL, password and account to send
        // an update.
        syncApi.create().run {
            configure(WebSocketSettings().apply { webSocketURL = "wss://sync.example" }, ClientDeviceInfo(), "pw")
            setAccounts(listOf("alice@example.com"))
            connect()
            // Sends type bits built by the helper from (1, 0) and a duration of 42 for the synced
            // item; device a then shows it as COMPLETED_ELSEWHERE.
            updateItem(serverId, "", true, false, CallHistoryBits.setCallHistoryTypeBitsHelper(1, 0), 42, 0, 0)
        }
        waitFor { a.log().single().callType == CallType.COMPLETED_ELSEWHERE }
        assertEquals(42, a.log().single().durationSeconds)

        b.repo.delete(b.log().single()).blockingGet()
        // A delete on b removes the entry on a and leaves no row with that server id on b.
        waitFor { a.log().isEmpty() && b.db.callLogDao().getByServerId(serverId, "alice").blockingGet() == null }
    }
}
