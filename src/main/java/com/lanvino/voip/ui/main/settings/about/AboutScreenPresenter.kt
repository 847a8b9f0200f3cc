/*
 * Builds the About screen's rows into one list and answers the screen's questions about colours,
 * logo and visibility from the settings. reinitData runs on create and may run again. It clears
 * the list and adds the rows in a fixed order, with the debug rows last. The web site row carries
 * a URL span over its whole text, which getUrl later reads back to get the link to open.
 */
package com.lanvino.voip.ui.main.settings.about

import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.URLSpan
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

/** The About screen's rows (name, version, copyright, web site; in developer mode the build and device) and looks. */
class AboutScreenPresenter : AbstractPresenter() {

    private val settings get() = BriaGraph.settings

    /** One list, refilled by [reinitData], so a screen holding it shows the new rows. */
    val data: MutableList<AboutText> = ArrayList()

    val aboutTextColor: String? get() = settings.getStr(ESetting.ColorAboutText)

    val isUseRawLogoImages: Boolean get() = settings.getBool(ESetting.UseRawLogoImages)

    val socialMediaVisibility: Boolean get() = settings.getBool(ESetting.FeatureSocialMedia)

    override fun onCreate() = reinitData()

    fun shouldShow(element: EGuiElement) = BriaGraph.guiVisibilityStore.getGuiVisibility(element) != EGuiVisibility.Hidden

    /** The link of a row, if it has one. */
    fun getUrl(item: AboutText): Uri? =
        item.spanned?.let { it.getSpans(0, it.length, URLSpan::class.java).firstOrNull() }?.let { Uri.parse(it.url) }

    fun reinitData() {
        // A package without a versionName gives an empty string, so the version row is still built
        // from its format.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        data.clear()
        data += AboutText(getString(R.string.app_name))
        data += AboutText(getString(R.string.tAboutVersion, version))
        data += AboutText(getString(R.string.tAboutCopyright))
        data += link(getString(R.string.tAboutWebsite))
        if (BriaGraph.clientConfig.isDebugMode) {
            data += AboutText("Package: ${context.packageName}", alignStart = true)
            data += AboutText("Device: ${Build.MANUFACTURER} ${Build.MODEL}", alignStart = true)
            data += AboutText("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})", alignStart = true)
        }
    }

    private fun link(url: String): AboutText {
        // The span covers the whole text, from 0 to its length, and its URL is the text itself;
        // getUrl parses the first such span back into a Uri.
        val spanned = SpannableString(url).apply { setSpan(URLSpan(url), 0, url.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        return AboutText(url, spanned)
    }
}
