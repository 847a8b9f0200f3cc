// Stand-in of the airtime balance and loyalty points servers for this build (the app's AccountBalanceModule is its
// only user), written from the app's requests: HTTPS on 127.0.0.1 with a certificate made at start, state in memory.
package airtime

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * Serves `GET /balance/{user}` (the user's balance as `<balance><amount/><currency/><time/></balance>`, 404 for an
 * unknown user) and `POST /points` (form `username=…&password=…`: the user's points as one line, 403 when the user
 * or password is wrong). Its certificate (for 127.0.0.1) is made by the JDK's keytool when it starts;
 * [socketFactory] trusts it.
 */
class BalanceServer private constructor(private val https: HttpsServer, private val keyStore: KeyStore) {
    /** Where the app reaches the server: put `{url}/balance/${username}` in AccountBalanceUrl, `{url}/points` in PhytterBalanceUrl. */
    val url = "https://127.0.0.1:${https.address.port}"

    /** Connects to this server only: it trusts its certificate. */
    val socketFactory: SSLSocketFactory = SSLContext.getInstance("TLS").apply {
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry(ALIAS, keyStore.getCertificate(ALIAS))
        }
        init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }.trustManagers, null)
    }.socketFactory

    private class Balance(val amount: String, val currency: String)
    private class Points(val password: String, val points: Int)

    private val balances = HashMap<String, Balance>()
    private val points = HashMap<String, Points>()

    @Synchronized
    fun setBalance(user: String, amount: String, currency: String) { balances[user] = Balance(amount, currency) }

    @Synchronized
    fun setPoints(user: String, password: String, points: Int) { this.points[user] = Points(password, points) }

    fun stop() = https.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (status, body) = synchronized(this) {
            when {
                exchange.requestMethod == "GET" && path.startsWith("/balance/") ->
                    balances[path.removePrefix("/balance/")]?.let {
                        200 to "<?xml version=\"1.0\" encoding=\"UTF-8\"?><balance><amount>${it.amount}</amount>" +
                            "<currency>${it.currency}</currency><time>${Instant.now()}</time></balance>"
                    } ?: (404 to "")
                exchange.requestMethod == "POST" && path == "/points" -> {
                    val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { it.isNotEmpty() }
                        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                    val user = points[form["username"]]
                    if (user != null && user.password == form["password"]) 200 to "${user.points}\n" else 403 to ""
                }
                else -> 404 to ""
            }
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private const val ALIAS = "balance"
        private val PASSWORD = "stand-in".toCharArray()

        /** Starts a server on a free port of 127.0.0.1, with a new key and certificate. */
        fun start(): BalanceServer {
            val file = File.createTempFile("balance", ".p12").apply { delete() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", String(PASSWORD), "-keypass", String(PASSWORD))
                .redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
            check(process.waitFor() == 0) { "keytool failed: $output" }
            val keyStore = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }
            file.delete()
            val context = SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD) }.keyManagers, null, null)
            }
            val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            https.httpsConfigurator = HttpsConfigurator(context)
            val server = BalanceServer(https, keyStore)
            https.createContext("/") { server.handle(it) }
            https.start()
            return server
        }
    }
}
