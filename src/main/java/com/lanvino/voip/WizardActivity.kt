/*
 * Supplies AbstractActivity with the wizard coordinator, the Wizard branding and the shared
 * activity_host layout.
 */
package com.lanvino.voip

import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.ui.main.misc.EMainScreenList

/** The activity of the set-up wizard. */
class WizardActivity : AbstractActivity() {
    override fun determineCoordinatorDescriptor() = EMainScreenList.WIZARD_COORDINATOR

    override fun getScreenBranding() = EScreenBranding.Wizard

    override fun getLayoutResourceId() = R.layout.activity_host
}
