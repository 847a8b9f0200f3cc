// Stand-in of the provisioning server (a sign-in service) for this build (the app's ProvisioningRequest is its only
// user), written from the app's request: HTTP on 127.0.0.1, users and their passwords in memory.
package provisioning

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Serves `POST /login` (form `username=…&password=…`): 200 for a user added with [addUser] and the right password,
 * 403 otherwise.
 */
class ProvisioningServer private constructor(private val http: HttpServer) {
    /** Where the app reaches the server: the value of the setting ProvisioningServerUrl. */
    val url = "http://127.0.0.1:${http.address.port}/login"

    private val passwords = HashMap<String, String>()

    @Synchronized
    fun addUser(username: String, password: String) { passwords[username] = password }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val status = if (exchange.requestMethod != "POST" || exchange.requestURI.path != "/login") 404 else {
            val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&')
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val known = synchronized(this) { passwords[form["username"]] }
            if (known != null && known == form["password"]) 200 else 403
        }
        exchange.sendResponseHeaders(status, -1)
        exchange.close()
    }

    companion object {
        /** Starts a server on a free port of 127.0.0.1. */
        fun start(): ProvisioningServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val server = ProvisioningServer(http)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }
    }
}
