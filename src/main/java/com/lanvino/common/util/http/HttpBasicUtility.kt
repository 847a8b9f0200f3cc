package com.lanvino.common.util.http

import android.util.Base64
import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder

/** Request helpers over CpcHttpConnection: Basic authentication, request bodies and reading replies. */
object HttpBasicUtility {

    /** The preemptive "Basic" Authorization value, or null when Basic authentication is not allowed. */
    fun getBWHTTPAuthHeader(allowBasicAuth: Boolean, user: String, password: String?): String? =
        if (allowBasicAuth) basicAuthHeader(user, password) else null

    /**
     * Sends a bodiless request with the given Authorization value ([authHeader], none when null) and user agent. The
     * returned connection holds the response.
     */
    fun handleHttpAuthenticationBW(con: CpcHttpConnection, authHeader: String?, user: String, password: String?,
                                   method: String, userAgent: String): CpcHttpConnection {
        con.setRequestMethod(method)
        con.setRequestProperty("User-Agent", userAgent)
        authHeader?.let { con.setRequestProperty("Authorization", it) }
        con.connect()
        return con
    }

    /**
     * Sends a request authenticated as [user]: with [authHeader] when given, else with Basic authentication when
     * [allowBasicAuth]. With [doOutput] the [body] is sent as UTF-8 XML. [attempt] counts the tries made before this
     * one. The returned connection holds the response.
     */
    fun handleHttpAuthentication(con: CpcHttpConnection, user: String, password: String?, method: String, attempt: Int,
                                 authHeader: String?, allowBasicAuth: Boolean, doOutput: Boolean, body: String?): CpcHttpConnection {
        con.setRequestMethod(method)
        (authHeader ?: getBWHTTPAuthHeader(allowBasicAuth, user, password))?.let { con.setRequestProperty("Authorization", it) }
        if (doOutput) {
            con.setDoOutput(true)
            con.setRequestProperty("Content-Type", "application/xml; charset=UTF-8")
            writeToOutputStream(con.getOutputStream(), body ?: "")
        }
        con.connect()
        return con
    }

    /** Reads the stream to its end as UTF-8 and closes it. */
    fun readFromInputStream(input: InputStream): String = input.bufferedReader(Charsets.UTF_8).use { it.readText() }

    /** Writes [text] as UTF-8 and closes the stream. */
    fun writeToOutputStream(output: OutputStream, text: String) = output.use { it.write(text.toByteArray(Charsets.UTF_8)) }

    /** The pairs as a form-encoded query: name=value joined by '&'. */
    fun getQuery(params: Map<String, String>): String =
        params.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }

    private fun basicAuthHeader(user: String, password: String?) =
        "Basic " + Base64.encodeToString("$user:${password ?: ""}".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
}
