package com.lanvino.voip

import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.ui.main.misc.EMainScreenList

/** The activity of the call screen; the call notifications and the call actions lead here. */
class CallActivity : AbstractActivity() {
    override fun determineCoordinatorDescriptor() = EMainScreenList.CALL_COORDINATOR

    override fun getScreenBranding() = EScreenBranding.Call

    override fun getLayoutResourceId() = R.layout.activity_host
}
