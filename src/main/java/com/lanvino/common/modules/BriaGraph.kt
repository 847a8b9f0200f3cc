package com.lanvino.common.modules

import androidx.room.Room
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.repository.PttCallLogRepo
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.util.AccountsFlowable
import com.lanvino.common.util.rx.RxSettingsOwner
import com.lanvino.voip.VoipApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The app's graph: the one instance of each controller, store and helper that the screens and controllers share.
 * Each is created on first use; [application] is set by the Application before anything reads the graph.
 */
object BriaGraph {
    lateinit var application: VoipApplication

    val settings: Settings by lazy { Settings.get(application) }
    val guiVisibilityStore by lazy { GuiVisibilityStore(settings) }
    val rxSettingsOwner by lazy { RxSettingsOwner(settings) }

    /** The scope of work that lives as long as the app. */
    val appScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Default) }

    // accounts, provisioning, licence, permissions
    val accounts: IAccounts by lazy { Accounts.get(application) }
    val accountsFlowable by lazy { AccountsFlowable(accounts, appScope) }
    val clientConfig by lazy { ClientConfig(application) }
    val permissionChecker by lazy { PermissionChecker(application) }
    val permissionsObservable by lazy { PermissionsObservable(permissionChecker) }
    val provisioning by lazy { Provisioning(settings) }
    val licenseController by lazy { LicenseController() }

    // Call history
    val backgroundOrForegroundObservable by lazy { BackgroundOrForegroundObservable(application) }
    val callLogDatabase by lazy { Room.databaseBuilder(application, CallLogDatabase::class.java, "calllog.db").build() }
    val pttCallLogRepo by lazy { PttCallLogRepo(callLogDatabase, settings, rxSettingsOwner) }

    // instant messages, buddies and presence
    val ownPresenceManager by lazy { OwnPresenceManager(accounts) }

    // BroadWorks
    val billingCtrl by lazy { BillingCtrl() }
    val networkStateReceiver by lazy { NetworkStateReceiver(application) }
    val toaster by lazy { Toaster(application, backgroundOrForegroundObservable) }
}
