/*
 * Presenter whose data property has no stored value: each read fetches quickResponseItems from
 * BriaGraph.quickResponseHelper again.
 */
package com.lanvino.voip.ui.main.settings.preferences

import com.lanvino.common.controller.phone.QuickResponsePreferenceItem
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter

class QuickResponsePreferencePresenter : AbstractPresenter() {
    val data: List<QuickResponsePreferenceItem> get() = BriaGraph.quickResponseHelper.quickResponseItems
}
