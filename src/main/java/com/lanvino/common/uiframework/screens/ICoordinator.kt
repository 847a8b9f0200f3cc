package com.lanvino.common.uiframework.screens

import android.content.Intent
import android.os.Bundle

/**
 * The activity's top screen (an AbstractScreen implementing this): it hosts the other screens and moves between
 * them. Its screen manager hands it the intents the activity receives.
 */
interface ICoordinator {

    fun getVisibleScreens(): Collection<IScreenEnum>

    fun openDrawer()

    /** Navigation in the coordinator's content; [bundle] goes to the screen navigated to. */
    fun flow(bundle: Bundle?): ScreenFlow

    fun flow(): ScreenFlow = flow(null)

    fun handleIntent(intent: Intent)
}
