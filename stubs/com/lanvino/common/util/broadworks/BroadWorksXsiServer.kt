package com.lanvino.common.util.broadworks

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.Closeable
import java.io.StringReader
import java.io.StringWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/**
 * Stand-in for the BroadWorks XSI-Actions server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that keeps in memory its users (each with a password, service documents and a call
 * log) and one enterprise directory. It checks Basic auth, pages the directory, applies each
 * change to the stored documents so later reads return it, manages BroadWorks Anywhere locations,
 * and logs click-to-dial calls as placed. Point the BroadWorksXsiServer setting at [url].
 */
class BroadWorksXsiServer : Closeable {

    /**
     * The documents here, both the stored service documents and every generated answer, carry no
     * XML namespace, whereas a real XSI-Actions server declares the BroadSoft XSI namespace on the
     * root element of each document it sends.
     */
    companion object {
        private const val ROOT = "/com.broadsoft.xsi-actions/v2.0/user/"

        /** Each service's name, and its document as a new user has it. */
        val SERVICES = linkedMapOf(
                "BroadWorks Anywhere" to "<BroadWorksAnywhere><alertAllLocationsForClickToDialCalls>false</alertAllLocationsForClickToDialCalls><locations/></BroadWorksAnywhere>",
                "Call Forwarding Always" to "<CallForwardingAlways><active>false</active><forwardToPhoneNumber/><ringSplash>false</ringSplash></CallForwardingAlways>",
                "Call Forwarding Busy" to "<CallForwardingBusy><active>false</active><forwardToPhoneNumber/></CallForwardingBusy>",
                "Call Forwarding No Answer" to "<CallForwardingNoAnswer><active>false</active><forwardToPhoneNumber/><numberOfRings>3</numberOfRings></CallForwardingNoAnswer>",
                "Do Not Disturb" to "<DoNotDisturb><active>false</active><ringSplash>false</ringSplash></DoNotDisturb>",
                "Remote Office" to "<RemoteOffice><active>false</active><remoteOfficeNumber/></RemoteOffice>",
                "Simultaneous Ring Personal" to "<SimultaneousRingPersonal><active>false</active><incomingCalls>Ring for all Incoming Calls</incomingCalls><simRingLocations/></SimultaneousRingPersonal>")
    }

    private class User(val password: String, serviceNames: Collection<String>) {
        /** The service documents by the name their path uses (the service name without blanks). */
        val services = serviceNames.associateTo(LinkedHashMap()) { it.replace(" ", "") to parse(SERVICES.getValue(it)) }
        val serviceNames = serviceNames.toList()
        /** Each call: placed, received or missed; number; name; start time. */
        val callLogs = CopyOnWriteArrayList<List<String>>()
    }

    private val mUsers = ConcurrentHashMap<String, User>()
    private val mDirectory = CopyOnWriteArrayList<Map<String, String>>()
    private val mServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The start of each directory page asked for, in order. */
    val directoryPageStarts = CopyOnWriteArrayList<Int>()

    /** The directory page that starts here answers 500; 0 for none. */
    @Volatile
    var failingDirectoryStart = 0

    val url: String
        get() = "http://127.0.0.1:${mServer.address.port}"

    init {
        mServer.createContext(ROOT) { exchange -> exchange.use { handle(it) } }
        mServer.start()
    }

    fun addUser(userId: String, password: String, serviceNames: Collection<String> = SERVICES.keys) {
        mUsers[userId] = User(password, serviceNames)
    }

    fun addDirectoryEntry(userId: String, firstName: String, lastName: String, number: String, extension: String, mobile: String, emailAddress: String) {
        mDirectory.add(linkedMapOf("userId" to userId, "firstName" to firstName, "lastName" to lastName, "number" to number,
                "extension" to extension, "mobile" to mobile, "emailAddress" to emailAddress))
    }

    /** type is placed, received or missed. */
    fun addCallLog(userId: String, type: String, phoneNumber: String, name: String, time: OffsetDateTime) {
        mUsers.getValue(userId).callLogs.add(listOf(type, phoneNumber, name, time.toString()))
    }

    /** The stored document of the user's service, as the server would send it. */
    fun serviceDocument(userId: String, servicePath: String): String = write(mUsers.getValue(userId).services.getValue(servicePath))

    override fun close() = mServer.stop(0)

    private fun handle(exchange: HttpExchange) {
        val segments = exchange.requestURI.path.removePrefix(ROOT).split("/")
        val user = mUsers[segments[0]]
        val credentials = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
                ?.let { String(Base64.getDecoder().decode(it)) }
        if (user == null || credentials != "${segments[0]}:${user.password}") {
            exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"XSI\"")
            return answer(exchange, 401, "Unauthorized")
        }
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.bufferedReader().readText()
        val route = "${exchange.requestMethod} ${segments.drop(1).take(2).joinToString("/")}"
        synchronized(user) {
            // Only these routes are served, and any other XSI-Actions path answers 404 here. A
            // real server also answers many more, such as a user's profile or the group directory.
            when {
                route == "GET services" -> answer(exchange, 200, "<Services>" + user.serviceNames.joinToString("") {
                    "<service><name>$it</name><uri>$ROOT${segments[0]}/services/${it.replace(" ", "")}</uri></service>"
                } + "</Services>")
                route == "GET directories/Enterprise" -> directoryPage(exchange, query["start"]?.toInt() ?: 1, query["results"]?.toInt() ?: 50)
                route == "GET directories/CallLogs" -> answer(exchange, 200, "<CallLogs>" + listOf("placed", "received", "missed").joinToString("") { type ->
                    "<$type>" + user.callLogs.withIndex().filter { it.value[0] == type }.joinToString("") { (index, call) ->
                        "<callLogsEntry><phoneNumber>${xml(call[1])}</phoneNumber><name>${xml(call[2])}</name><time>${call[3]}</time><callLogId>${index + 1}</callLogId></callLogsEntry>"
                    } + "</$type>"
                } + "</CallLogs>")
                route == "POST calls/new" -> {
                    val address = query["address"]?.ifEmpty { null } ?: return answer(exchange, 400, "No address to call")
                    user.callLogs.add(listOf("placed", address, "", OffsetDateTime.now().toString()))
                    // The answer holds only a callId built from the call log's size. A real
                    // server's CallStartInfo also carries an externalTrackingId.
                    answer(exchange, 201, "<CallStartInfo><callId>callhalf-${user.callLogs.size}</callId></CallStartInfo>")
                }
                segments.size == 3 && segments[1] == "services" -> {
                    val document = user.services[segments[2]] ?: return answer(exchange, 404, "No service ${segments[2]}")
                    when (exchange.requestMethod) {
                        "GET" -> answer(exchange, 200, write(document))
                        "PUT" -> {
                            val change = parse(body).documentElement
                            if (change.tagName != segments[2]) return answer(exchange, 400, "Expected a ${segments[2]} document")
                            merge(document.documentElement, change)
                            answer(exchange, 200, "")
                        }
                        else -> answer(exchange, 405, "Not allowed")
                    }
                }
                segments.size in 4..5 && segments[2] == "BroadWorksAnywhere" && segments[3] == "Location" ->
                    location(exchange, user.services["BroadWorksAnywhere"] ?: return answer(exchange, 404, "No service BroadWorksAnywhere"),
                            segments.getOrNull(4), body)
                else -> answer(exchange, 404, "Not found")
            }
        }
    }

    private fun directoryPage(exchange: HttpExchange, start: Int, results: Int) {
        directoryPageStarts.add(start)
        // A test can make one chosen page fail with 500 through failingDirectoryStart, which a
        // real server offers no way to do.
        if (start == failingDirectoryStart) return answer(exchange, 500, "Directory unavailable")
        val page = mDirectory.drop(start - 1).take(results)
        answer(exchange, 200, "<Enterprise><startIndex>$start</startIndex><numberOfRecords>${page.size}</numberOfRecords>" +
                "<totalAvailableRecords>${mDirectory.size}</totalAvailableRecords><enterpriseDirectory>" +
                page.joinToString("") { entry -> "<directoryDetails>" + entry.entries.joinToString("") { "<${it.key}>${xml(it.value)}</${it.key}>" } + "</directoryDetails>" } +
                "</enterpriseDirectory></Enterprise>")
    }

    /** Creates (no number), changes (PUT) or deletes (DELETE) the location filed under number. */
    private fun location(exchange: HttpExchange, anywhere: Document, number: String?, body: String) {
        val locations = anywhere.getElementsByTagName("locations").item(0) as Element
        val existing = children(locations).firstOrNull { text(it, "phoneNumber") == (number ?: text(parse(body).documentElement, "phoneNumber")) }
        when {
            number == null && exchange.requestMethod == "POST" -> {
                if (existing != null) return answer(exchange, 409, "Location ${text(existing, "phoneNumber")} already exists")
                val location = locations.appendChild(anywhere.createElement("location")) as Element
                for (field in listOf("phoneNumber", "description", "active")) {
                    location.appendChild(anywhere.createElement(field)).textContent = text(parse(body).documentElement, field)
                }
                answer(exchange, 201, "")
            }
            existing == null -> answer(exchange, 404, "Location $number not found")
            exchange.requestMethod == "PUT" -> {
                merge(existing, parse(body).documentElement)
                answer(exchange, 200, "")
            }
            exchange.requestMethod == "DELETE" -> {
                locations.removeChild(existing)
                answer(exchange, 200, "")
            }
            else -> answer(exchange, 405, "Not allowed")
        }
    }

    /** Each field the change sends replaces the target's field of that name; the others stay. */
    private fun merge(target: Element, change: Element) {
        for (field in children(change)) {
            val old = children(target).firstOrNull { it.tagName == field.tagName } ?: continue
            target.replaceChild(target.ownerDocument.importNode(field, true), old)
        }
    }

    private fun answer(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (text.startsWith("<")) "application/xml" else "text/plain")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun xml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun children(element: Element): List<Element> =
            (0 until element.childNodes.length).map { element.childNodes.item(it) }.filterIsInstance<Element>()

    private fun text(element: Element, tag: String): String = element.getElementsByTagName(tag).item(0)?.textContent ?: ""

    private fun write(document: Document): String =
            StringWriter().also { TransformerFactory.newInstance().newTransformer().transform(DOMSource(document), StreamResult(it)) }.toString()
}

private fun parse(text: String): Document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(text)))
