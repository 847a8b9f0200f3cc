package com.lanvino.common.uiframework.screens

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.activities.EActivityState
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.popups.ScreenHolder
import com.lanvino.common.uiframework.screens.AbstractScreen.EScreenState
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log

/**
 * Creates, shows and ends the screens of one activity. A screen is made for its descriptor (IScreenEnum.screenClass),
 * shown in a container, a ScreenHolderDialog or a pager tab, and kept in the activity's lifecycle state: every step
 * (onCreate, onStart, onResume, onPause, onStop, onDestroy) is checked with EScreenState.canTransitionTo against the
 * activity's state. The first screen shown that implements ICoordinator is the coordinator. A screen hidden while the
 * activity lives on, or while it finishes, loses its presenter; one ended by the activity's recreation keeps it for
 * the new screen. Saved state: every screen writes into the activity's bundle, which comes back to onCreate with
 * "KEY_SAVED_STATE" set.
 */
class ScreenManager(val activity: AbstractActivity) {

    private class Entry(val screen: AbstractScreen<*, *>, val container: ViewGroup, val holder: ScreenHolder?) {
        /** The highest state the holder allows (a pager tab that is not selected stays paused). */
        var cap = EScreenState.RESUMED
    }

    val handler = Handler(Looper.getMainLooper())

    var screenBranding: IScreenBranding? = null

    private val entries = ArrayList<Entry>()
    private var coordinatorScreen: AbstractScreen<*, *>? = null
    private var activityState = EActivityState.NONE
    private var activityFinishing = false
    private var wasMultiWindow = false

    private val presenterManager get() = BriaGraph.presenterManager

    val coordinator: ICoordinator? get() = coordinatorScreen as ICoordinator?

    /** The coordinator, when it has a menu: the menu of the app's overflow button. */
    val defaultMenuProvider: AbstractScreen<*, *>? get() = coordinatorScreen?.takeIf { it.menuId > 0 }

    fun getScreen(descriptor: IScreenEnum): AbstractScreen<*, *>? = entries.firstOrNull { it.screen.descriptor == descriptor }?.screen

    /** The screen shown directly in [container] (not in a dialog or pager). */
    fun getScreenIn(container: ViewGroup): AbstractScreen<*, *>? =
        entries.lastOrNull { it.container === container && it.holder == null }?.screen

    fun isMultiWindowState() = AndroidUtils.isInMultiWindowMode(activity)

    /** Whether the activity was in multi-window mode when its state was saved. */
    fun wasMultiWindowState() = wasMultiWindow

    fun findViewById(id: Int): View? = entries.asReversed().firstNotNullOfOrNull { it.screen.layout?.findViewById<View>(id) }

    /*
     * Showing and hiding
     */

    /** Shows the screen of [descriptor] in [container]; a screen that is already alive gets [bundle] as new config. */
    fun synchronousShow(descriptor: IScreenEnum, container: ViewGroup, holder: ScreenHolder?, bundle: Bundle?) =
        show(descriptor, container, holder, bundle, false)

    /** As synchronousShow; a [paused] screen (a pager tab that is not selected) goes no further than paused. */
    internal fun show(descriptor: IScreenEnum, container: ViewGroup, holder: ScreenHolder?, bundle: Bundle?, paused: Boolean): AbstractScreen<*, *> {
        getScreen(descriptor)?.let {
            Log.d(TAG, "${descriptor.name()} is alive, giving it the new config")
            it.onNewConfig(bundle)
            return it
        }
        val screen = descriptor.screenClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance() as AbstractScreen<*, *>
        screen.setDescriptor(descriptor)
        screen.setParent(descriptor.parent)
        screen.prepare(this, presenterManager, holder)
        val entry = Entry(screen, container, holder)
        if (paused) entry.cap = EScreenState.PAUSED
        entries.add(entry)
        if (coordinatorScreen == null && screen is ICoordinator) coordinatorScreen = screen
        container.addView(screen.layout)
        step(screen, EScreenState.CREATED, bundle)
        sync(entry, bundle)
        return screen
    }

    /** Ends [screen]: its steps down to onDestroy, its view out of [container]. */
    fun synchronousHide(screen: AbstractScreen<*, *>, container: ViewGroup) {
        val entry = entries.firstOrNull { it.screen === screen } ?: return
        destroy(screen)
        entries.remove(entry)
        container.removeView(screen.layout)
        if (coordinatorScreen === screen) coordinatorScreen = null
        if (activityState != EActivityState.DESTROYED || activityFinishing) presenterManager.destroyPresenter(screen.descriptor)
        (entry.holder as? ScreenHolderDialog)?.dismiss()
    }

    /** Holds [screen] (a pager tab) at most paused, or lets it follow the activity again. */
    internal fun setPaused(screen: AbstractScreen<*, *>, paused: Boolean) {
        val entry = entries.firstOrNull { it.screen === screen } ?: return
        entry.cap = if (paused) EScreenState.PAUSED else EScreenState.RESUMED
        sync(entry, null)
    }

    fun endLifecycle() {
        entries.clear()
        coordinatorScreen = null
        handler.removeCallbacksAndMessages(null)
    }

    /*
     * Lifecycle
     */

    /** Visibility level: 0 not created, 1 created or stopped, 2 started or paused, 3 resumed. */
    private fun level(state: EScreenState) = when (state) {
        EScreenState.NONE, EScreenState.DESTROYED -> 0
        EScreenState.CREATED, EScreenState.STOPPED -> 1
        EScreenState.STARTED, EScreenState.PAUSED -> 2
        EScreenState.RESUMED -> 3
    }

    private fun activityLevel() = when (activityState) {
        EActivityState.NONE, EActivityState.DESTROYED -> 0
        EActivityState.CREATED, EActivityState.STOPPED -> 1
        EActivityState.STARTED, EActivityState.PAUSED -> 2
        EActivityState.RESUMED -> 3
    }

    private fun sync(entry: Entry, bundle: Bundle?) {
        val target = minOf(activityLevel(), level(entry.cap))
        if (target == 0) return
        while (true) {
            val from = entry.screen.state
            val next = when {
                level(from) < target -> if (from == EScreenState.CREATED || from == EScreenState.STOPPED) EScreenState.STARTED else EScreenState.RESUMED
                level(from) > target -> if (from == EScreenState.RESUMED) EScreenState.PAUSED else EScreenState.STOPPED
                else -> return
            }
            if (!step(entry.screen, next, bundle)) return
        }
    }

    /** Steps [screen] down through pause and stop to onDestroy. */
    private fun destroy(screen: AbstractScreen<*, *>) {
        while (true) {
            val next = when (screen.state) {
                EScreenState.RESUMED -> EScreenState.PAUSED
                EScreenState.STARTED, EScreenState.PAUSED -> EScreenState.STOPPED
                EScreenState.CREATED, EScreenState.STOPPED -> EScreenState.DESTROYED
                else -> return
            }
            if (!step(screen, next, null)) return
        }
    }

    private fun step(screen: AbstractScreen<*, *>, next: EScreenState, bundle: Bundle?): Boolean {
        if (!screen.state.canTransitionTo(next, activityState, false)) {
            Log.bug(TAG, "${screen.name}: ${screen.state} -> $next is not allowed while the activity is $activityState")
            return false
        }
        when (next) {
            EScreenState.CREATED -> screen.onCreate(bundle)
            EScreenState.STARTED -> screen.onStart(bundle)
            EScreenState.RESUMED -> screen.onResume()
            EScreenState.PAUSED -> screen.onPause(activityFinishing)
            EScreenState.STOPPED -> screen.onStop(activityFinishing)
            EScreenState.DESTROYED -> screen.onDestroy(activityFinishing)
            EScreenState.NONE -> {}
        }
        screen.state = next
        return true
    }

    private fun syncAll(state: EActivityState, bundle: Bundle?) {
        activityState = state
        // up from the first screen shown (the coordinator), down from the last
        val all = entries.toList()
        val upward = state == EActivityState.STARTED || state == EActivityState.RESUMED
        (if (upward) all else all.asReversed()).forEach { if (it in entries) sync(it, bundle) }
    }

    fun onActivityCreate(activity: AbstractActivity, savedState: Bundle?) {
        activityState = EActivityState.CREATED
        activityFinishing = false
        wasMultiWindow = savedState?.getBoolean(KEY_MULTI_WINDOW, false) ?: false
        Log.d(TAG, "Created for ${activity.javaClass.simpleName}")
    }

    fun onActivityStart(activity: AbstractActivity, bundle: Bundle?) {
        syncAll(EActivityState.STARTED, bundle)
    }

    fun onActivityResume(activity: AbstractActivity) = syncAll(EActivityState.RESUMED, null)

    fun onActivityPause(activity: AbstractActivity) {
        activityFinishing = activity.isFinishing
        syncAll(EActivityState.PAUSED, null)
    }

    fun onActivityStop(activity: AbstractActivity, finishing: Boolean) {
        activityFinishing = finishing
        syncAll(EActivityState.STOPPED, null)
    }

    /** Ends every screen but the coordinator, which the activity hides itself. */
    fun onActivityDestroy(activity: AbstractActivity, finishing: Boolean) {
        activityFinishing = finishing
        activityState = EActivityState.DESTROYED
        entries.toList().asReversed().forEach { if (it.screen !== coordinatorScreen) synchronousHide(it.screen, it.container) }
    }

    fun onActivitySavingState(outState: Bundle) {
        outState.putBoolean(KEY_SAVED_STATE, true)
        outState.putBoolean(KEY_MULTI_WINDOW, isMultiWindowState())
        live().forEach { it.onSaveState(outState) }
    }

    fun onActivityRestoringState(savedState: Bundle) {
        live().forEach {
            it.setStateRestored(true)
            it.onRestoreState(savedState)
        }
    }

    private fun live() = entries.map { it.screen }.filter { it.state != EScreenState.NONE && it.state != EScreenState.DESTROYED }

    /*
     * What the activity receives
     */

    fun handleIntent(intent: Intent) {
        val coordinator = coordinator
        if (coordinator == null) Log.w(TAG, "No coordinator for $intent") else coordinator.handleIntent(intent)
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        live().forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

    /** The screens from the top (last shown) down, until one takes the key. */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        live().asReversed().any { it.state == EScreenState.RESUMED && it.onKeyDown(keyCode, event) }

    /**
     * Back: the resumed screens from the top down may take it (a screen closes its ScreenHolderDialog this way); else a
     * screen shown in the coordinator's content goes up to its parent. False when nothing took it.
     */
    fun onBackPressed(): Boolean {
        val resumed = live().filter { it.state == EScreenState.RESUMED }
        if (resumed.asReversed().any { it.onBackPressed(true) }) return true
        val coordinator = coordinator ?: return false
        val canGoUp = resumed.any { it !== coordinatorScreen && !it.isInsideDialog && !it.isInsidePager && it.parent != null }
        if (canGoUp) coordinator.flow().goUp()
        return canGoUp
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, results: IntArray) =
        live().forEach { it.onRequestPermissionsResult(requestCode, permissions, results) }

    fun explanationDialogCancelled(requestCode: Int) = live().forEach { it.explanationDialogCancelled(requestCode) }

    fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) =
        live().forEach { it.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig) }

    fun onUserLeaveHint() = live().forEach { it.onUserLeaveHint() }

    fun onSoftKeyboardOpen(height: Int) = live().forEach { it.onSoftKeyboardOpen(height) }

    fun onSoftKeyboardClosed() = live().forEach { it.onSoftKeyboardClosed() }

    /*
     * Menus
     */

    fun inflateMenu(inflater: MenuInflater, menu: Menu, screen: AbstractScreen<*, *>, inflationType: String) {
        if (screen.menuId > 0) inflater.inflate(screen.menuId, menu)
        screen.updateMenuItems(menu, inflationType)
        screen.recolorMenuItems()
    }

    fun onMenuItemClick(item: MenuItem, screen: AbstractScreen<*, *>): Boolean = screen.onMenuItemClick(item)

    private companion object {
        const val TAG = "ScreenManager"
        const val KEY_SAVED_STATE = "KEY_SAVED_STATE"
        const val KEY_MULTI_WINDOW = "ScreenManager.KEY_MULTI_WINDOW"
    }
}
