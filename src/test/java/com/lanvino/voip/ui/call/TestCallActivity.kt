package com.lanvino.voip.ui.call

import com.lanvino.common.R
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.IScreenBranding

/** The call activity as CallActivity makes it, with the test's screen list. */
class TestCallActivity : AbstractActivity() {
    override fun determineCoordinatorDescriptor() = ECallTestScreen.CALL_COORDINATOR
    override fun getScreenBranding() = object : IScreenBranding {}
    override fun getLayoutResourceId() = R.layout.activity_screen_host
}
