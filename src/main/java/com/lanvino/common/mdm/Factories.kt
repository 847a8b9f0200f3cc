package com.lanvino.common.mdm

import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.net.HttpURLConnection
import java.net.URL

/** Hands out the app's network clients. */
object Factories {
    private val httpClientFactory = HttpClientFactory()

    fun getHttpClientFactory(): HttpClientFactory = httpClientFactory

    /** Opens HTTP and HTTPS connections through the platform's URL handlers. */
    class HttpClientFactory {
        fun newHttpConnection(url: URL): CpcHttpConnection = CpcHttpConnection(url.openConnection() as HttpURLConnection)
    }
}
