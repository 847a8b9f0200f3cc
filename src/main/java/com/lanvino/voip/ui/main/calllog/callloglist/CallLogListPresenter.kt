package com.lanvino.voip.ui.main.calllog.callloglist

import com.lanvino.common.analytics.DialSourceConstants
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter.ToastInfo.Length
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter.ToastInfo.Text
import com.lanvino.common.util.Log
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.CallLogContact
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.GroupItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.PttGroupItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.SipGroupItem
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.reactive.asFlow

/**
 * Entries of both logs (each newest first) merged newest first, then cut into runs of consecutive entries with one
 * party: calls with the same number on the same account, push-to-talk sessions of the same kind with the same channel
 * or person. A call and a session never share a run.
 */
internal fun groupConsecutive(calls: List<CallLogEntity>, sessions: List<PttCallLogEntity>): List<List<Any>> {
    val merged = (calls.map { it.date to it } + sessions.map { it.date to it }).sortedByDescending { it.first }.map { it.second }
    val groups = ArrayList<MutableList<Any>>()
    merged.forEach { entry ->
        val last = groups.lastOrNull()?.last()
        val same = when {
            last is CallLogEntity && entry is CallLogEntity ->
                last.numberForContacts == entry.numberForContacts && last.accountDomain == entry.accountDomain
            last is PttCallLogEntity && entry is PttCallLogEntity ->
                last.sessionType == entry.sessionType && last.sipUriOrChannel == entry.sipUriOrChannel
            else -> false
        }
        if (same) groups.last().add(entry) else groups.add(mutableListOf(entry))
    }
    return groups
}

/** The call history: the call log and the push-to-talk log, read, called back from and deleted. */
class CallLogListPresenter : AbstractKotlinPresenter() {

    private val callLogRepo get() = BriaGraph.callLogRepo
    private val pttCallLogRepo get() = BriaGraph.pttCallLogRepo
    private val disposables = CompositeDisposable()

    /**
     * The rows, newest first, again on each change of either log. The call log is asked for on each collection, so
     * the rows come from the backend the settings name then (BroadWorks, remote sync or this device).
     */
    val groups: Flow<List<GroupItem>>
        get() = combine(callLogRepo.getAll().asFlow(), pttCallLogRepo.changes().asFlow()) { calls, sessions ->
            groupConsecutive(calls, sessions).map { group ->
                if (group.first() is CallLogEntity) sipGroup(group.filterIsInstance<CallLogEntity>())
                else pttGroup(group.filterIsInstance<PttCallLogEntity>())
            }
        }.flowOn(Dispatchers.IO)

    private fun sipGroup(calls: List<CallLogEntity>): SipGroupItem {
        val newest = calls.first()
        val account = BriaGraph.accounts.accounts.firstOrNull { it.userAtDomain == newest.accountDomain }
        val address = newest.numberForContacts.let { if ('@' in it) it else "$it@${newest.accountDomain.substringAfter('@')}" }
        val buddy = BriaGraph.sipBuddies.findByRemoteAddress(address)
        return SipGroupItem(calls, CallLogContact(buddy?.contact ?: BriaGraph.contactsManager.findContactByNumber(newest.numberForContacts)), buddy,
            isVoiceMail = account != null && account.getStr(EAccountSetting.VMNumber).orEmpty().let { it.isNotEmpty() && it == newest.number },
            accountName = account?.getStr(EAccountSetting.AccountName)?.ifEmpty { null } ?: newest.accountDomain,
            isCallButtonVisible = !BriaGraph.pushToTalk.pttOnly)
    }

    private fun pttGroup(sessions: List<PttCallLogEntity>): PttGroupItem {
        val newest = sessions.first()
        val address = newest.sipUriOrChannel.takeIf { it.startsWith("sip:") }?.removePrefix("sip:")
        val buddy = address?.let { BriaGraph.sipBuddies.findByRemoteAddress(it) }
        val pushToTalk = BriaGraph.pushToTalk
        return PttGroupItem(sessions.map { PttGroupItem.Item(it) }, CallLogContact(buddy?.contact ?: address?.let { BriaGraph.contactsManager.findContactByNumber(it) }), buddy,
            isCallButtonVisible = pushToTalk.isEnabled &&
                if (newest.sessionType == PttSessionType.ONE_TO_MANY) pushToTalk.areChannelsEnabled else pushToTalk.isOneToOneEnabled)
    }

    /** Calls the group's party back, on the account of its newest call (else the primary one). */
    fun callBack(group: SipGroupItem) {
        val newest = group.items.first()
        val phoneCtrl = BriaGraph.phoneCtrl
        val account = BriaGraph.accounts.accounts.firstOrNull { it.userAtDomain == newest.accountDomain }
        if (!phoneCtrl.call(group.numberForContacts, account, newest.remoteDisplayName, DialSourceConstants.HISTORY)) {
            phoneCtrl.lastError?.let { toast(ToastInfo(Length.Long, Text.Literal(it.description))) }
        }
    }

    /** Starts the group's push-to-talk session again: its channel, or the one person. */
    fun startPttSession(group: PttGroupItem) {
        val newest = group.items.first().entity
        val pttConversations = BriaGraph.pttConversations
        if (newest.sessionType == PttSessionType.ONE_TO_MANY) pttConversations.openDialogForChannelId(newest.sipUriOrChannel)
        else pttConversations.openDialogForOneToOne(PttIdentity(if (newest.sipUriOrChannel.startsWith("xmpp:")) PttIdentity.Type.Xmpp else PttIdentity.Type.Sip,
            newest.sipUriOrChannel.substringAfter(':'), newest.displayName))
    }

    /** The history was seen: its missed calls and sessions are read. */
    fun markAllRead() = execute(Completable.mergeArray(callLogRepo.markAllRead(), pttCallLogRepo.markAllAsSeen()))

    fun delete(group: GroupItem) = execute(when (group) {
        is SipGroupItem -> callLogRepo.delete(group.items.toMutableList()).ignoreElement()
        else -> pttCallLogRepo.delete((group as PttGroupItem).items.map { it.entity }).ignoreElement()
    })

    fun deleteAll() = execute(Completable.mergeArray(callLogRepo.deleteAll().ignoreElement(), pttCallLogRepo.deleteAll().ignoreElement()))

    private fun execute(work: Completable) {
        work.subscribe({}, { Log.fail(TAG, it) }).addTo(disposables)
    }

    override fun onDestroy() {
        disposables.clear()
    }

    private companion object {
        const val TAG = "CallLogListPresenter"
    }
}
