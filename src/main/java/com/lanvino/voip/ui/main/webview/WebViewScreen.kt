package com.lanvino.voip.ui.main.webview

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.viewbinding.ViewBinding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * A web page in the app (the drawer's web links, the dialer's help): loads "webview_url" of its bundle under the title
 * "webview_title", and the page's own links in place.
 */
class WebViewScreen : AbstractScreen<AbstractPresenter, ViewBinding>() {

    private var title = ""

    private val webView get() = layout.findViewById<WebView>(R.id.webview_screen_web_view)

    override fun getPresenterClass() = AbstractPresenter::class.java

    override fun getTitle(): String = title

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding {
        val view = inflater.inflate(R.layout.webview_screen, null)
        return ViewBinding { view }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        load(data)
    }

    /** Another link while the page shows. */
    override fun onNewConfig(configuration: Bundle?) {
        super.onNewConfig(configuration)
        load(configuration)
        updateTitle()
    }

    private fun load(data: Bundle?) {
        title = data?.getString("webview_title").orEmpty()
        data?.getString("webview_url")?.let { webView.loadUrl(it) }
    }
}
