package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.rx2.asFlow

/** Changing the own presence (status and note) through the graph's own presence manager. */
class PresenceChangePresenter : AbstractKotlinPresenter() {
    enum class EditingIsPossible { No_FeatureMissing, No_AcccountMissing, Yes }

    /** Whether the presence can be changed: the feature must be on and a registered account must publish presence. */
    class EditabilityDecider(private val settings: Settings, private val accounts: IAccounts) {
        fun canChangeAnything() = when {
            !settings.getBool(ESetting.ImPresence) -> EditingIsPossible.No_FeatureMissing
            accounts.accounts.none {
                it.state == ERegistrationState.Registered && (it.type == EAccountType.Xmpp || it.getBool(EAccountSetting.IsIMPresence))
            } -> EditingIsPossible.No_AcccountMissing
            else -> EditingIsPossible.Yes
        }
    }

    private val ownPresenceManager get() = BriaGraph.ownPresenceManager

    /** The statuses the user can choose, most reachable first (Unknown and Offline are only seen, never chosen). */
    val statuses = EPresenceStatus.entries.filter { it != EPresenceStatus.Unknown && it != EPresenceStatus.Offline }.reversed()

    val presence: OwnPresence get() = ownPresenceManager.presence

    /** The current presence, then each change. */
    val presenceFlow: Flow<OwnPresence> get() = ownPresenceManager.presenceObservable.asFlow()

    fun changePresence(status: EPresenceStatus, note: String) = ownPresenceManager.changePresence(status, note)
}
