/*
 * Fetches the primary account's balance over HTTPS, parses the XML reply into AirTimeSharingData
 * and publishes it through a processor that replays the latest value. A request starts when a
 * channel state changes on the primary account, provided the balance feature is fully enabled and
 * the account is ready to place calls. Fetching, reading and parsing run on the IO scheduler.
 * Failures are logged and nothing is emitted. Separately, it posts credentials to a points server
 * and returns the integer reply as text, or an empty string on any failure.
 */
package com.lanvino.common.airtimesharing

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.common.util.http.v2.CpcHttpConnection
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import javax.net.ssl.HttpsURLConnection
import javax.xml.parsers.SAXParserFactory
import kotlin.text.Charsets

class AccountBalanceModule(val context: Context, val setting: Settings, val accounts: IAccounts) {


    private val TAG = "AccountBalanceModule"
    /**
     * BehaviorProcessor keeps the last emitted value, so late subscribers get it at once.
     * toSerialized lets onNext be called from the IO thread while other threads subscribe.
     */
    private val accountBalanceProcessor: FlowableProcessor<AirTimeSharingData> = BehaviorProcessor.create<AirTimeSharingData>().toSerialized()
    /**
     * Holds only the latest subscription, and each qualifying channel event overwrites it, so
     * several requests can be in flight at once.
     */
    private var requestDisposable: Disposable? = null

    fun getAccountBalanceFlowable(): Flowable<AirTimeSharingData> {
        // hide() lets callers subscribe but not push values into the processor.
        return accountBalanceProcessor.hide()
    }


    /**
     * Returns the object that AirTimeSharingDataHandler filled in, or null when building the
     * parser or parsing throws, after logging the exception.
     */
    private fun getAirtimeSharingDataFromResult(xml: String, account: Account): AirTimeSharingData? {
        return try {
            val airTimeSharingData = AirTimeSharingData()
            val factory = SAXParserFactory.newInstance()
            val saxParser = factory.newSAXParser()
            val xmlReader = saxParser.xmlReader
            // Disabling external entities keeps the parser from resolving outside resources named
            // in the reply; if the reader rejects these features, parsing continues with its
            // defaults.
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false)
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            } catch (ignored: Exception) {
                // reader does not support these features
            }
            val airtimeSharingDataHandler = AirTimeSharingDataHandler(airTimeSharingData, account)
            xmlReader.contentHandler = airtimeSharingDataHandler
            // toByteArray encodes as UTF-8, matching how parsedInputStream decoded the body.
            saxParser.parse(ByteArrayInputStream(xml.toByteArray()), airtimeSharingDataHandler)
            airTimeSharingData
        } catch (ex: Exception) {
            Log.i(TAG, "Airtimesharing data is null ")
            Log.fail(TAG, ex)
            null
        }
    }

    private fun parsedInputStream(result: InputStream): String {
        // use closes the reader, and with it the stream, even when reading throws.
        return InputStreamReader(result, Charsets.UTF_8).buffered().use { bufferedReader ->
            bufferedReader.readText()
        }
    }


    /**
     * The cast throws ClassCastException for a non-HTTPS URL; inside the Single that becomes an
     * error logged by the subscriber.
     */
    private fun triggerRequest(account: Account): HttpsURLConnection {
        val url = URL(generateUrlForRequest(account))
        val connection: HttpsURLConnection = url.openConnection() as HttpsURLConnection
        connection.allowUserInteraction = false
        connection.instanceFollowRedirects = true
        connection.requestMethod = "GET"
        connection.connect()
        return connection
    }

    /**
     * Substitutes the literal ${username} in the account's balance URL with its user name, then
     * passes the result through getBrandedString. Either setting being null makes !! throw.
     */
    private fun generateUrlForRequest(account: Account): String = LocalString.getBrandedString(context, account
            .getStr(EAccountSetting.AccountBalanceUrl)!!
            .replace(QUERY_USER_NAME_REPLACE, account.getStr(EAccountSetting.UserName)!!))

    fun storeAccountPoints(accountId: Int, points: String, currency: String) {
        // For example, points "120" and currency "EUR" are stored as "120 EUR". Nothing is stored
        // when the account id is unknown or has no data.
        accounts.getAccount(accountId)?.data?.set(EAccountSetting.Points, "$points $currency")
    }

    fun getFormattedPoints(amount: String, currency: String): String {
        // For example, ("5.00", "USD") gives "  -  5.00 USD", with a leading separator for
        // appending to other text.
        return "  -  $amount $currency"
    }

    /**
     * True only when both global settings and the per-account flag are all set.
     */
    fun isFullEnabledAirtimesharing(account: Account) =
            setting.getBool(ESetting.FeatureAccountBalance)
                    && account.getBool(EAccountSetting.FeatureAccountBalanceAcc)
                    && setting.getBool(ESetting.AccountBalancePresentation)


    fun isPhytterFeature() = setting.getBool(ESetting.FeatureAccountPoints)

    private val accountsStateObserver: IAccountsStateObserver = object : IAccountsStateObserver {

        // Registration state changes are ignored; only channel changes can start a request.
        override fun onStateChanged(account: Account, state: ERegistrationState) {
        }

        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
            // Every channel change that passes these checks starts a new request, so repeated
            // events cause repeated fetches.
            if (accounts.isPrimaryAccount(account)
                    && isFullEnabledAirtimesharing(account)
                    && account.isReadyToPlaceCall) {
                requestDisposable = Single.fromCallable {
                    val connection = triggerRequest(account)
                    // Only status 200 yields the body; any other code becomes an error that the
                    // subscribe handler logs.
                    if (connection.responseCode == 200) {
                        return@fromCallable connection.inputStream
                    } else {
                        throw Exception("Error performing HTTP post request for get account balance data" + connection)
                    }
                }.subscribeOn(Schedulers.io())
                        .map { result -> parsedInputStream(result) }
                        .map { xml -> getAirtimeSharingDataFromResult(xml, account)?.let { accountBalanceProcessor.onNext(it) } ?: Unit }
                        .subscribe({ }, { ex -> Log.i(TAG, "Account balance request failed: $ex") })
            }
        }
    }

    init {
        // Kotlin runs initializers in order, so accountsStateObserver, declared above, is already
        // set when it is attached here.
        accounts.attachStateObserver(accountsStateObserver)
    }


    fun getPhytterObservable(account: Account): Single<String> {
        // Credentials are read at subscription time on the IO thread. A missing user name or
        // password makes the Single fail via !!, while a failed request emits "".
        return Single.fromCallable<String> {
            val username = account.getStr(EAccountSetting.UserName)!!
            val password = account.getStr(EAccountSetting.Password)!!
            return@fromCallable getPhytterPoints(username, password)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Get the current loyalty points balance for the specified credentials from the Phytter server.
     *
     * @return String loyalty points balance for the given credentials
     */
    fun getPhytterPoints(username: String, password: String): String {

        // The URL comes from Settings.get(context), not from the constructor's setting.
        val phytterServerUrl = Settings.get(context).getStr(ESetting.PhytterBalanceUrl)
        AccountsLog.d(TAG, "getPhytterPoints() called, Phytter server URL = $phytterServerUrl")
        var query: String? = null
        var conn: CpcHttpConnection? = null

        try {
            val destination = URL(phytterServerUrl)

            // The form body is built only when a user name is given; otherwise the POST is sent
            // without a body.
            if (!TextUtils.isEmpty(username)) {
                val nvps = HashMap<String, String>(2)
                nvps["username"] = username
                nvps["password"] = password
                query = HttpBasicUtility.getQuery(nvps)
            }

            // If the factory returns null, !! throws, the catch below logs it and the method
            // returns "".
            conn = Factories.getHttpClientFactory().newHttpConnection(destination)!!
            conn.setRequestMethod("POST")
            conn.setConnectTimeout(10000) //set timeout to 10 seconds
            conn.setReadTimeout(10000)
            conn.setDoInput(true)
            if (query != null) {
                conn.setDoOutput(true)
                conn.setRequestProperty("content-type", "application/x-www-form-urlencoded")
                HttpBasicUtility.writeToOutputStream(conn.getOutputStream(), query)
            }
            conn.connect()

            val statusCode = conn.getResponseCode()
            // A non-200 status or any exception falls through to return "", and finally
            // disconnects in every case.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                return readPhytterPoints(conn.getInputStream())
            } else {
                AccountsLog.e(TAG, "getPhytterPoints() - Unable to connect to server, status code = $statusCode")
            }
        } catch (ex: Exception) {
            AccountsLog.e(TAG,"getPhytterPoints() - Error performing HTTP POST request", ex)
        } finally {
            if (conn != null) {
                conn.disconnect()
            }
        }
        return ""
    }

    private fun readPhytterPoints(inputStream: InputStream): String {
        // Parsing the first line and printing it back normalises it, e.g. "0042" becomes "42". A
        // null line, a non-number or a read error leaves the result as "".
        var result: String? = ""
        try {
            val rdr = BufferedReader(InputStreamReader(inputStream))
            val returnedString = rdr.readLine()
            val reply = Integer.parseInt(returnedString)
            result = Integer.toString(reply)
        } catch (ex: IOException) {
            AccountsLog.e(TAG,"readPhytterPoints - Error reading phytter points balance form server", ex)
        } catch (ex: NumberFormatException) {
            AccountsLog.e(TAG,"readPhytterPoints - Error parsing phytter points to integer", ex)
        }

        AccountsLog.d(TAG, "readPhytterPoints() result = $result")
        return result!!
    }

    companion object {
        /**
         * The escaped $ makes this the literal text ${username}, not a string template.
         */
        private const val QUERY_USER_NAME_REPLACE = "\${username}"
    }

}
