package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.messagingandpresence.ChatInitializer
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.Avatar
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.Flowables

/**
 * The buddies tab: the XMPP buddies by name with their presence; all of them or those online (the contacts screen's
 * spinner), in one list or under their roster groups (its menu's switcher); the search narrows them by name.
 */
class RosterTabScreen : ContactListTabScreen<RosterTabPresenter>(), ICareAboutOnlineFilter, INeedsGroupSwitcher {
    override fun getPresenterClass() = RosterTabPresenter::class.java

    override fun getTitle(): String = getString(R.string.tSwitchToBuddies)

    override val rowOpens = EMainScreenList.CONVERSATION

    override var buddyAvailability: BuddyAvailability
        get() = presenter.availability.value!!
        set(value) = presenter.availability.onNext(value)

    override val isGrouped: Boolean get() = presenter.grouped.value!!

    override fun toggle() = presenter.grouped.onNext(!isGrouped)
}

class RosterTabPresenter : ContactListTabPresenter() {
    val availability: BehaviorProcessor<BuddyAvailability> = BehaviorProcessor.createDefault(BuddyAvailability.All)
    val grouped: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false)

    /** Online: any status above offline. A buddy in several groups shows in each; one in none, under "no group" last. */
    override val rows = Flowables.combineLatest(BriaGraph.xmppBuddies.buddiesFlowable, search, availability, grouped) { buddies, query, availability, grouped ->
        val shown = buddies.filter {
            (availability == BuddyAvailability.All || it.presence.status > EPresenceStatus.AppearOffline) && it.formattedNames.nameForDisplay.contains(query, true)
        }.sortedBy { it.formattedNames.nameForSorting }
        if (!grouped) shown.map(::row)
        else shown.flatMap { buddy -> buddy.groups.ifEmpty { listOf(null) }.map { it to buddy } }.groupBy({ it.first }, { it.second })
            .toSortedMap(nullsLast()).flatMap { (group, members) -> listOf(ContactTabRow(group ?: getString(R.string.tNoGroup), header = true)) + members.map(::row) }
    }

    private fun row(buddy: XmppBuddy) =
        ContactTabRow(buddy.formattedNames.nameForDisplay, Avatar.of(buddy), buddy.presence.status.iconResourceId, bundle = ChatInitializer.bundleFor(buddy))
}
