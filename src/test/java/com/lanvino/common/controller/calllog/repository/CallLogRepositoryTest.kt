/*
 * Tests CallLogRepository on an in-memory Room database with Settings owned by alice. Creating a
 * repository starts auto-deletion of recordings that are too short or too old. The backend
 * switches to remote sync when the sync settings turn on. With a BroadworksModule whose service
 * list includes Enhanced Call Logs and BroadWorksEnabled on, the log is read from the XSI server,
 * and turning BroadWorks off brings back the local entries. repository() gives the remote storage
 * Observable.never(), so no sync API object ever reaches it.
 */
package com.lanvino.common.controller.calllog.repository

import android.media.MediaMetadataRetriever
import androidx.room.Room
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlActions
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.Observable
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import xsi.XsiServer

@RunWith(RobolectricTestRunner::class)
class CallLogRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = Settings(context).apply { owner = "alice" }
    /**
     * Main-thread queries are allowed because the tests call the DAO directly and block on its
     * results on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, CallLogDatabase::class.java).allowMainThreadQueries().build()
    private val dao = db.callLogDao()

    /** The app's accounts, which the graph's BroadWorks module reads too, whichever test made them first. */
    private val accounts = Accounts.get(context)

    private fun repository(bw: BroadworksModule? = null) = CallLogRepository(settings, db, bw, RxSettingsOwner(settings),
        CallLogRemoteStorage(context, settings, accounts, db, BackgroundOrForegroundObservable(context), Observable.never()), context)

    @Test
    fun recordingsTooShortOrTooOldAreDeleted() {
        // Recordings shorter than 10 seconds or older than 7 days are due for deletion.
        settings.set(ESetting.AutoDeleteRecordingsUnderS, 10)
        settings.set(ESetting.AutoDeleteRecordingsOlderThanD, 7)
        val folder = context.getExternalFilesDir(null)!!
        // Writes a file, registers its duration with the Robolectric metadata shadow so
        // MediaMetadataRetriever reports it, and logs an incoming call dated daysAgo that names
        // the file.
        fun recorded(name: String, millis: Int, daysAgo: Long): Long {
            val file = File(folder, name).apply { writeText("audio") }
            ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "$millis")
            val date = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo)
            return dao.put(call("100", CallType.INCOMING, date).apply { recordFileName = name }).blockingGet()
        }
        // 9,999 ms is under 10 s and is deleted, while exactly 10,000 ms is kept, so only lengths
        // strictly below the limit count as too short. The 8-day recording is too old, and the
        // 6-day one is kept.
        val short = recorded("short.wav", 9_999, 0)
        val kept = recorded("kept.wav", 10_000, 6)
        val old = recorded("old.wav", 60_000, 8)

        // Building the repository is enough to start the cleanup, so its return value is not kept.
        repository()
        // The cleanup empties recordFileName and keeps the call entry itself.
        waitFor { dao.getById(short)!!.recordFileName.isEmpty() && dao.getById(old)!!.recordFileName.isEmpty() }
        assertEquals("kept.wav", dao.getById(kept)!!.recordFileName)
        // The deleted recordings' files are also removed from the folder.
        assertEquals(listOf("kept.wav"), folder.list()!!.toList())
    }

    @Test
    fun theBackendFollowsTheSyncSettings() {
        val repo = repository()
        // Without sync, deleting through the repository removes the row outright.
        val local = repo.put(call("100", CallType.INCOMING, 1000)).blockingGet()
        repo.delete(repo.get(local).blockingGet()).blockingGet()
        assertNull(dao.getById(local))

        val unsynced = repo.put(call("200", CallType.INCOMING, 2000)).blockingGet()
        // Inserted directly with serverId 7, so this row looks like one the server already has.
        val synced = dao.put(call("300", CallType.INCOMING, 3000).apply { serverId = 7 }).blockingGet()
        settings.set(ESetting.FeatureRemoteSync, true)
        settings.set(ESetting.UseCallHistoryStrettoSync, true)
        // Remote sync keeps deleted entries until the server confirms, and drops those it never had.
        waitFor { dao.getById(unsynced) == null }
        repo.delete(repo.get(synced).blockingGet()).blockingGet()
        // With sync, the entry the server knows is only flagged deleted until the server confirms.
        assertTrue(dao.getById(synced)!!.deleted)
    }

    /** The store's answer once BroadWorks is bought: set to paid by the test alone. */
    private val paidBroadWorks = object : IBillingCtrlActions {
        override fun isPurchased(item: EBillingItem) = item == EBillingItem.BroadWorksFeature
    }

    @Test
    fun withBroadWorksTheLogIsTheServers() {
        // Each run starts its own server and stops it at the end of the test.
        val server = XsiServer.start().apply { addUser("alice@bw", "secret") }
        server.addCallLog("alice@bw", "missed", "2000", "Bob", System.currentTimeMillis())
        settings.set(ESetting.BroadWorksXsiServer, server.url)
        settings.set(ESetting.BroadWorksEnterpriseCallLog, true)
        val template = AccountTemplate("test", settings.getAccountTemplatesProvider().getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, "alice")
            set(EAccountSetting.Domain, "example.com")
            set(EAccountSetting.BwUserName, "alice@bw")
            set(EAccountSetting.BwPassword, "secret")
        }
        // The account carries the BroadWorks credentials that the module uses for the XSI server.
        accounts.enableAccount(accounts.createAccount(template).account!!)
        val bw = BroadworksModule(settings, context, accounts, paidBroadWorks, Toaster(context, BackgroundOrForegroundObservable(context)),
            NetworkStateReceiver(context), CoroutineScope(Dispatchers.IO))
        val repo = repository(bw)
        // This local missed call must stay hidden while the log comes from BroadWorks.
        dao.put(call("100", CallType.MISSED, 1000)).blockingGet()

        settings.set(ESetting.BroadWorksEnabled, true)
        bw.fetchAvailableServices()
        waitFor { bw.isServiceSupported("Enhanced Call Logs") }
        assertEquals(listOf("2000" to CallType.MISSED), repo.getAll().await { it.isNotEmpty() }.map { it.number to it.callType })
        // The server's missed call counts as unread, and markAllRead brings the count to 0.
        assertEquals(1, repo.getCountOfUnreadMissedCalls().await { true })
        repo.markAllRead().blockingAwait()
        assertEquals(0, repo.getCountOfUnreadMissedCalls().await { true })

        settings.set(ESetting.BroadWorksEnabled, false)
        // With BroadWorks off, the log again shows only the local entry.
        assertEquals(listOf("100"), repo.getAll().await { true }.map { it.number })
        server.stop()
    }
}
