package com.lanvino.common.uiframework.screens

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.lanvino.common.R
import com.lanvino.common.customelements.internal.views.Toolbar
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.VoipService

class TestActivity : AbstractActivity() {
    override fun determineCoordinatorDescriptor() = ETestScreen.COORDINATOR
    override fun getScreenBranding() = object : IScreenBranding {}
    override fun getLayoutResourceId() = R.layout.activity_screen_host

    override fun onCreate(savedInstanceState: Bundle?) {
        // The app's activities are registered by the Application; a test host stands in for all of them.
        if (ModuleClassFinder.instance == null) {
            ModuleClassFinder.instance = ModuleClassFinder(TestActivity::class.java, TestActivity::class.java, TestActivity::class.java, VoipService::class.java)
        }
        super.onCreate(savedInstanceState)
    }
}

class TestPresenter : AbstractPresenter() {
    var destroyed = false
    override fun onDestroy() {
        destroyed = true
    }
}

/** A screen with a toolbar and a content frame; it keeps the objects other screens send it. */
object TestScreens {
    open class Screen : AbstractScreen<TestPresenter, ViewBinding>() {
        val received = ArrayList<Any>()
        val content get() = layout.getChildAt(1) as FrameLayout

        override fun getPresenterClass() = TestPresenter::class.java
        override fun getTitle(): String = name
        override fun onPresenterEvent(event: PresenterEvent) {}

        override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
            val root = FrameLayout(inflater.context)
            root.addView(Toolbar(inflater.context).apply { id = R.id.screen_toolbar_left })
            root.addView(FrameLayout(inflater.context))
            return ViewBinding { root }
        }

        override fun onNewMessageObject(who: Any, sender: IScreenEnum) {
            received.add(who)
        }

        override fun createDialogForResult(screenEnum: IScreenEnum, arg: Bundle): ScreenHolderDialog =
            ScreenHolderDialog.builder(activity).screen(screenEnum).bundle(arg).build()

        fun ask(screen: IScreenEnum) = showScreenForResult(screen, Bundle())
    }

    class Home : Screen()

    class Picker : Screen() {
        fun pick(result: Any) = dismissWithObjectResult(result)
    }

    /** Shows HOME in its content at creation, with the bundle it was created with. */
    class Coordinator : Screen(), ICoordinator {
        override fun onCreate(data: Bundle?) {
            super.onCreate(data)
            flow(data).goTo(ETestScreen.HOME)
        }

        override fun getVisibleScreens() = listOfNotNull(screenManager.getScreenIn(content)?.descriptor)
        override fun openDrawer() {}
        override fun flow(bundle: Bundle?) = ScreenFlow(screenManager, content, bundle)
        override fun handleIntent(intent: Intent) {}
    }
}
