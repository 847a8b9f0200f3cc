/*
 * Reads and writes a user's call settings, call logs and directories on an XSI server over HTTP,
 * sending and receiving XML. Each public method builds a URL from the server, the user name and a
 * service or directory path, then calls one of four per-method connection helpers. Each helper
 * opens and authenticates the connection and hands it to handleHttpResponse, which turns the
 * response into an HttpResultData. On a 401 that handler retries once, and on an allowed redirect
 * it follows the new URL, using the module's credentials and the same helpers again. The only
 * mutable state is lastAuthUrl, shared by every call on the object; exceptions are logged and
 * become null, an empty list or the default HttpResultData.
 */
package com.lanvino.common.util.broadworks

import android.text.TextUtils
import android.webkit.URLUtil
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.mdm.Factories
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.CallLogs
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.EnhancedCallLogs
import com.lanvino.common.util.broadworks.`object`.Enterprise
import com.lanvino.common.util.broadworks.`object`.Personal
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.Service
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import com.lanvino.common.util.broadworks.xml.XsiParser
import com.lanvino.common.util.broadworks.xml.XsiSerializer
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.net.HttpURLConnection.HTTP_CREATED
import java.net.HttpURLConnection.HTTP_MOVED_PERM
import java.net.HttpURLConnection.HTTP_MOVED_TEMP
import java.net.HttpURLConnection.HTTP_OK
import java.net.HttpURLConnection.HTTP_SEE_OTHER
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.net.URL
import java.net.URLEncoder

object BroadWorksConnectionManager {
    /**
     * Read from the module graph on every access, so a module replaced later is picked up;
     * handleHttpResponse dereferences it with !!, and the helper's catch turns a null module into
     * the default result.
     */
    private val broadWorksModule: BroadworksModule?
        get() = BriaGraph.broadWorksModule

    /**
     * The defaults (empty body, code -999, resultOK false) are what every failure path returns, so
     * callers must check resultOK rather than the code alone; a success always carries code 200,
     * even when the server answered 201.
     */
    data class HttpResultData(val body: String = "", val code: Int = -999, val resultOK: Boolean = false)

    /**
     * Holds the URL of the last request answered with 401, or empty otherwise; a second 401 for
     * the same URL ends the retry chain instead of looping.
     */
    private var lastAuthUrl = ""

    // ===== XSI behavior capability of a device =====
    fun loadAvailableServices(authorizationName: String, password: String, xsiServer: String): java.util.ArrayList<Service> {
        return try {
            // An empty action makes the URL end in "/services/", so this requests the service list
            // itself rather than one service.
            XsiParser.parseAvailableServices(getFromServer("", authorizationName, password, xsiServer).body)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            // A parse exception yields an empty list. A failed request also reaches the parser,
            // with the default result's body.
            java.util.ArrayList()
        }
    }

    // ================================================
    // ============= BroadWorks Anywhere ==============
    // ================================================
    @Suppress("unused")
    fun loadBroadWorksAnywhere(authorizationName: String, password: String, xsiServer: String): BroadWorksAnywhere? {
        return try {
            XsiParser.parseBroadWorksAnywhere(getFromServer("BroadWorksAnywhere", authorizationName, password, xsiServer).body)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            null
        }
    }

    @Suppress("unused")
    fun setBroadWorksAnywhere(bwo: BroadWorksAnywhere?, authorizationName: String, password: String, xsiServer: String): HttpResultData? {
        return try {
            // A null argument throws at !! before any request is made and comes back as the
            // default failed result; every other set method behaves the same way.
            setToServer("BroadWorksAnywhere", XsiSerializer.serialize(bwo!!), authorizationName, password, xsiServer)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            HttpResultData()
        }
    }

    @Suppress("unused")
    fun loadBroadWorksAnywhereLocation(authorizationName: String, password: String, xsiServer: String, number: String): BroadWorksAnywhereLocation? {
        return try {
            // The number is inserted into the path without encoding, so it must already be valid
            // as a path segment.
            XsiParser.parseBroadWorksAnywhereLocation(getFromServer("BroadWorksAnywhere/Location/$number", authorizationName, password, xsiServer).body)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            null
        }
    }

    @Suppress("unused")
    fun setBroadWorksAnywhereLocation(bwol: BroadWorksAnywhereLocation?, authorizationName: String, password: String, xsiServer: String, number: String): HttpResultData {
        return try {
            setToServer("BroadWorksAnywhere/Location/$number", XsiSerializer.serialize(bwol!!), authorizationName, password, xsiServer)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            HttpResultData()
        }
    }

    fun deleteBroadWorksAnywhereLocation(authorizationName: String, password: String?, xsiServer: String, number: String): HttpResultData? {
        // No try block is needed here because xsiDELETEConnection already catches exceptions and
        // returns the default result; this goes to the services path, not the directories path.
        return xsiDELETEConnection(createXsiUrl("BroadWorksAnywhere/Location/$number", authorizationName, xsiServer), authorizationName, password)
    }

    @Suppress("unused")
    fun createBroadWorksAnywhereLocation(bwol: BroadWorksAnywhereLocation?, authorizationName: String, password: String?, xsiServer: String): HttpResultData? {
        return try {
            // POSTs to the Location collection with no number in the path, unlike the PUT and
            // DELETE calls, which address a single location.
            xsiPOSTConnection(createXsiUrl("BroadWorksAnywhere/Location", authorizationName, xsiServer), XsiSerializer.serialize(bwol!!), authorizationName, password)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            HttpResultData()
        }
    }

    // ================================================
    // ========= Call Forwarding And Divert ===========
    // ================================================
    @Suppress("unused")
    fun loadCallForwardingAlways(authorizationName: String, password: String, xsiServer: String): CallForwardingAlways? {
        return try {
            XsiParser.parseCallForwardingAlways(getFromServer("CallForwardingAlways", authorizationName, password, xsiServer).body)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            null
        }
    }

    @Suppress("unused")
    fun setCallForwardingAlways(cfao: CallForwardingAlways?, authorizationName: String, password: String, xsiServer: String): HttpResultData? {
        return try {
            setToServer("CallForwardingAlways", XsiSerializer.serialize(cfao!!), authorizationName, password, xsiServer)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            HttpResultData()
        }
    }

    @Suppress("unused")
    fun loadCallForwardingBusy(authorizationName: String, password: String, xsiServer: String): CallForwardingBusy? {
        return try {
            XsiParser.parseCallForwardingBusy(getFromServer("CallForwardingBusy", authorizationName, password, xsiServer).body)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            null
        }
    }

    @Suppress("unused")
    fun setCallForwardingBusy(cfbo: CallForwardingBusy?, authorizationName: String, password: String, xsiServer: String): HttpResultData? {
        return try {
            setToServer("CallForwardingBusy", XsiSerializer.serialize(cfbo!!), authorizationName, password, xsiServer)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            HttpResultData()
        }
    }

    @Suppress("unused")
    fun loadCallForwardingNoAnswer(authorizationName: String, password: String, xsiServer: String): CallForwardingNoAnswer? {
        return try {
            XsiParser.parseCallForwardingNoAnswer(getFromServer("CallForwardingNoAnswer", authorizationName, password, xsiServer).body)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            null
        }
    }

    @Suppress("unused")
    fun setCallForwardingNoAnswer(cfnao: CallForwardingNoAnswer?, authorizationName: String, password: String, xsiServer: String): HttpResultData? {
        return try {
            setToServer("CallForwardingNoAnswer", XsiSerializer.serialize(cfnao!!), authorizationName, password, xsiServer)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            HttpResultData()
        }
    }

    // ================================================
    // ============= Do Not Disturb ===================
    // ================================================

    @Suppress("unused")
    fun loadDoNotDisturb(authorizationName: String, password: String, xsiServer: String): DoNotDisturb? {
        return try {
            XsiParser.parseDoNotDisturb(getFromServer("DoNotDisturb", authorizationName, password, xsiServer).body)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            null
        }
    }

    @Suppress("unused")
    fun setDoNotDisturb(dndo: DoNotDisturb?, authorizationName: String, password: String, xsiServer: String): HttpResultData {
        return try {
            // Returns a non-null HttpResultData, so callers can read resultOK directly; several
            // sibling setters declare a nullable return but take the same path.
            setToServer("DoNotDisturb", XsiSerializer.serialize(dndo!!), authorizationName, password, xsiServer)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            HttpResultData()
        }
    }

    // ================================================
    // ============= Remote Office ====================
    // ================================================
    @Suppress("unused")
    fun loadRemoteOffice(authorizationName: String, password: String, xsiServer: String): RemoteOffice? {
        return try {
            XsiParser.parseRemoteOffice(getFromServer("RemoteOffice", authorizationName, password, xsiServer).body)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            null
        }
    }

    @Suppress("unused")
    fun setRemoteOffice(ro: RemoteOffice?, authorizationName: String, password: String, xsiServer: String): HttpResultData? {
        return try {
            setToServer("RemoteOffice", XsiSerializer.serialize(ro!!), authorizationName, password, xsiServer)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            HttpResultData()
        }
    }

    // ================================================
    // ============= Simultaneous Ring Personal =======
    // ================================================
    @Suppress("unused")
    fun loadSimultaneousRingPersonal(authorizationName: String, password: String, xsiServer: String): SimultaneousRingPersonal? {
        return try {
            XsiParser.parseSimultaneousRingPersonal(getFromServer("SimultaneousRingPersonal", authorizationName, password, xsiServer).body)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            null
        }
    }

    @Suppress("unused")
    fun setSimultaneousRingPersonal(srpo: SimultaneousRingPersonal?, authorizationName: String, password: String, xsiServer: String): HttpResultData {
        return try {
            setToServer("SimultaneousRingPersonal", XsiSerializer.serialize(srpo!!), authorizationName, password, xsiServer)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            HttpResultData()
        }
    }

    // ================================================
    // ============= Call Logs ====================
    // ================================================
    fun loadBasicCallLogs(authorizationName: String, password: String, xsiServer: String): CallLogs? {
        return try {
            // Call logs sit under the directories path, not the services path used by the settings
            // methods above.
            XsiParser.parseBasicCallLogs(getFromDirectoryServer("CallLogs", authorizationName, password, xsiServer).body)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            null
        }
    }

    fun loadEnhancedCallLogs(authorizationName: String, password: String, xsiServer: String): EnhancedCallLogs? {
        // Passing -1 for both values leaves out the paging query, so the server's default page is
        // returned.
        return loadEnhancedCallLogs(-1, -1, authorizationName, password, xsiServer)
    }

    private fun loadEnhancedCallLogs(start: Int, results: Int, authorizationName: String, password: String, xsiServer: String): EnhancedCallLogs? {
        return try {
            // Paging is added only when both values are at least 0; for example start 0 and
            // results 50 give "?start=0&results=50", while start 0 with results -1 gives no query
            // at all.
            val additionalParams = if (start > -1 && results > -1)
                "?start=$start&results=$results"
            else ""
            // The query is appended to the action, so it ends up after the directory name in the
            // final URL.
            XsiParser.parseEnhancedCallLogs(getFromDirectoryServer("EnhancedCallLogs$additionalParams", authorizationName, password, xsiServer).body)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            null
        }
    }

    fun deleteBasicCallLog(callStatus: Int, id: String, authorizationName: String, password: String, xsiServer: String): HttpResultData? {
        return deleteCallLog("CallLogs", callStatus, id, authorizationName, password, xsiServer)
    }

    fun deleteEnhancedCallLog(callStatus: Int, id: String, authorizationName: String, password: String, xsiServer: String): HttpResultData? {
        return deleteCallLog("EnhancedCallLogs", callStatus, id, authorizationName, password, xsiServer)
    }

    private fun deleteCallLog(directory: String, callStatus: Int, id: String, authorizationName: String, password: String, xsiServer: String): HttpResultData? {
        // Maps the numeric status to a sub-path; see callStatusToString for the values.
        var statusString = callStatusToString(callStatus)
        // The id is appended only when a status sub-path exists: status 2 with id "abc" gives
        // "EnhancedCallLogs/missed/abc", while status -1 gives just "CallLogs" and the id is
        // ignored.
        statusString = directory + if (TextUtils.isEmpty(statusString))
            ""
        else
            "/$statusString" + if (TextUtils.isEmpty(id)) "" else "/$id"
        // Goes through the directories URL and a DELETE; the result carries the server's error
        // summary and code when the request fails.
        return deleteFromDirectoryServer(statusString, authorizationName, password, xsiServer)
    }

    private fun callStatusToString(callStatus: Int): String {
        // -1 means no status segment, so the DELETE covers the whole directory.
        return when (callStatus) {
            -1 -> ""
            0 -> "received"
            1 -> "placed"
            // Statuses 2 and 5 share the same sub-path; any value not listed yields the literal
            // "None" segment.
            2, 5 -> "missed"
            else -> "None"
        }
    }

    fun loadPersonal(authorizationName: String, password: String?, xsiServer: String): Personal? {
        return try {
            // Both search filters are sent empty, and this calls xsiGETConnection directly so that
            // a nullable password can be passed through.
            val url = createDirectoriesXsiUrl("Personal", authorizationName, xsiServer) + "?name=&number="
            val httpResultData = xsiGETConnection(url, authorizationName, password)
            return XsiParser.parsePersonal(httpResultData.body)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            null
        }
    }

    fun loadEnterprise(authorizationName: String, password: String, xsiServer: String, start: Int, results: Int): Enterprise? {
        return try {
            // This overload always adds start and results to the query, with no -1 check, unlike
            // loadEnhancedCallLogs.
            XsiParser.parseEnterprise(getFromDirectoryServer("Enterprise", authorizationName, password, xsiServer, start, results).body)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            null
        }
    }

    fun callEnterpriseNumber(phoneNumber: String, authorizationName: String, password: String?, xsiServer: String) {
        // The result is discarded, so the caller gets no signal of success or failure; the body is
        // the fixed call-start XML built below.
        xsiPOSTConnection(createCallXsiUrl(phoneNumber, authorizationName, xsiServer), createXsiCallNumber(), authorizationName, password)
    }

    /**
     *
     * Create a xsi call request.
     *
     * @return xsi call request string which is in xml format.
     */
    private fun createXsiCallNumber() = "<?xml version='1.0' encoding='UTF-8'?><CallStartInfo xmlns='http://schema.broadsoft.com/xsi'>" +
            "<externalTrackingId>70:1</externalTrackingId></CallStartInfo>"

    /**
     * A value without an http or https scheme is prefixed with https, so a bare host name becomes
     * an https URL while a full URL is kept unchanged.
     */
    private fun getXsiServerName(xsiServer: String) = if (!URLUtil.isNetworkUrl(xsiServer)) "https://" + xsiServer else xsiServer

    // /com.broadsoft.xsi-actions/v2.0/user/{id}/calls/new?address=
    private fun createCallXsiUrl(number: String, authorizationName: String, xsiServer: String) = getXsiServerName(xsiServer) + "/com.broadsoft.xsi-actions/v2.0/user/" + authorizationName + "/calls/new?address=" + URLEncoder.encode(number, "UTF-8")

    /**
     * The user name and action are concatenated without encoding, so they must already be valid
     * URL path text.
     */
    private fun createXsiUrl(action: String, authorizationName: String, xsiServer: String) = getXsiServerName(xsiServer) + "/com.broadsoft.xsi-actions/v2.0/user/" + authorizationName + "/services/" + action

    /**
     * Same base as createXsiUrl, but under the directories path used by call logs and contact
     * directories.
     */
    private fun createDirectoriesXsiUrl(action: String, authorizationName: String, xsiServer: String): String {
        return getXsiServerName(xsiServer) + "/com.broadsoft.xsi-actions/v2.0/user/" + authorizationName + "/directories/" + action
    }

    /**
     * Always appends start and results, so the action must not already carry a query string.
     */
    private fun createDirectoriesXsiUrl(action: String, authorizationName: String, xsiServer: String, start: Int, results: Int): String {
        return getXsiServerName(xsiServer) + "/com.broadsoft.xsi-actions/v2.0/user/" + authorizationName + "/directories/" + action + "?start=" + start + "&results=" + results
    }

    /**
     * Reads one service setting; the settings load methods above all go through here.
     */
    private fun getFromServer(action: String, authorizationName: String, password: String, xsiServer: String): HttpResultData {
        return xsiGETConnection(createXsiUrl(action, authorizationName, xsiServer), authorizationName, password)
    }

    private fun getFromDirectoryServer(action: String, authorizationName: String, password: String, xsiServer: String): HttpResultData {
        return xsiGETConnection(createDirectoriesXsiUrl(action, authorizationName, xsiServer), authorizationName, password)
    }

    /**
     * Used only by loadEnterprise, for paged directory reads.
     */
    private fun getFromDirectoryServer(action: String, authorizationName: String, password: String, xsiServer: String, start: Int, results: Int): HttpResultData {
        return xsiGETConnection(createDirectoriesXsiUrl(action, authorizationName, xsiServer, start, results), authorizationName, password)
    }

    /**
     * Used by deleteCallLog, so call log deletions go to the directories path.
     */
    private fun deleteFromDirectoryServer(action: String, authorizationName: String, password: String, xsiServer: String): HttpResultData {
        return xsiDELETEConnection(createDirectoriesXsiUrl(action, authorizationName, xsiServer), authorizationName, password)
    }

    /**
     * Writes a service setting with PUT; the set methods above all go through here.
     */
    private fun setToServer(action: String, xsiRequest: String, authorizationName: String, password: String, xsiServer: String): HttpResultData {
        return xsiPUTConnection(createXsiUrl(action, authorizationName, xsiServer), xsiRequest, authorizationName, password)
    }

    /**
     * allowBasicAuth is true for the first request and false when handleHttpResponse retries after
     * a 401; it only affects the header built for handleHttpAuthenticationBW.
     */
    private fun xsiGETConnection(xsiURL: String, authorizationName: String, password: String?, allowBasicAuth: Boolean = true): HttpResultData {
        var con: CpcHttpConnection? = null
        return try {
            con = Factories.getHttpClientFactory().newHttpConnection(URL(xsiURL))
            // Only the GET path turns on the custom certificate check; the PUT, POST and DELETE
            // helpers do not call it.
            con.setCustomCpcCertValidation(true)
            // Redirects are not followed by the connection, so handleHttpResponse can check each
            // target with isRedirectAllowed and re-authenticate.
            con.setInstanceFollowRedirects(false)
            Log.d("BroadWorksConnectionManager", ">>>>>>>>>>>> Sent to Broadsoft server:")
            Log.d("BroadWorksConnectionManager", "xsiURL = $xsiURL")
            // The returned connection replaces con, so the finally block disconnects the one
            // actually used for the response.
            con = HttpBasicUtility.handleHttpAuthenticationBW(con,
                HttpBasicUtility.getBWHTTPAuthHeader(allowBasicAuth, authorizationName, password), authorizationName, password, "GET", "BriaVoip")
            // Any 401 retry or redirect runs inside this call, so this connection is disconnected
            // only after the whole chain returns.
            handleHttpResponse(con)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            HttpResultData()
        } finally {
            // Runs on success and on failure, including when a later request in a retry chain has
            // already returned.
            if (con != null) con.disconnect()
        }
    }

    /**
     * Takes a non-null password, so a retry can pass the module's credentials here only if they
     * are non-null.
     */
    private fun xsiPUTConnection(xsiURL: String, xsiRequest: String, authorizationName: String, password: String): HttpResultData {
        var con: CpcHttpConnection? = null
        return try {
            con = Factories.getHttpClientFactory().newHttpConnection(URL(xsiURL))
            con.setInstanceFollowRedirects(false)
            Log.d("BroadWorksConnectionManager", ">>>>>>>>>>>> Sent to Broadsoft server:")
            Log.d("BroadWorksConnectionManager", "xsiURL = $xsiURL")
            Log.d("BroadWorksConnectionManager", "Content = $xsiRequest")
            // The XML body is handed to handleHttpAuthentication, which is responsible for writing
            // it; it is also passed on so that a retry or redirect can resend it.
            con = HttpBasicUtility.handleHttpAuthentication(con, authorizationName, password, "PUT", 0, null, true, true, xsiRequest)
            handleHttpResponse(con, xsiRequest)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            HttpResultData()
        } finally {
            if (con != null) con.disconnect()
        }
    }

    /**
     * Same flow as the PUT helper but with the POST method; used for creating locations and
     * starting calls.
     */
    private fun xsiPOSTConnection(xsiURL: String, xsiRequest: String, authorizationName: String, password: String?): HttpResultData {
        var con: CpcHttpConnection? = null
        return try {
            con = Factories.getHttpClientFactory().newHttpConnection(URL(xsiURL))
            con.setInstanceFollowRedirects(false)
            Log.d("BroadWorksConnectionManager", ">>>>>>>>>>>> Sent to Broadsoft server:")
            Log.d("BroadWorksConnectionManager", "xsiURL = $xsiURL")
            Log.d("BroadWorksConnectionManager", "Content = $xsiRequest")
            con = HttpBasicUtility.handleHttpAuthentication(con, authorizationName, password, "POST", 0, null, true, true, xsiRequest)
            handleHttpResponse(con, xsiRequest)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            HttpResultData()
        } finally {
            if (con != null) con.disconnect()
        }
    }

    /**
     * Sends no body, so handleHttpResponse is called without a request and any retry also sends
     * none.
     */
    private fun xsiDELETEConnection(xsiURL: String, authorizationName: String, password: String?): HttpResultData {
        var con: CpcHttpConnection? = null
        return try {
            con = Factories.getHttpClientFactory().newHttpConnection(URL(xsiURL))
            con.setInstanceFollowRedirects(false)
            Log.d("BroadWorksConnectionManager", "Sent to Broadsoft server: ")
            Log.d("BroadWorksConnectionManager", "xsiURL = $xsiURL")
            // Unlike PUT and POST, it passes false and a null body to the authentication helper.
            con = HttpBasicUtility.handleHttpAuthentication(con, authorizationName, password, "DELETE", 0, null, true, false, null)
            handleHttpResponse(con)
        } catch (ex: Exception) {
            Log.i("BroadWorksConnectionManager", ex.message)
            HttpResultData()
        } finally {
            if (con != null) con.disconnect()
        }
    }

    /**
     * xsiRequest defaults to empty for GET and DELETE; it is only resent when a POST or PUT is
     * retried or redirected.
     */
    private fun handleHttpResponse(con: CpcHttpConnection, xsiRequest: String = ""): HttpResultData {
        val responseCode = con.getResponseCode()
        Log.d("BroadWorksConnectionManager", "Http response code: " + responseCode + "; message: " + con.getResponseMessage())
        Log.d("BroadWorksConnectionManager", "Http xsiRequest content: $xsiRequest")
        // Stays the default failed result unless an error body is parsed below, so an unhandled
        // status with no error stream returns -999.
        var result = HttpResultData()
        // Both credentials are read before the try block, so a null module throws out to the
        // calling helper's catch rather than the catch below.
        val bwUserName = broadWorksModule!!.getBWUserName()
        val bwPassword = broadWorksModule!!.getBWPassword()
        try {
            // Any response other than 401 clears the marker, so a later 401 on the same URL gets
            // its one retry again.
            if (responseCode != HTTP_UNAUTHORIZED) lastAuthUrl = ""
            // 201 is treated as success too, since a POST that creates a location answers with it.
            if (responseCode == HTTP_OK || responseCode == HTTP_CREATED) {
                val body = HttpBasicUtility.readFromInputStream(con.getInputStream())
                Log.d("BroadWorksConnectionManager", "Http response body: [$body]")
                // The code is reported as 200 for both 200 and 201.
                return HttpResultData(body, HTTP_OK, true)
            } else if (responseCode == HTTP_UNAUTHORIZED) {
                // The same URL failing twice in a row returns the default result, ending the
                // recursion.
                if (lastAuthUrl.equals(con.getURL().toString(), ignoreCase = true)) {
                    lastAuthUrl = ""
                    return HttpResultData()
                } else {
                    // On the first 401 the URL is remembered, then requested again with the same
                    // method and the module's credentials; a GET retry sets allowBasicAuth to false.
                    lastAuthUrl = con.getURL().toString()
                    // The original method picks which helper is re-run; any method other than
                    // POST, PUT or DELETE falls back to GET with allowBasicAuth false.
                    val method = con.getRequestMethod()
                    return when {
                        method.equals("POST", ignoreCase = true) -> xsiPOSTConnection(con.getURL().toString(), xsiRequest, bwUserName, bwPassword)
                        method.equals("PUT", ignoreCase = true) -> xsiPUTConnection(con.getURL().toString(), xsiRequest, bwUserName, bwPassword)
                        method.equals("DELETE", ignoreCase = true) -> xsiDELETEConnection(con.getURL().toString(), bwUserName, bwPassword)
                        else -> xsiGETConnection(con.getURL().toString(), bwUserName, bwPassword, false)
                    }
                }
            } else if (responseCode == HTTP_MOVED_PERM || responseCode == HTTP_MOVED_TEMP || responseCode == HTTP_SEE_OTHER) {
                // A missing Location header makes the !! throw, which is logged by the catch below
                // and returns the default result.
                var redirectedUrl = con.getHeaderField("Location")
                // Only paths starting with "/" are resolved against the request URL; for example
                // "/x" on a request to host h becomes the same scheme and host with path /x.
                if (redirectedUrl!!.startsWith("/")) { //relative url
                    redirectedUrl = URL(con.getURL(), redirectedUrl).toString()
                }
                Log.d("BroadWorksConnectionManager", "redirected url=$redirectedUrl")
                // A rejected redirect is only logged; control falls through to reading the error
                // stream, as it does for an unlisted method.
                if (!isRedirectAllowed(con.getURL(), URL(redirectedUrl))) {
                    Log.e("BroadWorksConnectionManager", "redirect to a different server is not followed")
                } else if (con.getRequestMethod().equals("POST", ignoreCase = true)) {
                    return xsiPOSTConnection(redirectedUrl, xsiRequest, bwUserName, bwPassword)
                } else if (con.getRequestMethod().equals("GET", ignoreCase = true)) {
                    return xsiGETConnection(redirectedUrl, bwUserName, bwPassword)
                } else if (con.getRequestMethod().equals("DELETE", ignoreCase = true)) {
                    return xsiDELETEConnection(redirectedUrl, bwUserName, bwPassword)
                } else if (con.getRequestMethod().equals("PUT", ignoreCase = true)) {
                    return xsiPUTConnection(redirectedUrl, xsiRequest, bwUserName, bwPassword)
                }
            }
            // Reached for every other status code, for rejected redirects and for methods the
            // redirect branch does not cover.
            val inputStream = con.getErrorStream()
            if (inputStream != null) {
                val error = HttpBasicUtility.readFromInputStream(inputStream)
                val errorInfo = XsiParser.parseErrorInfo(error)
                Log.e("BroadWorksConnectionManager", "Http response error: [$errorInfo]")
                // The error code from the XML is parsed with toInt, so a non-numeric code throws
                // into the catch and the default result is returned instead.
                result = HttpResultData(errorInfo.summaryEnglish, errorInfo.errorCode.toInt(), false)
            }
        } catch (ex: Exception) {
            Log.e("BroadWorksConnectionManager", ex.message)
        }
        // Either the parsed error result or the default one; success, retry and redirect paths
        // have already returned.
        return result
    }

    /**
     * Checks a redirect target before it is followed: the host must match ignoring case, and the
     * port is not compared.
     */
    private fun isRedirectAllowed(from: URL, to: URL): Boolean {
        val sameHost = from.host.equals(to.host, ignoreCase = true)
        // Blocks only a move from https to plain http; http to https and same-scheme moves pass,
        // so https to http on the same host returns false.
        val noDowngrade = to.protocol.equals("https", ignoreCase = true) || !from.protocol.equals("https", ignoreCase = true)
        return sameHost && noDowngrade
    }
}
