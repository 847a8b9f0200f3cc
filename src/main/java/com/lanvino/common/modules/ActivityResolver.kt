package com.lanvino.common.modules

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.ESetting

/**
 * Tells which activity an intent belongs to. The intent returned targets that activity and names it in the extra
 * ACTIVITY_NAME (its simple class name); an activity that finds another name there hands the intent on and finishes.
 * With provisioning on, a user not logged in goes to the wizard (the log-in), unless the intent carries AVOID_WIZARD.
 * Call-screen actions belong to the call activity; anything else, and any activity being recreated, stays where it is.
 */
class ActivityResolver {

    fun convertIntent(intent: Intent, savedInstanceState: Bundle?, activity: Activity): Intent {
        val target = when {
            BriaGraph.settings.getBool(ESetting.FeatureProvisioning) && !intent.getBooleanExtra(AVOID_WIZARD, false)
                && BriaGraph.provisioning.loginState != EProvisioningState.LoggedIn -> ModuleClassFinder.getInstance().wizardActivityClass
            savedInstanceState == null && intent.action in CALL_ACTIONS -> ModuleClassFinder.getInstance().callActivityClass
            else -> activity.javaClass
        }
        return Intent(intent).setClass(activity, target).putExtra(ACTIVITY_NAME, target.simpleName)
    }

    private companion object {
        const val ACTIVITY_NAME = "ACTIVITY_NAME"
        const val AVOID_WIZARD = "AVOID_WIZARD"

        /** What the call notifications send (to the call activity, which owns the call screen). */
        val CALL_ACTIONS = setOf(
            "com.lanvino.voip.action.ACTIVE_CALL",
            "com.lanvino.voip.action.ACTIVE_CALL_NOTIFICATION",
            "CALL_ACTIVITY_ANSWER",
            "CALL_ACTIVITY_DECLINE",
        )
    }
}
