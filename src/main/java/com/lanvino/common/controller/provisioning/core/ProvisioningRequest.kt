/*
 * Posts a URL-encoded username and password form to the server URL, with a 15-second connect and
 * read timeout, and blocks until the answer. The outcome is null or a ProvisioningError. state
 * starts at Started and becomes Sent once the body is written. It then becomes Received on HTTP
 * 200, or Failed on any other code, a missing URL or an I/O error. It is volatile so another
 * thread can read it while send runs.
 */
package com.lanvino.common.controller.provisioning.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** One request to the provisioning server: the user's credentials posted as a form to the server URL. */
class ProvisioningRequest(val type: ERequestType, private val username: String, private val password: String, private val serverUrl: String?) {

    enum class ERequestType { Login }

    enum class ERequestState { Started, Sent, Received, Failed }

    @Volatile
    var state = ERequestState.Started
        private set

    /** Sends the request and waits for the answer: null when the server accepted it (HTTP 200), else the error. */
    fun send(): ProvisioningError? {
        // Checked before any network work; like any IOException below, it fails with code 0.
        if (serverUrl.isNullOrEmpty()) return fail(0, "No provisioning server")
        val body = "username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
        return try {
            val connection = URL(serverUrl).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(body.toByteArray()) }
                state = ERequestState.Sent
                val code = connection.responseCode
                if (code == HttpURLConnection.HTTP_OK) null.also { state = ERequestState.Received }
                else fail(code, connection.responseMessage ?: "HTTP $code")
            } finally {
                // Runs on every path once the connection is opened, including non-200 answers and
                // I/O errors while sending or reading.
                connection.disconnect()
            }
        } catch (e: IOException) {
            fail(0, e.toString())
        }
    }

    private fun fail(code: Int, message: String): ProvisioningError {
        state = ERequestState.Failed
        return ProvisioningError(code, message)
    }

    private companion object {
        const val TIMEOUT_MS = 15000
    }
}
