/*
 * Tests BroadworksModule against an XsiServer started once in the companion, holding login user
 * alice and 150 directory users. module is built lazily on first use. It sets up registration on
 * the graph's accounts, creates and enables a SIP account, points the BroadWorks settings at the
 * server and builds the module with a billing object that reports the feature bought. It then
 * turns BroadWorksEnabled on and enables the SDK accounts. The module does its work on
 * Dispatchers.IO, so assertions poll with eventually. The server and the module are shared by all
 * three tests, so data written in one test stays on the server.
 */
package com.lanvino.common.controller.broadworks

import com.counterpath.sdk.SipAccountApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.ILicenseChecker
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlActions
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.repository.BwCallLogDao
import com.lanvino.common.controller.calllog.repository.await
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager.HttpResultData
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.SimRingLocation
import com.lanvino.common.util.broadworks.`object`.SimRingLocations
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xsi.XsiServer

/**
 * A BroadworksModule as the graph builds it, but with BroadWorks bought, against the XSI server
 * stand-in. The graph and the accounts outlive a test, so the server and the registered BroadWorks account are made
 * once for the class.
 */
@RunWith(RobolectricTestRunner::class)
class BroadworksModuleTest {
    companion object {
        /**
         * Apart from alice, users u1 to u150 are added: user u15 gets number 5552015, extension
         * 2015 and mobile 77715. Directory totals and searches below depend on these values.
         */
        val server: XsiServer = XsiServer.start().apply {
            addUser("alice", "secret", "Alice", "Smith", "5551000", "1000")
            (1..150).forEach { addUser("u$it", "pw", "First$it", "Last$it", "555${2000 + it}", "${2000 + it}", mobileNumber = "777$it") }
        }

        /**
         * A module whose store answers that BroadWorks is bought, and a SIP account chosen for it, which registers as
         * the SDK would once licensed.
         */
        val module: BroadworksModule by lazy {
            val settings = BriaGraph.settings
            val accounts = BriaGraph.accounts as Accounts
            val phone = SipPhoneAndroid(BriaGraph.application)
            accounts.initRegistration(phone, ILicenseChecker { LicenseController().isLicensed }, false)
            val template = AccountTemplate("test", settings.getAccountTemplatesProvider().getGenericTemplate(EAccountType.Sip)).apply {
                set(EAccountSetting.UserName, "bwtester")
                set(EAccountSetting.Domain, "example.com")
                set(EAccountSetting.Password, "sip")
            }
            val account = accounts.createAccount(template).account!!.also { accounts.enableAccount(it) }
            // BroadWorks is kept off while the settings are written and the module is built, and
            // it is turned on only after construction.
            settings.set(ESetting.BroadWorksEnabled, false)
            settings.set(ESetting.BroadWorksEnterpriseCallLog, false)
            settings.set(ESetting.BroadWorksXsiServer, server.url)
            settings.set(ESetting.BroadWorksXsiUsername, "alice")
            settings.set(ESetting.BroadWorksXsiPassword, "secret")
            // The BroadWorks settings are tied to the SIP account through its identifier.
            settings.set(ESetting.BroadWorksAccountId, account.identifier)
            // BroadWorks bought: the store's answer is set to paid by the test alone
            val paid = object : IBillingCtrlActions {
                override fun isPurchased(item: EBillingItem) = item == EBillingItem.BroadWorksFeature
            }
            val module = BroadworksModule(settings, BriaGraph.application, accounts, paid, BriaGraph.toaster,
                BriaGraph.networkStateReceiver, CoroutineScope(Dispatchers.IO))
            settings.set(ESetting.BroadWorksEnabled, true)
            // Accounts are enabled in the SDK itself, and flush processes that before the module
            // is returned.
            SipAccountApi.get(phone).accounts.forEach { it.enable() }
            phone.flush()
            module
        }

        /**
         * Unlike waitFor, this helper returns the last value it read when time runs out instead of
         * throwing, so the assertion that follows reports that value. It polls every 20 ms for up
         * to five seconds.
         */
        fun <T> eventually(get: () -> T, ok: (T) -> Boolean): T {
            val end = System.currentTimeMillis() + 5000
            while (true) {
                val value = get()
                if (ok(value) || System.currentTimeMillis() > end) return value
                Thread.sleep(20)
            }
        }
    }

    @Test
    fun registrationCopiesTheLoginAndServiceSettingsLoadAndSaveOnTheServer() {
        // Registration copies the XSI login into the account's BwUserName and BwPassword.
        assertEquals("alice" to "secret", module.getBWAccount()!!.let { it.getStr(EAccountSetting.BwUserName) to it.getStr(EAccountSetting.BwPassword) })
        // dnd stays null until the module has loaded it from the server, so the helper waits for a
        // value before reading active.
        assertEquals(false, eventually({ module.dnd }) { it != null }!!.active)

        module.pushCallForwardingNoAnswer(CallForwardingNoAnswer(true, "5559000", "5"))
        module.pushSimultaneousRingPersonal(SimultaneousRingPersonal(true, "Ring for all Incoming Calls",
            SimRingLocations(arrayListOf(SimRingLocation("5553000", true), SimRingLocation("5553001", false)))))
        // Pushes reach the server asynchronously, so the fetch is repeated until the stored
        // forwarding reads active.
        assertEquals(CallForwardingNoAnswer(true, "5559000", "5"), eventually({ module.fetchCallForwardingNoAnswer().blockingGet() }) { it.active })
        assertEquals(listOf(SimRingLocation("5553000", true), SimRingLocation("5553001", false)),
            eventually({ module.fetchSimultaneousRingPersonal().blockingGet() }) { it.active }.simRingLocations!!.simRinglocationList)

        module.createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation(true, "5554000", "Mobile"))
        // broadWorksAnywhere and its location list can be null until loaded, so polling waits for
        // exactly one location.
        val location = eventually({ module.broadWorksAnywhere?.locations?.locationList }) { it?.size == 1 }!!.single()
        assertEquals(listOf("5554000", "Mobile", "true"), listOf(location.phoneNumber, location.description, location.active.toString()))
        module.deleteBWBroadWorksAnywhereLocation(location)
        // After the delete, a fresh fetch must come back with an empty location list.
        assertEquals(0, eventually({ module.fetchBroadWorksAnywhere().blockingGet().locations!!.locationList }) { it.isEmpty() }.size)

        // An XSI error comes back as its summary and code.
        assertEquals(HttpResultData("A phone number is required to activate the service", 4410, false),
            BroadWorksConnectionManager.setCallForwardingBusy(CallForwardingBusy(true, ""), "alice", "secret", server.url))
    }

    @Test
    fun callLogsLoadAndDeleteOnTheServer() {
        // Four logs one minute apart from a fixed start time, so index 3 (5550004) is the newest.
        listOf("placed" to "5550001", "received" to "5550002", "missed" to "5550003", "missed" to "5550004")
            .forEachIndexed { i, (kind, number) -> server.addCallLog("alice", kind, number, "Caller $i", 1_700_000_000_000 + i * 60_000L) }
        // Server call logs are used only once the service list includes Enhanced Call Logs.
        eventually({ module.isServiceSupported("Enhanced Call Logs") }) { it }
        val dao = BwCallLogDao(BriaGraph.settings, module)

        val all = dao.all.await { it.size == 4 }
        // Entries are ordered newest first, and the kinds map as placed to OUTGOING, received to
        // INCOMING and missed to MISSED.
        assertEquals(listOf("5550004" to CallType.MISSED, "5550003" to CallType.MISSED, "5550002" to CallType.INCOMING, "5550001" to CallType.OUTGOING),
            all.map { it.number to it.callType })

        // Reads the logs straight from the server each time, placed then received then missed,
        // keeping only the numbers.
        fun onServer() = BroadWorksConnectionManager.loadBasicCallLogs("alice", "secret", server.url)!!.let { it.placed + it.received + it.missed }.map { it.phoneNumber }
        // a delete made while an earlier one still waits to reach the server leaves both deleted there
        val waiting = TestScheduler()
        // The IO scheduler is swapped for a TestScheduler, so the server work of both deletes of
        // all[0] (5550004) and all[1] (5550003) stays queued until triggerActions. The second
        // delete is therefore made while the first is still pending.
        RxJavaPlugins.setIoSchedulerHandler { waiting }
        dao.delete(all[0]).blockingGet()
        dao.delete(all[1]).blockingGet()
        // The handler is reset before the queued work is released, so later IO work runs on the
        // normal scheduler.
        RxJavaPlugins.setIoSchedulerHandler(null)
        waiting.triggerActions()
        // Only the two missed calls are gone, leaving the placed and the received call.
        assertEquals(listOf("5550001", "5550002"), eventually(::onServer) { it.size == 2 })
        // Deleting by type OUTGOING removes the placed call 5550001.
        dao.delete(arrayOf(CallType.OUTGOING)).blockingGet()
        assertEquals(listOf("5550002"), eventually(::onServer) { it.size == 1 })
        dao.deleteAll().blockingGet()
        assertEquals(listOf<String>(), eventually(::onServer) { it.isEmpty() })

        // Calling through the module leaves a placed log with that number on the server.
        module.callEnterpriseNumber("+15550100")
        assertEquals(listOf("+15550100"), eventually(::onServer) { it.isNotEmpty() })
    }

    @Test
    fun theEnterpriseDirectoryLoadsPageByPageAndIsSearched() {
        // 151 is alice plus the 150 added users, and the count is polled while the directory pages
        // load.
        assertEquals(151, eventually({ module.getDirectoryDataList().size }) { it == 151 })
        // Returns u15 and u150, whose last names Last15 and Last150 contain "last15" regardless of
        // letter case.
        assertEquals(listOf("u15", "u150"), module.getDirectoryDataList("last15").map { it.userId })
        // Mobile numbers are searched as well: 777142 belongs only to u142.
        assertEquals(listOf("u142"), module.getDirectoryDataList("777142").map { it.userId })
        // "U99" finds u99, so this lookup ignores letter case.
        assertEquals("First99", module.getBWContactByUniqueIdentifier("U99")!!.firstName)
    }
}
