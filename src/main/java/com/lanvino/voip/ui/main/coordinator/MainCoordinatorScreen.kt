package com.lanvino.voip.ui.main.coordinator

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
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
import com.lanvino.voip.ui.main.contacts.PhoneNumberActionsPresenter
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactRootPresenter
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.shared.IDrawerNavigationEvents
import com.lanvino.voip.ui.main.shared.IDrawerNavigationEvents.DrawerMenuItem
import com.lanvino.voip.ui.main.shared.MainDrawer

/**
 * The main activity's top screen: toolbar, the navigation drawer and the container in which the app's screens are
 * shown (EMainScreenList, through flow()); the dialer shows there from the start, and the navigation below switches
 * between the dialer, the contacts, the call history and the conversations.
 */
open class MainCoordinatorScreen : AbstractKotlinScreen<MainCoordinatorPresenter, MainCoordinatorScreenBinding>(),
    ICoordinator, IDrawerNavigationEvents {

    private val drawer = MainDrawer()

    /** The navigation's items and the top screens they show. */
    private val navigation = mapOf(
        R.id.main_navigation_dialer to EMainScreenList.DIALER,
        R.id.main_navigation_contacts to EMainScreenList.CONTACT_ROOT,
        R.id.main_navigation_history to EMainScreenList.CALL_LOG_TAB_SCREEN,
        R.id.main_navigation_messages to EMainScreenList.CONVERSATION_LIST,
    )

    override fun getPresenterClass(): Class<out MainCoordinatorPresenter> = MainCoordinatorPresenter::class.java

    override fun getTitle(): String = getString(R.string.app_name)

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = MainCoordinatorScreenBinding.inflate(inflater)

    override fun getToolbarNavigationAction() = ToolbarNavigationAction.Menu

    /** The presenter fires no events to this screen. */
    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        drawer.onCreate(binding.root, this, data?.getBoolean(MainDrawer.KEY_ACCOUNT_LIST_EXTENDED) ?: false)
        // a reselected item shows its top screen again (e.g. the list after one of its conversations)
        binding.mainCoordinatorNavigation.setOnItemSelectedListener { flow(null).goTo(navigation.getValue(it.itemId)); true }
        binding.mainCoordinatorNavigation.setOnItemReselectedListener { flow(null).goTo(navigation.getValue(it.itemId)) }
        flow(null).goTo(EMainScreenList.DIALER)
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        presenter.subscribe(this)
        drawer.onStart(startStopScope)
        presenter.unreadThreadCount.subscribeOnStart(mStartStopDisposables) {
            binding.mainCoordinatorNavigation.getOrCreateBadge(R.id.main_navigation_messages).apply { number = it; isVisible = it > 0 }
        }
    }

    override fun onStop(activityFinishing: Boolean) {
        presenter.unsubscribe(this)
        super.onStop(activityFinishing)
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

    /** The intents that the app's notifications and launcher shortcuts send to the main activity. */
    override fun handleIntent(intent: Intent) {
        when (intent.action) {
            "FAST_SHORTCUT_ACTION_CALL" -> presenter.call(intent.data?.schemeSpecificPart?.substringBefore('?').orEmpty(),
                intent.getStringExtra("EXTRA_CALL_ACCOUNT_IDENTIFIER"), intent.getBooleanExtra("CLEAR_MISSED_CALL_NOTIFICATION", false))
                ?.let { toastLong(it) }
            "NOTIFICATION_VOIP_MISSED_CALL" -> navigateTo(R.id.main_navigation_history)
            "ACTION_SEND_SMS" -> BriaGraph.accounts.getAccount(intent.getStringExtra("SEND_SMS_FROM_ACCOUNT_IDENTIFIER"))?.let {
                navigateTo(R.id.main_navigation_messages)
                EMainScreenList.CONVERSATION.parent = EMainScreenList.CONVERSATION_LIST
                flow(PhoneNumberActionsPresenter.smsConversationBundle(it, intent.getStringExtra("SEND_SMS_TO").orEmpty()))
                    .goTo(EMainScreenList.CONVERSATION)
            }
            // the contacts on their buddies' tab, where a buddy's conversation is opened
            "FAST_SHORTCUT_ACTION_MESSAGE" -> {
                navigateTo(R.id.main_navigation_contacts)
                flow(Bundle().apply { putBoolean(ContactRootPresenter.KEY_SHOW_BUDDY_REQUESTS, true) }).goTo(EMainScreenList.CONTACT_ROOT)
            }
            else -> Log.d(TAG, "No screen takes $intent")
        }
    }

    private fun navigateTo(item: Int) {
        binding.mainCoordinatorNavigation.selectedItemId = item
    }

    // the drawer

    override fun onMenuItemClick(item: DrawerMenuItem, tab: CustomWebTab?) {
        when (item) {
            DrawerMenuItem.EXIT -> {
                presenter.exit()
                activity.finishAffinity()
            }
            DrawerMenuItem.LOG_OUT -> {
                presenter.logOut()
                // the main activity anew, which the activity resolver sends to the log-in when provisioning is on
                activity.startActivity(Intent(activity, activity.javaClass))
                activity.finish()
            }
            DrawerMenuItem.SETTINGS -> flow(null).goTo(EMainScreenList.SETTINGS.upToContent())
            DrawerMenuItem.WEBVIEW_LINK -> flow(Bundle(2).apply {
                putString("webview_url", tab?.url)
                putString("webview_title", tab?.title)
            }).goTo(EMainScreenList.WEBVIEW.upToContent())
        }
    }

    override fun goToPresenceChangeScreen() = flow(null).goTo(EMainScreenList.PRESENCE_CHANGE.upToContent())

    /** This screen with "up" to the one the content shows now (unless that is this one). */
    private fun EMainScreenList.upToContent() = apply {
        screenManager.getScreenIn(binding.mainCoordinatorContent)?.descriptor?.let { if (it != this) parent = it }
    }

    private companion object {
        const val TAG = "MainCoordinatorScreen"
    }
}
