package com.lanvino.voip.ui.main.coordinator

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractKotlinScreen
import com.lanvino.common.uiframework.screens.AbstractScreen.ToolbarNavigationAction
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uiframework.screens.ScreenFlow
import com.lanvino.common.util.CustomWebTab
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.databinding.MainCoordinatorScreenBinding
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.shared.IDrawerNavigationEvents
import com.lanvino.voip.ui.main.shared.IDrawerNavigationEvents.DrawerMenuItem
import com.lanvino.voip.ui.main.shared.MainDrawer

/**
 * The main activity's top screen: toolbar, the navigation drawer and the container in which the app's screens are
 * shown (EMainScreenList, through flow()); the first is the dialer. While a screen has no class the container stays empty.
 */
class MainCoordinatorScreen : AbstractKotlinScreen<MainCoordinatorPresenter, MainCoordinatorScreenBinding>(),
    ICoordinator, IDrawerNavigationEvents {

    private val drawer = MainDrawer()

    override fun getPresenterClass() = MainCoordinatorPresenter::class.java

    override fun getTitle(): String = getString(R.string.app_name)

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = MainCoordinatorScreenBinding.inflate(inflater)

    override fun getToolbarNavigationAction() = ToolbarNavigationAction.Menu

    /** The presenter fires no events to this screen. */
    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        drawer.onCreate(binding.root, this, data?.getBoolean(MainDrawer.KEY_ACCOUNT_LIST_EXTENDED) ?: false)
        goTo(EMainScreenList.DIALER, null)
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        drawer.onStart(startStopScope)
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        outState.putBoolean(MainDrawer.KEY_ACCOUNT_LIST_EXTENDED, drawer.isAccountListVisible())
    }

    /** Back closes the open drawer first. */
    override fun onBackPressed(fromOnBackPressed: Boolean) = drawer.close() || super.onBackPressed(fromOnBackPressed)

    // ICoordinator

    override fun getVisibleScreens(): Collection<IScreenEnum> =
        listOfNotNull(descriptor, screenManager.getScreenIn(binding.mainCoordinatorContent)?.descriptor)

    override fun openDrawer() {
        drawer.open()
    }

    override fun flow(bundle: Bundle?) = ScreenFlow(screenManager, binding.mainCoordinatorContent, bundle)

    override fun handleIntent(intent: Intent) {
        Log.d(TAG, "No screen takes $intent")
    }

    // the drawer

    override fun onMenuItemClick(item: DrawerMenuItem, tab: CustomWebTab?) {
        when (item) {
            DrawerMenuItem.EXIT -> {
                presenter.exit()
                activity.finishAffinity()
            }
            DrawerMenuItem.LOG_OUT -> presenter.logOut()
            DrawerMenuItem.SETTINGS -> goTo(EMainScreenList.SETTINGS, null)
            DrawerMenuItem.WEBVIEW_LINK -> goTo(EMainScreenList.WEBVIEW, Bundle(2).apply {
                putString("webview_url", tab?.url)
                putString("webview_title", tab?.title)
            })
        }
    }

    override fun goToPresenceChangeScreen() {
        Log.w(TAG, "No presence change screen yet")
    }

    private fun goTo(screen: EMainScreenList, bundle: Bundle?) {
        if (screen.screenClass == null) Log.w(TAG, "${screen.name} has no screen yet") else flow(bundle).goTo(screen)
    }

    private companion object {
        const val TAG = "MainCoordinatorScreen"
    }
}
