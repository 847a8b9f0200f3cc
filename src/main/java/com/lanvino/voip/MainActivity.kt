package com.lanvino.voip

import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.ui.main.misc.EMainScreenList

/** The launcher activity: the main coordinator (the tablet one on a large screen) with its drawer and the app's screens. */
class MainActivity : AbstractActivity() {
    override fun determineCoordinatorDescriptor() =
        if (AndroidUtils.Screen.isTablet(this)) EMainScreenList.TABLET_COORDINATOR else EMainScreenList.MAIN_COORDINATOR

    override fun getScreenBranding() = EScreenBranding.Main

    override fun getLayoutResourceId() = R.layout.activity_host
}
