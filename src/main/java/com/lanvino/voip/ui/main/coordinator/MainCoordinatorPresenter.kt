package com.lanvino.voip.ui.main.coordinator

import com.lanvino.common.modules.BriaGraph
import io.reactivex.Flowable

/** The phone coordinator's presenter, and the base of the tablet coordinator's. */
open class MainCoordinatorPresenter : AbstractMainCoordinatorPresenter() {
    /** How many conversations have unread messages: the count on the navigation's messages item. */
    val unreadThreadCount: Flowable<Int> get() = BriaGraph.imData.getNumberOfUnreadThreadsFlowable()
}
