/*
 * Keeps a cache of BroadWorks service settings and an enterprise directory for one chosen account,
 * loads them through BroadWorksConnectionManager, and writes user changes back. Loading starts at
 * construction and again when that SIP account reaches Registered, after its XSI credentials are
 * copied into the account. Both paths go through fetchAllBroadworksData, which clears the cache
 * and then launches loads for the service list, the supported service settings and the directory
 * pages. Each fetch method reloads one setting on the RxJava io scheduler as a Single, and each
 * push method updates its cached field at once before sending it.
 */
package com.lanvino.common.controller.broadworks

import android.content.Context

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlActions
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.license.EBaseLicenseType
import com.lanvino.common.controller.license.LicenseUtil
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.util.Log
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.BroadworksContact
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.Location
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.Service
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Callable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All coroutine work is launched on scope, so the caller's dispatcher and lifetime decide where
 * the network calls run and when they are cancelled; networkStateReceiver is only read as a gate
 * before service settings load.
 */
class BroadworksModule(private val settings: ISettings<ESetting>,
                       private val context: Context,
                       private val accounts: IAccounts,
                       private val billingCtrl: IBillingCtrlActions,
                       internal val toaster: Toaster,
                       private val networkStateReceiver: NetworkStateReceiver,
                       private val scope: CoroutineScope
) {
    /**
     * Guards fetchBWServiceManagement against overlapping runs; it is set inside
     * synchronized(this) and reset in doFinally.
     */
    var isProgressBWServiceManagement = false
    /**
     * Each cached setting below is null until its load finishes, after clearAll, or when the
     * server does not list that service; fetch and push methods overwrite it.
     */
    var broadWorksAnywhere: BroadWorksAnywhere? = null
    var callForwardingAlways: CallForwardingAlways? = null
    var callForwardingBusy: CallForwardingBusy? = null
    var callForwardingNoAnswer: CallForwardingNoAnswer? = null
    var dnd: DoNotDisturb? = null
    var remoteOffice: RemoteOffice? = null
    var simultaneousRingPersonal: SimultaneousRingPersonal? = null
    /**
     * Replaced as a whole by fetchAvailableServices rather than filled in place;
     * isServiceSupported scans it, so service settings can only load once it is set.
     */
    private var mAvailableServices = ArrayList<Service>()

    /**
     * Replaced only after every directory page has loaded, so readers see the old full list until
     * the final clear and addAll.
     */
    private val directoryDataList = ArrayList<BroadworksContact>()

    /**
     * Acts only when a SIP account reaches Registered, the feature is enabled and the account id
     * matches the BroadWorks account.
     */
    private val accountsStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            if (account.type === EAccountType.Sip)
                if (state === ERegistrationState.Registered) {
                    if (isBroadworksFullEnabled)
                        try {
                            // Throws when no BroadWorks account exists; the catch below logs it
                            // and skips the update.
                            val bwAccount = getBWAccount()!!
                            if (account.id == bwAccount.id) {

                                var userName = settings.getStr(ESetting.BroadWorksXsiUsername)
                                var userPass = settings.getStr(ESetting.BroadWorksXsiPassword)

                                // XSI credentials come first; provisioning credentials are used
                                // when either is null or empty, e.g. an empty XSI user name with
                                // provisioning user "u1" stores "u1".
                                if (userName.isNullOrEmpty()) {
                                    userName = settings.getStr(ESetting.ProvisioningUsername)
                                }
                                if (userPass.isNullOrEmpty()) {
                                    userPass = settings.getStr(ESetting.ProvisioningPassword)
                                }

                                // If a value is still null after the fallback, nothing is stored
                                // and no fetch starts.
                                if (userName != null && userPass != null) {
                                    val accountData = bwAccount.data
                                    val transaction = accountData.getTransaction()
                                    transaction.set(EAccountSetting.BwUserName, userName)
                                    transaction.set(EAccountSetting.BwPassword, userPass)
                                    // The account is updated before fetching so that getBWUserName
                                    // and getBWPassword read the new credentials.
                                    accounts.updateAccount(bwAccount, transaction)
                                    fetchAllBroadworksData()
                                }
                            }
                        }
                        catch (e: Exception) {
                            Log.i("BroadworksModule", e.message)
                        }
                }
        }

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
    }

    /**
     * Falls back to the primary account when the stored id finds nothing, and saves that account's
     * identifier so later calls look it up directly; with no primary account it stores null and
     * returns null.
     */
    fun getBWAccount(): Account? {
        var accountId: String? = settings.getStr(ESetting.BroadWorksAccountId)
        var account: Account? = accounts.getAccount(accountId)

        if (account == null) {
            account = accounts.getPrimaryAccount()
            accountId = account?.identifier
            settings.set(ESetting.BroadWorksAccountId, accountId)
        }
        return account
    }

    /**
     * These three getters throw NullPointerException when the account or value is missing; inside
     * a coroutine or Single that becomes the failure of that call.
     */
    fun getBWUserName(): String = getBWAccount()!!.getStr(EAccountSetting.BwUserName)!!

    fun getBWPassword(): String = getBWAccount()!!.getStr(EAccountSetting.BwPassword)!!

    fun getBWServer(): String = settings.getStr(ESetting.BroadWorksXsiServer)!!

    /**
     * Case-insensitive match against the loaded service names; an empty list returns false.
     */
    fun isServiceSupported(serviceName: String): Boolean {
        for (service in mAvailableServices)
            if (service.name.equals(serviceName, true)) return true
        return false
    }

    /**
     * Kotlin runs this after the fields above are initialized, which clearAll and the loads need;
     * the observer is attached before the first fetch.
     */
    init {
        accounts.attachStateObserver(accountsStateObserver)
        fetchAllBroadworksData()
    }

    /**
     * Recomputed on every read: both flags must be on, and then any one of a free license, a trial
     * license, auto-buy or a purchase suffices. For example, both flags on with a paid license, no
     * purchase and no auto-buy gives false.
     */
    val isBroadworksFullEnabled: Boolean
        get() = settings.getBool(ESetting.FeatureBroadWorks)
                && settings.getBool(ESetting.BroadWorksEnabled)
                && (LicenseUtil.getAppBaseLicenseType(context) === EBaseLicenseType.eFree
                || LicenseUtil.getAppBaseLicenseType(context) === EBaseLicenseType.eTrial
                || settings.getBool(ESetting.FeatureAutoBuyBW)
                || billingCtrl.isPurchased(EBillingItem.BroadWorksFeature))

    /**
     * When disabled it returns before clearAll, so any existing cache is kept.
     */
    fun fetchAllBroadworksData() {
        if (!isBroadworksFullEnabled) return
        clearAll()
        scope.launch {
            // Both calls launch their own coroutines, so the directory and service loads run
            // independently and this outer coroutine does not wait for them.
            fetchAvailableServices()
            fetchContactData()
            if (settings.getBool(ESetting.BroadWorksEnterpriseCallLog))
                // Puts a new, empty CallLogEntity into callLogRepo only when the enterprise call
                // log setting is on.
                BriaGraph.callLogRepo.put(CallLogEntity())
        }
    }

    fun fetchAvailableServices() {
        scope.launch {
            // Service settings are loaded only after the list is assigned, because
            // fetchBWServiceManagement checks each service against it.
            mAvailableServices = BroadWorksConnectionManager.loadAvailableServices(getBWUserName(), getBWPassword(), getBWServer())
            fetchBWServiceManagement()
        }
    }

    fun fetchContactData() {
        scope.launch {
            // The first page starts at offset 1; totalRecords is replaced from the first page,
            // since the do-while always runs once.
            var offset = 1
            var limit = 100
            var totalRecords = 10
            val tempList = ArrayList<BroadworksContact>()
            // Page through the enterprise directory until all records are loaded
            do {
                val enterprise = BroadWorksConnectionManager.loadEnterprise(getBWUserName(), getBWPassword(), getBWServer(), offset, limit)
                if (enterprise != null) {
                    // Next offset is startIndex plus numberOfRecords: with pages of 100 and 250
                    // records in total, offsets go 1, 101, 201, then 251 > 250 ends the loop.
                    offset = enterprise.startIndex + enterprise.numberOfRecords
                    totalRecords = enterprise.totalAvailableRecords
                    tempList.addAll(BroadWorksObjectConversion.toDataObjects(enterprise))
                } else break
            } while (offset <= totalRecords)
            directoryDataList.clear()
            directoryDataList.addAll(tempList)
        }
    }

    fun fetchBWServiceManagement() {
        // Without a network it returns before setting the progress flag, so a later call can still
        // run.
        val isInternetAvailable = networkStateReceiver.activeNetworkEvent.hasNetwork
        if (!isInternetAvailable) return
        // This flag prevents overlapping loads. It is set before the load is scheduled and is
        // cleared when the load ends, whether it succeeds or fails.
        synchronized(this) {
            if (isProgressBWServiceManagement) return
            isProgressBWServiceManagement = true
        }

        // Runs as one unit: a service missing from the list leaves its field unchanged, and an
        // exception in one load skips all later loads.
        val callable: Callable<Unit> = Callable {
            if (isServiceSupported("BroadWorks Anywhere")) broadWorksAnywhere = BroadWorksConnectionManager.loadBroadWorksAnywhere(getBWUserName(), getBWPassword(), getBWServer())
            if (isServiceSupported("Call Forwarding Always")) callForwardingAlways = BroadWorksConnectionManager.loadCallForwardingAlways(getBWUserName(), getBWPassword(), getBWServer())
            if (isServiceSupported("Call Forwarding Busy")) callForwardingBusy = BroadWorksConnectionManager.loadCallForwardingBusy(getBWUserName(), getBWPassword(), getBWServer())
            if (isServiceSupported("Call Forwarding No Answer")) callForwardingNoAnswer = BroadWorksConnectionManager.loadCallForwardingNoAnswer(getBWUserName(), getBWPassword(), getBWServer())
            if (isServiceSupported("Do Not Disturb")) dnd = BroadWorksConnectionManager.loadDoNotDisturb(getBWUserName(), getBWPassword(), getBWServer())
            if (isServiceSupported("Remote Office")) remoteOffice = BroadWorksConnectionManager.loadRemoteOffice(getBWUserName(), getBWPassword(), getBWServer())
            if (isServiceSupported("Simultaneous Ring Personal")) simultaneousRingPersonal = BroadWorksConnectionManager.loadSimultaneousRingPersonal(getBWUserName(), getBWPassword(), getBWServer())
        }
        // Errors are only logged; doFinally resets the flag on success or error.
        Single.fromCallable(callable).subscribeOn(Schedulers.io()).doFinally { isProgressBWServiceManagement = false }.subscribe({}, { Log.i("BroadworksModule", it.message) })
    }

    /**
     * The field is assigned before the !!, so a null result clears the cache and makes the Single
     * fail with NullPointerException; the other fetch methods below follow the same pattern.
     */
    fun fetchBroadWorksAnywhere(): Single<BroadWorksAnywhere> {
        val callable = Callable {
            broadWorksAnywhere = BroadWorksConnectionManager.loadBroadWorksAnywhere(getBWUserName(), getBWPassword(), getBWServer())
            broadWorksAnywhere!!
        }
        return Single.fromCallable(callable).subscribeOn(Schedulers.io())
    }

    /**
     * The cache is updated before the send and the send's result is not checked, so the cache can
     * differ from the server if the send fails; the other push methods below do the same.
     */
    fun pushBroadWorksAnywhere(newItem: BroadWorksAnywhere) {
        broadWorksAnywhere = newItem
        scope.launch {
            BroadWorksConnectionManager.setBroadWorksAnywhere(newItem, getBWUserName(), getBWPassword(), getBWServer())
        }
    }

    /**
     * The reload runs after the delete in the same coroutine, so the cached BroadWorks Anywhere
     * reflects the server after the change.
     */
    fun deleteBWBroadWorksAnywhereLocation(location: Location) {
        scope.launch {
            BroadWorksConnectionManager.deleteBroadWorksAnywhereLocation(getBWUserName(), getBWPassword(), getBWServer(), location.phoneNumber)
            fetchBroadWorksAnywhere().subscribe({}, { Log.i("BroadworksModule", it.message) })
        }
    }

    /**
     * The location is passed through as given, including null, and the same reload follows the
     * create.
     */
    fun createBWBroadWorksAnywhereLocation(broadWorksAnywhereLocation: BroadWorksAnywhereLocation?) {
        scope.launch {
            BroadWorksConnectionManager.createBroadWorksAnywhereLocation(broadWorksAnywhereLocation, getBWUserName(), getBWPassword(), getBWServer())
            fetchBroadWorksAnywhere().subscribe({}, { Log.i("BroadworksModule", it.message) })
        }
    }

    fun fetchCallForwardingAlways(): Single<CallForwardingAlways> {
        val callable = Callable {
            callForwardingAlways = BroadWorksConnectionManager.loadCallForwardingAlways(getBWUserName(), getBWPassword(), getBWServer())
            callForwardingAlways!!
        }
        return Single.fromCallable(callable).subscribeOn(Schedulers.io())
    }

    fun pushCallForwardingAlways(newItem: CallForwardingAlways) {
        callForwardingAlways = newItem
        scope.launch {
            BroadWorksConnectionManager.setCallForwardingAlways(newItem, getBWUserName(), getBWPassword(), getBWServer())
        }
    }

    fun fetchCallForwardingBusy(): Single<CallForwardingBusy> {
        val callable = Callable {
            callForwardingBusy = BroadWorksConnectionManager.loadCallForwardingBusy(getBWUserName(), getBWPassword(), getBWServer())
            callForwardingBusy!!
        }
        return Single.fromCallable(callable).subscribeOn(Schedulers.io())
    }

    fun pushCallForwardingBusy(newItem: CallForwardingBusy) {
        callForwardingBusy = newItem
        scope.launch {
            BroadWorksConnectionManager.setCallForwardingBusy(newItem, getBWUserName(), getBWPassword(), getBWServer())
        }
    }

    fun pushCallForwardingNoAnswer(newItem: CallForwardingNoAnswer) {
        callForwardingNoAnswer = newItem
        scope.launch {
            BroadWorksConnectionManager.setCallForwardingNoAnswer(newItem, getBWUserName(), getBWPassword(), getBWServer())
        }
    }

    fun fetchCallForwardingNoAnswer(): Single<CallForwardingNoAnswer> {
        val callable = Callable {
            callForwardingNoAnswer = BroadWorksConnectionManager.loadCallForwardingNoAnswer(getBWUserName(), getBWPassword(), getBWServer())
            callForwardingNoAnswer!!
        }
        return Single.fromCallable(callable).subscribeOn(Schedulers.io())
    }

    fun pushDnd(newItem: DoNotDisturb) {
        dnd = newItem
        scope.launch {
            BroadWorksConnectionManager.setDoNotDisturb(newItem, getBWUserName(), getBWPassword(), getBWServer())
        }
    }

    fun fetchDnd(): Single<DoNotDisturb> {
        val callable = Callable {
            dnd = BroadWorksConnectionManager.loadDoNotDisturb(getBWUserName(), getBWPassword(), getBWServer())
            dnd!!
        }
        return Single.fromCallable(callable).subscribeOn(Schedulers.io())
    }

    fun pushRemoteOffice(newItem: RemoteOffice) {
        remoteOffice = newItem
        scope.launch {
            BroadWorksConnectionManager.setRemoteOffice(newItem, getBWUserName(), getBWPassword(), getBWServer())
        }
    }

    fun fetchRemoteOffice(): Single<RemoteOffice> {
        val callable = Callable {
            remoteOffice = BroadWorksConnectionManager.loadRemoteOffice(getBWUserName(), getBWPassword(), getBWServer())
            remoteOffice!!
        }
        return Single.fromCallable(callable).subscribeOn(Schedulers.io())
    }

    fun pushSimultaneousRingPersonal(newItem: SimultaneousRingPersonal) {
        simultaneousRingPersonal = newItem
        scope.launch {
            BroadWorksConnectionManager.setSimultaneousRingPersonal(newItem, getBWUserName(), getBWPassword(), getBWServer())
        }
    }

    fun fetchSimultaneousRingPersonal(): Single<SimultaneousRingPersonal> {
        val callable = Callable {
            simultaneousRingPersonal = BroadWorksConnectionManager.loadSimultaneousRingPersonal(getBWUserName(), getBWPassword(), getBWServer())
            simultaneousRingPersonal!!
        }
        return Single.fromCallable(callable).subscribeOn(Schedulers.io())
    }

    /**
     * Nothing is returned or logged here, so a failure of this call is not reported to the caller.
     */
    fun callEnterpriseNumber(phoneNumber: String) {
        scope.launch {
            BroadWorksConnectionManager.callEnterpriseNumber(phoneNumber, getBWUserName(), getBWPassword(), getBWServer())
        }
    }

    /**
     * An empty query returns the cached list itself, so changes made by the caller alter the
     * cache. Otherwise a new list holds contacts whose first name, last name, extension, number or
     * mobile number contains the query case-insensitively; the else-if chain adds each contact
     * once, e.g. "12" matching both extension "1234" and number "5551212".
     */
    fun getDirectoryDataList(query: String = "") : ArrayList<BroadworksContact> {

        if (query.isEmpty()) return directoryDataList
        val mDirectoryDataList: ArrayList<BroadworksContact> = ArrayList()

        directoryDataList.forEach {
            if (it.firstName.contains(query, true)) {
                mDirectoryDataList.add(it)
            } else if (it.lastName.contains(query, true)) {
                mDirectoryDataList.add(it)
            } else if (it.extension.contains(query, true)) {
                mDirectoryDataList.add(it)
            } else if (it.number.contains(query, true)) {
                mDirectoryDataList.add(it)
            } else if (it.mobileNumber.contains(query, true)) {
                mDirectoryDataList.add(it)
            }
        }
        return mDirectoryDataList
    }

    /**
     * Returns the first case-insensitive match on uniqueIdentifier; a null id matches no contact
     * whose identifier is non-null.
     */
    fun getBWContactByUniqueIdentifier(id: String?): BroadworksContact? {
        Log.i(this::class.java.simpleName, "getBWContactByID $id")
        for (contact in directoryDataList)
            if (contact.uniqueIdentifier().equals(id, true)) return contact
        return null
    }

    /**
     * Leaves isProgressBWServiceManagement unchanged; it empties the service list so that
     * unsupported services stay null after the next load.
     */
    fun clearAll() {
        directoryDataList.clear()
        mAvailableServices.clear()
        callForwardingAlways = null
        callForwardingBusy = null
        callForwardingNoAnswer = null
        dnd = null
        remoteOffice = null
        simultaneousRingPersonal = null
        broadWorksAnywhere = null
    }

}
