package com.lanvino.common.mdm

import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Hands out the app's network clients and files. */
object Factories {
    private val httpClientFactory = HttpClientFactory()
    private val ioFactory = IOFactory()

    fun getHttpClientFactory(): HttpClientFactory = httpClientFactory

    fun getIOFactory(): IOFactory = ioFactory

    /** Opens files of the device's file system. */
    class IOFactory {
        fun newFile(path: String): File = File(path)
    }

    /** Opens HTTP and HTTPS connections through the platform's URL handlers. */
    class HttpClientFactory {
        fun newHttpConnection(url: URL): CpcHttpConnection = CpcHttpConnection(url.openConnection() as HttpURLConnection)
    }
}
