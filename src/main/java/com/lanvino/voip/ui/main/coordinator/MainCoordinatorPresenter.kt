package com.lanvino.voip.ui.main.coordinator

import com.lanvino.common.modules.BriaGraph
import io.reactivex.Flowable

/** The phone coordinator's presenter. */
class MainCoordinatorPresenter : AbstractMainCoordinatorPresenter() {
    /** How many conversations have unread messages: the count on the navigation's messages item. */
    val unreadThreadCount: Flowable<Int> get() = BriaGraph.imData.getNumberOfUnreadThreadsFlowable()
}
