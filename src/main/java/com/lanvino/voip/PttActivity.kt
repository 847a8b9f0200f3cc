package com.lanvino.voip

import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.ui.main.misc.EMainScreenList

/** The activity of the push-to-talk screen; push-to-talk sessions and their notification lead here. */
class PttActivity : AbstractActivity() {
    override fun determineCoordinatorDescriptor() = EMainScreenList.PTT_CALL

    override fun getScreenBranding() = EScreenBranding.Call

    override fun getLayoutResourceId() = R.layout.activity_host
}
