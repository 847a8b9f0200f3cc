/*
 * Builds the call-screen and messaging presenters by pulling their dependencies from BriaGraph.
 * Two members are lazy singletons, built once on first access. The rest are factory functions that
 * construct a new widget on every call, so a caller that needs one shared instance must keep the
 * result itself.
 */
package com.lanvino.voip

import com.lanvino.common.controller.phone.CallQualityObservable
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.call.presenters.AccountBarWidget
import com.lanvino.voip.ui.call.presenters.CallQualityWidget
import com.lanvino.voip.ui.call.presenters.CallStateWidget
import com.lanvino.voip.ui.call.presenters.EncryptionSymbolWidget
import com.lanvino.voip.ui.call.presenters.MergeCallsWidget
import com.lanvino.voip.ui.call.presenters.SwapCallsWidget
import com.lanvino.voip.ui.main.accounts.AccountIcons
import com.lanvino.voip.ui.main.coordinator.AccountStatusWidget
import com.lanvino.voip.ui.main.im.PresenceChangePresenter
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsAdapter
import kotlinx.coroutines.reactive.asFlow

object BriaSipGraph {
    /**
     * Settings and accounts are read from BriaGraph on first access only, and that decider is kept
     * for all later reads.
     */
    val imStatusChangePresenterEditabilityDecider: PresenceChangePresenter.EditabilityDecider by lazy {
        PresenceChangePresenter.EditabilityDecider(BriaGraph.settings, BriaGraph.accounts)
    }

    val accountIcons: AccountIcons by lazy { AccountIcons() }

    /**
     * spanForeColor is the only value the caller supplies and is passed straight to the adapter;
     * the other four arguments come from BriaGraph.
     */
    fun chatRoomMentionsAdapter(spanForeColor: Int): ChatRoomMentionsAdapter {
        return ChatRoomMentionsAdapter(
            xmppBuddies = BriaGraph.xmppBuddies,
            presentable = BriaGraph.imListAdapterMentionsHelper,
            chatRepo = BriaGraph.CHAT_REPO,
            chatRoomApi = BriaGraph.chatRoomApi,
            spanForeColor = spanForeColor
        )
    }

    fun callQualityWidget(): CallQualityWidget {
        return CallQualityWidget(
            settings = BriaGraph.settings,
            callQualityFlow = CallQualityObservable.getFlowable().asFlow(),
            callsApi = BriaGraph.phoneCtrl.callsApi
        )
    }

    fun encryptionSymbolWidget(): EncryptionSymbolWidget {
        return EncryptionSymbolWidget(
            callsApi = BriaGraph.phoneCtrl.callsApi,
            accounts = BriaGraph.accounts
        )
    }

    fun accountBarWidget(): AccountBarWidget {
        return AccountBarWidget(
            settings = BriaGraph.settings,
            accounts = BriaGraph.accounts,
            callsApi = BriaGraph.phoneCtrl.callsApi,
        )
    }

    fun swapCallsWidget(): SwapCallsWidget {
        // Needs only the calls API, unlike the other call widgets, which also take settings or
        // accounts.
        return SwapCallsWidget(callsApi = BriaGraph.phoneCtrl.callsApi)
    }

    fun mergeCallsWidget(): MergeCallsWidget {
        return MergeCallsWidget(
            settings = BriaGraph.settings,
            coloring = BriaGraph.coloring,
            callsApi = BriaGraph.phoneCtrl.callsApi,
        )
    }

    fun callStateWidget(): CallStateWidget {
        return CallStateWidget(
            settings = BriaGraph.settings,
            callsApi = BriaGraph.phoneCtrl.callsApi,
        )
    }

    fun accountStatusWidget(): AccountStatusWidget {
        // Unlike the call widgets, this one takes accounts as a stream and the remote call-log
        // storage rather than the calls API.
        return AccountStatusWidget(
            callLogRemoteStorage = BriaGraph.remoteCallLogStorage,
            accountsFlowable = BriaGraph.accountsFlowable,
            settings = BriaGraph.settings
        )
    }
}
