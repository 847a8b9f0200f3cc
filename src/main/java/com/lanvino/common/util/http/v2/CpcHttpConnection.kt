package com.lanvino.common.util.http.v2

import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * An HTTP(S) connection as the app's HTTP client hands it out (see Factories), over the platform's
 * HttpURLConnection.
 */
class CpcHttpConnection(private val connection: HttpURLConnection) {

    /**
     * Asks for the app's own server-certificate validation on HTTPS. This build has no validation of its own, so the
     * platform's certificate checks apply either way.
     */
    fun setCustomCpcCertValidation(enabled: Boolean) {}

    fun setInstanceFollowRedirects(follow: Boolean) { connection.instanceFollowRedirects = follow }
    fun setRequestMethod(method: String) { connection.requestMethod = method }
    fun getRequestMethod(): String = connection.requestMethod
    fun setConnectTimeout(millis: Int) { connection.connectTimeout = millis }
    fun setReadTimeout(millis: Int) { connection.readTimeout = millis }
    fun setDoInput(doInput: Boolean) { connection.doInput = doInput }
    fun setDoOutput(doOutput: Boolean) { connection.doOutput = doOutput }
    fun setRequestProperty(key: String, value: String) = connection.setRequestProperty(key, value)
    fun getOutputStream(): OutputStream = connection.outputStream
    fun connect() = connection.connect()
    fun getResponseCode(): Int = connection.responseCode
    fun getResponseMessage(): String? = connection.responseMessage
    fun getInputStream(): InputStream = connection.inputStream
    fun getErrorStream(): InputStream? = connection.errorStream
    fun getURL(): URL = connection.url
    fun getHeaderField(name: String): String? = connection.getHeaderField(name)
    fun disconnect() = connection.disconnect()
}
