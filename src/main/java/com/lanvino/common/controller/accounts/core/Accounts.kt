/*
 * Keeps the account list in memory, loaded once from a JSON array in shared preferences and
 * rewritten in full on every change. lock guards the list, nextId and primaryId; saveLock makes
 * saves run one at a time. Registration managers exist only after initRegistration sets the phone;
 * from then on creating, enabling or updating an account can register it, subject to the licence
 * checker. Changes go to change observers and registration events to state observers, both held
 * weakly.
 */
package com.lanvino.common.controller.accounts.core

import android.content.Context
import com.counterpath.sdk.SipPhone
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.IRegistrationManagerObserver
import com.lanvino.common.controller.accounts.core.registration.SipRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.XmppRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue
import com.lanvino.common.util.SyncObservableDelegate
import org.json.JSONArray
import org.json.JSONObject
import java.util.EnumMap

/**
 * The accounts, stored in the app's preferences (temporary ones excepted). Registration starts with
 * initRegistration: from then on SIP and XMPP accounts have a registration manager, and enabled ones register whenever
 * the licence check allows it.
 */
class Accounts(context: Context) : IAccounts {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val lock = Any()
    private val saveLock = Any()
    private val accounts = ArrayList<Account>()
    /**
     * Ids only grow and are persisted with the list, so a deleted account's id is never handed out
     * again; a fresh install starts at 1.
     */
    private var nextId = preferences.getInt(KEY_NEXT_ID, 1)
    /**
     * -1 means no primary has been chosen; getPrimaryAccount then falls back to the first
     * candidate.
     */
    private var primaryId = preferences.getInt(KEY_PRIMARY, -1)
    /**
     * Observers are attached weakly, so a caller has to keep its own reference to an observer for
     * it to keep receiving calls.
     */
    private val changeObservers = SyncObservableDelegate<IAccountsChangeObserver>()
    private val stateObservers = SyncObservableDelegate<IAccountsStateObserver>()
    /**
     * Both fields stay null until initRegistration; while they are null, startRegistration and
     * register return without doing anything.
     */
    @Volatile
    private var phone: SipPhone? = null
    @Volatile
    private var licenseChecker: ILicenseChecker? = null

    init {
        val stored = JSONArray(preferences.getString(KEY_ACCOUNTS, "[]"))
        for (i in 0 until stored.length()) {
            val json = stored.getJSONObject(i)
            val values = json.getJSONObject("settings")
            val settings = EnumMap<EAccountSetting, AbstractSettingValue>(EAccountSetting::class.java)
            for (name in values.keys()) {
                // Stored setting names that getValue cannot map are skipped on load.
                val setting = EAccountSetting.getValue(name) ?: continue
                settings[setting] = setting.type.instance.apply { deserialize(values.getString(name)) }
            }
            // valueOf throws on an unknown type name, and the JSON getters throw on a missing key,
            // so one malformed entry makes construction fail.
            val data = AccountData(EAccountType.valueOf(json.getString("type")), settings)
            // Stored accounts are never temporary and start without a registration manager;
            // startRegistration adds one later.
            accounts.add(Account(json.getInt("id"), json.getString("identifier"), data, false, json.getBoolean("enabled")))
        }
    }

    /** Starts registration on [sipPhone]: enabled SIP accounts register if [licenseChecker] says the app is licensed. */
    fun initRegistration(sipPhone: SipPhone, licenseChecker: ILicenseChecker, startedInBackground: Boolean) {
        AccountsLog.i(TAG, "initRegistration, started in background: $startedInBackground")
        this.licenseChecker = licenseChecker
        phone = sipPhone
        getAccounts().forEach { startRegistration(it) }
    }

    /** Gives a SIP account its registration manager (once registration has started) and registers it if enabled. */
    private fun startRegistration(account: Account) {
        val sipPhone = phone ?: return
        // The manager is made once and kept. A disabled account gets one too, so enabling it later
        // only has to register. Types other than SIP and XMPP get none and so report Unregistered.
        if (account.registrationManager == null) {
            account.registrationManager = when (account.type) {
                EAccountType.Sip -> SipRegistrationManager(sipPhone, account.data, RegistrationObserver(account))
                EAccountType.Xmpp -> XmppRegistrationManager(sipPhone, account.data, RegistrationObserver(account))
                else -> null
            }
        }
        if (account.isEnabled) register(account)
    }

    private fun register(account: Account) {
        val manager = account.registrationManager ?: return
        // Checked on every register call; a null checker, as before initRegistration, also blocks
        // registering.
        if (licenseChecker?.isLicensed() != true) {
            AccountsLog.w(TAG, "Not licensed: $account does not register")
            return
        }
        manager.register()
    }

    /**
     * Hands out a copy, so callers and the filter lookups below iterate without holding the lock
     * while the list changes.
     */
    override fun getAccounts(): List<Account> = synchronized(lock) { accounts.toList() }

    override fun getAccounts(filter: IAccountsFilter): List<Account> = getAccounts().filter { filter.accept(it) }

    override fun getAccount(filter: IAccountsFilter): Account? = getAccounts().firstOrNull { filter.accept(it) }

    override fun getAccount(id: Int): Account? = getAccount { it.id == id }

    override fun getAccount(identifier: String?): Account? = getAccount { it.identifier == identifier }

    override fun getPrimaryAccount(): Account? {
        val candidates = getAccounts { !it.isTemporary && it.type == EAccountType.Sip && it.isEnabled }
        // For example, if primaryId 3 names a disabled account, the first enabled stored SIP
        // account is returned instead; with no candidates the result is null.
        return candidates.firstOrNull { it.id == primaryId } ?: candidates.firstOrNull()
    }

    override fun setPrimaryAccount(account: Account?) {
        synchronized(lock) { primaryId = account?.id ?: -1 }
        save()
        notifyChanged(AccountsChangeInfo())
    }

    override fun isPrimaryAccount(account: Account?) = account != null && getPrimaryAccount() === account

    override fun createAccount(template: AccountTemplate) = create(template, false)

    override fun createTemporaryAccount(template: AccountTemplate) = create(template, true)

    private fun create(template: AccountTemplate, temporary: Boolean): AccountCreateResult {
        val settings = EnumMap<EAccountSetting, AbstractSettingValue>(EAccountSetting::class.java)
        // Each value is copied, so changing the account's settings never changes the template's
        // own setting objects.
        template.settings.forEach { (setting, value) -> settings[setting] = value.copy() }
        val data = AccountData(template.accountType, settings)
        val account = synchronized(lock) {
            val userAtDomain = "${data.getStr(EAccountSetting.UserName)}@${data.getStr(EAccountSetting.Domain)}"
            if (accounts.any { it.type == data.accountType && it.userAtDomain.equals(userAtDomain, ignoreCase = true) }) {
                // This return leaves create from inside the lock without using up an id.
                return AccountCreateResult(null, AccountCreateResult.AlreadyExists)
            }
            Account(nextId++, "${data.accountType}:$userAtDomain", data, temporary, false).also { accounts.add(it) }
        }
        // Saved before observers hear of it. A temporary account is left out of the stored list,
        // but the advanced nextId is still written.
        save()
        AccountsLog.i(TAG, "Created $account")
        startRegistration(account)
        notifyChanged(AccountsChangeInfo(addedAccounts = listOf(account)))
        return AccountCreateResult(account, null)
    }

    override fun enableAccount(account: Account) {
        if (account.isEnabled) return
        account.isEnabled = true
        changed(account)
        startRegistration(account)
    }

    override fun disableAccount(account: Account) {
        if (!account.isEnabled) return
        account.isEnabled = false
        changed(account)
        // The manager is kept after unregistering, so enabling the account again reuses it.
        account.registrationManager?.unregister()
    }

    override fun updateAccount(account: Account, transaction: AccountData.Transaction) {
        // The changes are applied even to a disabled account; the account is saved and announced
        // only when some value actually changed.
        val updated = transaction.apply()
        if (updated.isEmpty()) return
        changed(account)
        // Only an enabled account with a manager re-registers, and only after a change to user
        // name, password, domain or display name; register checks the licence again.
        if (account.isEnabled && updated.any { it in SIP_LOGIN }) {
            account.registrationManager?.let {
                it.unregister()
                register(account)
            }
        }
    }

    override fun deleteAccount(account: Account) {
        // remove returns false for an account already gone, so a second delete does nothing.
        if (synchronized(lock) { !accounts.remove(account) }) return
        // Destroyed rather than unregistered, since nothing reaches this manager once the account
        // has been removed.
        account.registrationManager?.destroy()
        save()
        AccountsLog.i(TAG, "Deleted $account")
        notifyChanged(AccountsChangeInfo(removedAccounts = listOf(account)))
    }

    private fun changed(account: Account) {
        save()
        notifyChanged(AccountsChangeInfo(updatedAccounts = listOf(account)))
    }

    private fun notifyChanged(changes: AccountsChangeInfo) = changeObservers.notifyObservers { it.onAccountsChanged(changes) }

    override fun attachChangeObserver(observer: IAccountsChangeObserver) = changeObservers.attachWeakObserver(observer)

    override fun detachChangeObserver(observer: IAccountsChangeObserver) = changeObservers.detachObserver(observer)

    override fun attachStateObserver(observer: IAccountsStateObserver) = stateObservers.attachWeakObserver(observer)

    override fun detachStateObserver(observer: IAccountsStateObserver) = stateObservers.detachObserver(observer)

    /**
     * Saves run one at a time, so snapshots reach the preferences editor in the order they were
     * taken.
     */
    private fun save() = synchronized(saveLock) {
        val json = JSONArray()
        // Only the snapshot is taken under lock. Serializing happens outside it, with each
        // settings map locked the same way AccountData locks it.
        val (stored, next, primary) = synchronized(lock) { Triple(accounts.filter { !it.isTemporary }, nextId, primaryId) }
        for (account in stored) {
            val values = JSONObject()
            synchronized(account.data.accountSettings) {
                account.data.accountSettings.forEach { (setting, value) -> values.put(setting.name, value.serialize()) }
            }
            json.put(JSONObject().put("id", account.id).put("identifier", account.identifier)
                .put("type", account.type.name).put("enabled", account.isEnabled).put("settings", values))
        }
        // apply writes asynchronously; for the rest of the run the in-memory list is what callers
        // see.
        preferences.edit().putString(KEY_ACCOUNTS, json.toString()).putInt(KEY_NEXT_ID, next).putInt(KEY_PRIMARY, primary).apply()
    }

    /** Passes an account's registration news to the state observers, and keeps what registration wrote into it. */
    private inner class RegistrationObserver(private val account: Account) : IRegistrationManagerObserver {
        override fun onChannelStateChanged(channelId: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) =
            stateObservers.notifyObservers { it.onChannelStateChanged(account, channelId, state) }

        override fun onStateChanged(state: ERegistrationState) {
            AccountsLog.i(TAG, "$account: $state")
            stateObservers.notifyObservers { it.onStateChanged(account, state) }
        }

        override fun onUpdateRequested(updatedSettings: Set<EAccountSetting>) {
            // Events from a manager whose account was deleted meanwhile are dropped, so a removed
            // account is not saved back.
            if (synchronized(lock) { account !in accounts }) return
            changed(account)
            // Only state observers that also implement IAccountObserver hear the request.
            stateObservers.notifyObservers { (it as? IAccountObserver)?.onUpdateRequested(account, updatedSettings) }
        }
    }

    companion object {
        private const val TAG = "Accounts"
        private const val PREFERENCES = "accounts"
        private const val KEY_ACCOUNTS = "accounts"
        private const val KEY_NEXT_ID = "nextId"
        private const val KEY_PRIMARY = "primaryId"
        /** The settings an SDK account registers with. */
        private val SIP_LOGIN = setOf(EAccountSetting.UserName, EAccountSetting.Password, EAccountSetting.Domain, EAccountSetting.DisplayName)

        /**
         * The volatile field lets get skip the lock once the instance exists; the second check
         * inside the lock stops two threads from each building an instance.
         */
        @Volatile
        private var instance: Accounts? = null

        /** The app's accounts, made on first use. */
        @JvmStatic
        fun get(context: Context): IAccounts =
            instance ?: synchronized(this) { instance ?: Accounts(context.applicationContext).also { instance = it } }
    }
}
