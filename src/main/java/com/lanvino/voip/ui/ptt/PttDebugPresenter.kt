/*
 * Feeds a push-to-talk debug screen: exposes debug text as a flow that skips repeated values, and
 * lets the screen ask the PTT service to query endpoints, with both dependencies read from
 * BriaGraph on each access.
 */
package com.lanvino.voip.ui.ptt

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttDebug
import com.lanvino.common.pushtotalk.PttService
import com.lanvino.common.uiframework.presenters.AbstractKotlinPresenter

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

class PttDebugPresenter : AbstractKotlinPresenter() {

    private val pttDebug: PttDebug
        get() = BriaGraph.pttDebug

    private val pttService: PttService
        get() = BriaGraph.pttService

    val debugInfos: Flow<String>
        get() = pttDebug.debugTextStateFlow.distinctUntilChanged()

    fun queryEndpoints() {
        pttService.queryEndpoints()
    }
}
