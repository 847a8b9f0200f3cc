/*
 * Shows the about screen: a list of presenter-supplied AboutText rows, a company logo, an optional
 * co-brand logo, and a share menu action that opens an email composer. onCreate sets up a
 * slow-scrolling layout manager. onStart subscribes to the presenter and builds a fresh adapter.
 * onResume posts a delayed auto-scroll to the last row, which onPause cancels, and onStop
 * unsubscribes. Taps and long presses on the logo are matched against a hidden six-step sequence
 * that enables developer mode. Row taps are turned into URLs by the presenter and opened with
 * ACTION_VIEW.
 */
package com.lanvino.voip.ui.main.settings.about

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.lanvino.common.analytics.Analytics
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.onLongClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.databinding.AboutScreenLayoutBinding

class AboutScreen : AbstractScreen<AboutScreenPresenter, AboutScreenLayoutBinding>() {

    private lateinit var mAdapter: AboutListAdapter
    private lateinit var mLayoutManager: ScrollLinearLayoutManager
    /**
     * Index into DEV_CLICK_SEQUENCE of the next expected logo click; once it reaches
     * DEV_CLICK_COUNT the sequence is complete and later logo clicks are ignored.
     */
    private var mDevModeClickCounter = 0
    /**
     * Once set, mScroller does nothing more for this screen instance, so a later onResume does not
     * scroll again; nothing here resets it.
     */
    private var mAutoScrollStarted = false
    private val mScroller = Runnable {
        if (!mAutoScrollStarted) {
            // Scrolls toward the last index of the presenter's data, at the layout manager's slow
            // speed set in onCreate.
            mLayoutManager.smoothScrollToPosition(binding.aboutScreenRecycler, null, presenter.data.size - 1)
            mAutoScrollStarted = true
        }
    }

    private enum class DevModeClickType {
        SHORT,
        LONG
    }

    companion object {
        const val HIDE_TOOLBAR_KEY = "hideToolbar"
        /**
         * Three taps followed by three long presses; the click handlers check it one step at a
         * time using mDevModeClickCounter.
         */
        private val DEV_CLICK_SEQUENCE = arrayOf(
            DevModeClickType.SHORT,
            DevModeClickType.SHORT,
            DevModeClickType.SHORT,
            DevModeClickType.LONG,
            DevModeClickType.LONG,
            DevModeClickType.LONG
        )
        /**
         * Must equal the length of DEV_CLICK_SEQUENCE, because the click handlers index the array
         * with the counter while it is below this value.
         */
        private const val DEV_CLICK_COUNT = 6
        private const val AUTO_SCROLL_DELAY = 200
        private const val SLOW_SCROLL_SPEED = 3000f

    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) =
        AboutScreenLayoutBinding.inflate(inflater)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved state carrying hideToolbar = true hides the toolbar; toolbar is force-unwrapped
        // here.
        if (savedInstanceState?.getBoolean(HIDE_TOOLBAR_KEY) == true)
            toolbar!!.visibility = View.GONE
        // The splash background is visible only when the theme is not dark.
        binding.activitySplashBg.setVisible(!isDarkTheme)

        binding.aboutScreenCompanyLogo.onClick { this.logoClicked() }
        binding.aboutScreenCompanyLogo.onLongClick { this.logoLongClicked() }

        binding.aboutScreenRecycler.setHasFixedSize(true)
        mLayoutManager = ScrollLinearLayoutManager(
            activity, ScrollLinearLayoutManager.VERTICAL, false
        )
        binding.aboutScreenRecycler.layoutManager = mLayoutManager
        mLayoutManager.speed = SLOW_SCROLL_SPEED
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)

        presenter.subscribe(this)
        // The presenter's color string is decoded once and used for both the list text and the
        // logo tint.
        val textColor = Coloring.decodeColor(presenter.aboutTextColor)
        binding.aboutScreenCompanyLogo.setImageResource(R.drawable.company_logo)
        // The logo is tinted only when the presenter reports raw logo images.
        if (presenter.isUseRawLogoImages) {
            binding.aboutScreenCompanyLogo.setColorFilter(textColor)
        }

        // A new adapter is built on every start, so it picks up the presenter's current data and
        // text color.
        mAdapter = AboutListAdapter({ onItemClicked(it) }, textColor)
        mAdapter.setData(presenter.data)
        binding.aboutScreenRecycler.adapter = mAdapter
        if (mDevModeClickCounter < DEV_CLICK_COUNT) {
            // an unfinished click sequence starts over; a completed one is kept
            mDevModeClickCounter = 0
        }
        updateCobrandingLogo()
    }

    override fun recolorViews(branding: Branding) {
        super.recolorViews(branding)
        //recolor screen-specific views
        branding.colorLogo(binding.aboutScreenCompanyLogo, ESetting.ColorAboutText)
    }

    private fun updateCobrandingLogo() {
        // This only ever makes the co-brand logo visible and never hides it, so once shown it
        // stays shown for this view.
        if (presenter.shouldShow(EGuiElement.CoBrandingLogo)) {
            val textColor = Coloring.decodeColor(presenter.aboutTextColor)
            binding.aboutScreenCoBrandLogo.setColorFilter(textColor)
            binding.aboutScreenCoBrandLogo.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // The scroll is delayed by AUTO_SCROLL_DELAY; mScroller still does nothing if an earlier
        // run already started scrolling.
        post(mScroller, AUTO_SCROLL_DELAY)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe(this)
    }

    override fun getPresenterClass(): Class<out AboutScreenPresenter> = AboutScreenPresenter::class.java

    override fun onPresenterEvent(event: PresenterEvent) {}
    override fun getTitle() = getString(R.string.tAbout)
    override fun getMenuId(): Int {
        return R.menu.share_menu
    }

    override fun updateMenuItems(menu: Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // Remove menu item from menu if social media is disabled.
        if (!presenter.socialMediaVisibility) {
            menu.removeItem(R.id.menu_share);
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.menu_share -> {
                // SENDTO with a bare mailto: URI limits the handlers to email apps and leaves the
                // recipient empty for the user to fill in.
                val sendEmailIntent = Intent(Intent.ACTION_SENDTO)
                sendEmailIntent.data = Uri.parse("mailto:")
                val subject = String.format(
                    getString(R.string.tSocialMediaShareEmailSubject),
                    getString(R.string.app_name)
                )
                sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                val message = String.format(
                    getString(R.string.tSocialMediaShareEmailText),
                    getString(R.string.app_name)
                )
                sendEmailIntent.putExtra(Intent.EXTRA_TEXT, message)
                // If no email app exists, the error is logged and a toast is shown; the analytics
                // event below is sent either way.
                try {
                    activity.startActivity(sendEmailIntent)
                } catch (e: ActivityNotFoundException) {
                    Log.e(javaClass.simpleName, "", e)
                    toastShort(getString(R.string.tInvalidEmailClient))
                }
                Analytics.send("share", "content_type", "about_app")
                true
            }
            else -> super.onMenuItemClick(menuItem)
        }
    }

    private fun onItemClicked(item: AboutText) {
        // A null URL does nothing; if no app can open the URL, it is only logged and the user sees
        // nothing.
        presenter.getUrl(item)?.let {
            Intent(Intent.ACTION_VIEW).setData(it).run {
                try {
                    activity.startActivity(this)
                } catch (e: ActivityNotFoundException) {
                    Log.w(this@AboutScreen.javaClass.simpleName, "error: $e, Nothing can handle $this")
                }
            }
        }
    }

    /**
     * A tap advances only when the next expected step is SHORT; a wrong-type click leaves the
     * counter unchanged instead of resetting it. For example, after tap, tap, long press, the long
     * press is ignored at index 2 and the counter stays at 2.
     */
    private fun logoClicked() {
        if (mDevModeClickCounter < DEV_CLICK_COUNT) {
            val nextClick = DEV_CLICK_SEQUENCE[mDevModeClickCounter]
            if (nextClick == DevModeClickType.SHORT) {
                mDevModeClickCounter++
                if (mDevModeClickCounter == DEV_CLICK_COUNT) {
                    BriaGraph.clientConfig.allowDevMode()
                    toastShort("Developer mode ENABLED!")
                }
            }
        }
    }

    /**
     * A long press advances only when the next expected step is LONG. From index 5, it moves the
     * counter to 6, enables developer mode, reloads the presenter data and redraws the list so
     * rows that depend on developer mode update.
     */
    private fun logoLongClicked() {
        if (mDevModeClickCounter < DEV_CLICK_COUNT) {
            val nextClick = DEV_CLICK_SEQUENCE[mDevModeClickCounter]
            if (nextClick == DevModeClickType.LONG) {
                mDevModeClickCounter++
                if (mDevModeClickCounter == DEV_CLICK_COUNT) {
                    BriaGraph.clientConfig.allowDevMode()
                    toastShort("Developer mode ENABLED!")
                    presenter.reinitData()
                    mAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)
        // Removing the pending scroll before it runs leaves mAutoScrollStarted false, so the next
        // onResume can post it again.
        removeCallbacks(mScroller)
        binding.aboutScreenRecycler.stopScroll()
    }
}
