// Stand-in of a BroadWorks XSI server for this build (the app's XSI client is its only user), written from the
// app's requests: HTTP on 127.0.0.1, Basic authentication, state in memory.
package xsi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Serves `/com.broadsoft.xsi-actions/v2.0/user/{userId}/...`: the service documents (GET/PUT), the BroadWorks
 * Anywhere locations (GET/PUT/POST/DELETE), the basic and enhanced call logs (GET/DELETE), the personal and
 * enterprise directories (GET) and click-to-dial (POST calls/new). Users are added with [addUser]; all of them are
 * the enterprise directory, and each starts with every service assigned and inactive. Errors are answered with an
 * ErrorInfo document.
 */
class XsiServer private constructor(private val http: HttpServer) {
    /** Where the app reaches the server: the value of the setting BroadWorksXsiServer. */
    val url = "http://127.0.0.1:${http.address.port}"

    private class XsiError(val status: Int, val errorCode: Int, message: String) : Exception(message)

    private class CallLog(val kind: String, val id: String, val phoneNumber: String, val name: String, val time: String)

    private class User(val userId: String, val password: String, val details: Node) {
        val services = SERVICE_FIELDS.mapValuesTo(LinkedHashMap()) { (name, fields) -> node(name, *fields.toTypedArray()) }
        var alertAllLocations = false
        val anywhereLocations = ArrayList<Node>()
        val callLogs = ArrayList<CallLog>()
        val personal = ArrayList<Pair<String, String>>()
    }

    private val users = LinkedHashMap<String, User>()
    private var lastId = 0

    @Synchronized
    fun addUser(userId: String, password: String, firstName: String = "", lastName: String = "", number: String = "",
                extension: String = "", mobileNumber: String = "", email: String = "", groupId: String = "") {
        val additional = node("additionalDetails", "emailAddress" to email, "mobileNumber" to mobileNumber)
        val details = node("directoryDetails", "userId" to userId, "firstName" to firstName, "lastName" to lastName,
            "groupId" to groupId, "number" to number, "extension" to extension)
        details.children += additional
        users[userId] = User(userId, password, details)
    }

    /** Logs a call of [kind] "placed", "received" or "missed" for the user at [time] (ms); returns its callLogId. */
    @Synchronized
    fun addCallLog(userId: String, kind: String, phoneNumber: String, name: String, time: Long): String {
        val id = (++lastId).toString()
        users.getValue(userId).callLogs += CallLog(kind, id, phoneNumber, name, TIME_FORMAT.format(Date(time)))
        return id
    }

    @Synchronized
    fun addPersonalEntry(userId: String, name: String, number: String) {
        users.getValue(userId).personal += name to number
    }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            synchronized(this) { answer(exchange) }
        } catch (e: XsiError) {
            if (e.status == 401) exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"XSI\"")
            e.status to document(node("ErrorInfo", "summary" to e.message!!, "summaryEnglish" to e.message!!,
                "errorCode" to e.errorCode.toString()))
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        if (bytes.isNotEmpty()) exchange.responseHeaders.add("Content-Type", "application/xml; charset=UTF-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(exchange: HttpExchange): Pair<Int, String> {
        val path = exchange.requestURI.path.removePrefix(PREFIX).split('/')
        val user = authenticate(exchange, path[0])
        val method = exchange.requestMethod
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val body = { parse(exchange.requestBody.readBytes()) }
        return when (path.getOrNull(1)) {
            "services" -> services(user, method, path.drop(2).filter { it.isNotEmpty() }, body)
            "directories" -> directories(user, method, path.drop(2), query)
            "calls" -> if (path.getOrNull(2) == "new" && method == "POST") {
                val address = query["address"].orEmpty().ifEmpty { throw XsiError(400, 4400, "An address to call is required") }
                // A BroadWorks server answers click-to-dial by setting up a call to the address.
                // Here no call is made: the request only adds a "placed" entry to the user's call
                // logs, which a later CallLogs GET lists. The callId is "call" plus that entry's
                // callLogId; for example, it is call7 when lastId stood at 6.
                val id = addCallLog(user.userId, "placed", address, "", System.currentTimeMillis())
                201 to document(node("CallStartInfo", "callId" to "call$id"))
            } else throw notFound()
            else -> throw notFound()
        }
    }

    private fun authenticate(exchange: HttpExchange, userId: String): User {
        val credentials = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Basic ") }
            ?.let { String(Base64.getDecoder().decode(it.substring(6)), Charsets.UTF_8) }
        val user = credentials?.let { c -> users[c.substringBefore(':')]?.takeIf { it.password == c.substringAfter(':') } }
            ?: throw XsiError(401, 4001, "Authentication failed")
        if (user.userId != userId) throw XsiError(403, 4003, "Access to user $userId is not allowed")
        return user
    }

    private fun services(user: User, method: String, path: List<String>, body: () -> Node): Pair<Int, String> {
        val service = path.firstOrNull()
        return when {
            service == null && method == "GET" -> 200 to document(Node("Services").apply {
                SERVICE_NAMES.forEach { (name, uri) -> children += node("service", "name" to name, "uri" to PREFIX_URI + user.userId + uri) }
            })
            service == "BroadWorksAnywhere" && path.size == 1 -> when (method) {
                "GET" -> 200 to document(node("BroadWorksAnywhere", "alertAllLocationsForClickToDialCalls" to user.alertAllLocations.toString()).apply {
                    children += Node("locations").apply {
                        user.anywhereLocations.forEach {
                            children += node("location", "locationUri" to "$PREFIX_URI${user.userId}/services/BroadWorksAnywhere/Location/${it["phoneNumber"]}",
                                "phoneNumber" to it["phoneNumber"], "description" to it["description"], "active" to it["active"])
                        }
                    }
                })
                "PUT" -> {
                    val request = body().expect("BroadWorksAnywhere")
                    request.children.forEach { if (it.name != "alertAllLocationsForClickToDialCalls") throw unknownElement(it.name) }
                    request.child("alertAllLocationsForClickToDialCalls")?.let { user.alertAllLocations = it.text.toBoolean() }
                    200 to ""
                }
                else -> throw notAllowed(method)
            }
            service == "BroadWorksAnywhere" && path.getOrNull(1) == "Location" -> anywhereLocation(user, method, path.getOrNull(2), body)
            service in SERVICE_FIELDS && path.size == 1 -> when (method) {
                "GET" -> 200 to document(user.services.getValue(service!!))
                "PUT" -> {
                    val updated = merge(user.services.getValue(service!!), body().expect(service))
                    REQUIRED_WHEN_ACTIVE[service]?.let {
                        if (updated["active"].toBoolean() && updated[it].isEmpty()) throw XsiError(400, 4410, "A phone number is required to activate the service")
                    }
                    user.services[service] = updated
                    200 to ""
                }
                else -> throw notAllowed(method)
            }
            else -> throw notFound()
        }
    }

    private fun anywhereLocation(user: User, method: String, number: String?, body: () -> Node): Pair<Int, String> {
        val index = user.anywhereLocations.indexOfFirst { it["phoneNumber"] == number }
        if (number == null) {
            if (method != "POST") throw notAllowed(method)
            val location = merge(node("BroadWorksAnywhereLocation", *LOCATION_FIELDS.toTypedArray()), body().expect("BroadWorksAnywhereLocation"))
            if (location["phoneNumber"].isEmpty()) throw XsiError(400, 4410, "A phone number is required")
            if (user.anywhereLocations.any { it["phoneNumber"] == location["phoneNumber"] }) throw XsiError(409, 4409, "The location ${location["phoneNumber"]} already exists")
            user.anywhereLocations += location
            return 201 to ""
        }
        if (index < 0) throw notFound()
        return when (method) {
            "GET" -> 200 to document(user.anywhereLocations[index])
            "PUT" -> {
                user.anywhereLocations[index] = merge(user.anywhereLocations[index], body().expect("BroadWorksAnywhereLocation"))
                200 to ""
            }
            "DELETE" -> {
                user.anywhereLocations.removeAt(index)
                200 to ""
            }
            else -> throw notAllowed(method)
        }
    }

    private fun directories(user: User, method: String, path: List<String>, query: Map<String, String>): Pair<Int, String> {
        val directory = path.firstOrNull()
        if (directory == "CallLogs" || directory == "EnhancedCallLogs") {
            val enhanced = directory == "EnhancedCallLogs"
            if (method == "DELETE") {
                val kind = path.getOrNull(1)
                if (kind != null && kind !in KINDS) throw XsiError(400, 4400, "Unknown call log type $kind")
                val id = path.getOrNull(2)
                if (id != null && user.callLogs.none { it.kind == kind && it.id == id }) throw notFound()
                user.callLogs.removeAll { (kind == null || it.kind == kind) && (id == null || it.id == id) }
                return 200 to ""
            }
            if (method != "GET" || path.size != 1) throw notAllowed(method)
            return 200 to document(Node(directory).apply {
                if (enhanced) children += listOf(Node("startIndex", "1"), Node("numberOfRecords", user.callLogs.size.toString()))
                KINDS.forEach { kind ->
                    children += Node(kind).apply {
                        user.callLogs.filter { it.kind == kind }.forEach { children += if (enhanced) enhancedEntry(it) else basicEntry(it) }
                    }
                }
            })
        }
        if (method != "GET" || path.size != 1) throw notAllowed(method)
        return when (directory) {
            "Enterprise" -> {
                val start = query["start"]?.toIntOrNull() ?: 1
                val results = query["results"]?.toIntOrNull() ?: 50
                if (start < 1 || results < 1) throw XsiError(400, 4400, "Invalid paging: start=$start results=$results")
                // A BroadWorks server narrows the enterprise directory by search parameters in the
                // query, such as firstName, lastName or number. This server ignores them: it reads
                // only start and results, and pages through every added user in the order they
                // were first added. For example, with 3 users, start=2 and results=50 give the
                // second and third users, with numberOfRecords 2 and totalAvailableRecords 3.
                val page = users.values.drop(start - 1).take(results)
                200 to document(node("Enterprise", "startIndex" to start.toString(), "numberOfRecords" to page.size.toString(),
                    "totalAvailableRecords" to users.size.toString()).apply {
                    children += Node("enterpriseDirectory").apply { page.forEach { children += it.details } }
                })
            }
            "Personal" -> {
                val found = user.personal.filter { it.first.contains(query["name"].orEmpty(), true) && it.second.contains(query["number"].orEmpty()) }
                200 to document(node("Personal", "startIndex" to "1", "numberOfRecords" to found.size.toString(),
                    "totalAvailableRecords" to found.size.toString()).apply {
                    found.forEach { children += node("entry", "name" to it.first, "number" to it.second) }
                })
            }
            else -> throw notFound()
        }
    }

    private fun basicEntry(log: CallLog) = node("callLogsEntry", "countryCode" to "1", "phoneNumber" to log.phoneNumber,
        "name" to log.name, "time" to log.time, "callLogId" to log.id)

    private fun enhancedEntry(log: CallLog) = if (log.kind == "placed")
        node("enhancedCallLogsExtendedEntry", "countryCode" to "1", "callLogId" to log.id, "dialedNumber" to log.phoneNumber,
            "calledNumber" to log.phoneNumber, "connectedName" to log.name, "startTime" to log.time)
    else
        node("enhancedCallLogsExtendedEntry", "countryCode" to "1", "callLogId" to log.id, "callingPresentationNumber" to log.phoneNumber,
            "callingPresentationName" to log.name, "startTime" to log.time)

    /** A copy of [stored] with each element of [request] put in place of the element of that name. */
    private fun merge(stored: Node, request: Node): Node = stored.copy().apply {
        request.children.forEach { new ->
            val index = children.indexOfFirst { it.name == new.name }
            if (index < 0) throw unknownElement(new.name)
            children[index] = new
        }
    }

    private fun Node.expect(root: String) = also { if (name != root) throw XsiError(400, 4400, "Expected a $root document, got $name") }

    private fun unknownElement(name: String) = XsiError(400, 4400, "Unknown element $name")
    private fun notFound() = XsiError(404, 4004, "Not found")
    private fun notAllowed(method: String) = XsiError(405, 4005, "Method $method is not allowed here")

    /** An XML element: [text] when it has no child elements. */
    private class Node(val name: String, var text: String = "", val children: MutableList<Node> = ArrayList()) {
        fun child(name: String) = children.firstOrNull { it.name == name }
        operator fun get(name: String) = child(name)?.text ?: ""
        fun copy(): Node = Node(name, text, children.mapTo(ArrayList()) { it.copy() })
        fun write(out: StringBuilder, namespace: String = "") {
            out.append('<').append(name).append(namespace).append('>')
            if (children.isEmpty()) out.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
            else children.forEach { it.write(out) }
            out.append("</").append(name).append('>')
        }
    }

    private fun parse(bytes: ByteArray): Node {
        val root = try {
            DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
                .parse(ByteArrayInputStream(bytes)).documentElement
        } catch (e: Exception) {
            throw XsiError(400, 4400, "The request is not well-formed XML")
        }
        if (root.namespaceURI != NAMESPACE) throw XsiError(400, 4400, "The request is not in the XSI namespace")
        return toNode(root)
    }

    private fun toNode(element: Element): Node {
        val node = Node(element.localName, element.textContent.trim())
        for (i in 0 until element.childNodes.length) (element.childNodes.item(i) as? Element)?.let { node.children += toNode(it) }
        return node
    }

    companion object {
        private const val NAMESPACE = "http://schema.broadsoft.com/xsi"
        private const val PREFIX = "/com.broadsoft.xsi-actions/v2.0/user/"
        private const val PREFIX_URI = "/v2.0/user/"
        private val KINDS = listOf("placed", "received", "missed")
        private val TIME_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)

        private val SERVICE_FIELDS = mapOf(
            "CallForwardingAlways" to listOf("active" to "false", "forwardToPhoneNumber" to "", "ringSplash" to "false"),
            "CallForwardingBusy" to listOf("active" to "false", "forwardToPhoneNumber" to ""),
            "CallForwardingNoAnswer" to listOf("active" to "false", "forwardToPhoneNumber" to "", "numberOfRings" to "3"),
            "DoNotDisturb" to listOf("active" to "false", "ringSplash" to "false"),
            "RemoteOffice" to listOf("active" to "false", "remoteOfficeNumber" to ""),
            "SimultaneousRingPersonal" to listOf("active" to "false", "incomingCalls" to "Ring for all Incoming Calls", "simRingLocations" to "")
        )
        private val REQUIRED_WHEN_ACTIVE = mapOf("CallForwardingAlways" to "forwardToPhoneNumber", "CallForwardingBusy" to "forwardToPhoneNumber",
            "CallForwardingNoAnswer" to "forwardToPhoneNumber", "RemoteOffice" to "remoteOfficeNumber")
        private val LOCATION_FIELDS = listOf("phoneNumber" to "", "description" to "", "active" to "false", "outboundAlternateNumber" to "",
            "broadworksCallControl" to "false", "useDiversionInhibitor" to "false", "answerConfirmationRequired" to "false", "criteriaActivation" to "")
        private val SERVICE_NAMES = listOf("BroadWorks Anywhere" to "/services/BroadWorksAnywhere",
            "Call Forwarding Always" to "/services/CallForwardingAlways", "Call Forwarding Busy" to "/services/CallForwardingBusy",
            "Call Forwarding No Answer" to "/services/CallForwardingNoAnswer", "Do Not Disturb" to "/services/DoNotDisturb",
            "Remote Office" to "/services/RemoteOffice", "Simultaneous Ring Personal" to "/services/SimultaneousRingPersonal",
            "Basic Call Logs" to "/directories/CallLogs", "Enhanced Call Logs" to "/directories/EnhancedCallLogs")

        private fun node(name: String, vararg fields: Pair<String, String>) = Node(name, children = fields.mapTo(ArrayList()) { Node(it.first, it.second) })

        private fun document(root: Node) = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").also { root.write(it, " xmlns=\"$NAMESPACE\"") }.toString()

        /** Starts a server on a free port of 127.0.0.1. */
        fun start(): XsiServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val server = XsiServer(http)
            http.createContext("/") { server.handle(it) }
            http.executor = Executors.newCachedThreadPool { Thread(it, "xsi-server").apply { isDaemon = true } }
            http.start()
            return server
        }
    }
}
