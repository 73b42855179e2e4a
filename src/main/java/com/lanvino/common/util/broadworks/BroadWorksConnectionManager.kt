/*
 * Builds each XSI-Actions URL from the server, the percent-encoded user and a service path, and
 * sends it as an HTTP request. Loads (GET) parse the answer's root element into a data object,
 * while changes (PUT, POST, DELETE) return a BroadWorksResponse holding the success flag and the
 * answer text. All traffic goes through request. The password is stored per user and server on
 * every load, and changes reuse it. A change made before any load for the same user and server
 * therefore goes out with an empty password. Every call blocks until the server answers or the
 * connection fails.
 */
package com.lanvino.common.util.broadworks

import android.net.Uri
import android.util.Base64
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.util.Log
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.BroadWorksResponse
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.Enterprise
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.Service
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import com.lanvino.common.util.broadworks.`object`.XsiXml
import org.w3c.dom.Element
import java.net.HttpURLConnection
import java.net.URL
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap

/**
 * Blocking client of the XSI-Actions REST interface of the server `server` names, for one user,
 * with HTTP Basic auth. A load returns null (the services list: empty) when the request fails.
 * Changes carry no password: the one of the last load for the same user and server is used.
 */
object BroadWorksConnectionManager {
    private const val TAG = "BroadWorksConnectionManager"
    private const val ACTIONS_ROOT = "com.broadsoft.xsi-actions/v2.0/user/"

    /**
     * Keyed "user@server", the value being the password of the latest load for that key. It is a
     * ConcurrentHashMap, so loads and changes on different threads can read and write it without a
     * lock.
     */
    private val mPasswords = ConcurrentHashMap<String, String>()

    /**
     * Each "service" descendant becomes one Service. A failed load gives an empty list rather than
     * null, so callers cannot tell a failure from a user with no services.
     */
    fun loadAvailableServices(user: String, password: String, server: String): ArrayList<Service> =
            load(user, password, server, "services") { root -> XsiXml.children(root, "service").mapTo(arrayListOf()) { Service.fromXml(it) } }
                    ?: arrayListOf()

    /**
     * start and results go into the query unchanged: start=1, results=50 gives
     * "directories/Enterprise?start=1&results=50".
     */
    fun loadEnterprise(user: String, password: String, server: String, start: Int, results: Int): Enterprise? =
            load(user, password, server, "directories/Enterprise?start=$start&results=$results", Enterprise::fromXml)

    /**
     * This and the loaders below return the parsed object, or null when the request or the parse
     * fails.
     */
    fun loadBroadWorksAnywhere(user: String, password: String, server: String) =
            load(user, password, server, "services/BroadWorksAnywhere", BroadWorksAnywhere::fromXml)

    fun loadCallForwardingAlways(user: String, password: String, server: String) =
            load(user, password, server, "services/CallForwardingAlways", CallForwardingAlways::fromXml)

    fun loadCallForwardingBusy(user: String, password: String, server: String) =
            load(user, password, server, "services/CallForwardingBusy", CallForwardingBusy::fromXml)

    fun loadCallForwardingNoAnswer(user: String, password: String, server: String) =
            load(user, password, server, "services/CallForwardingNoAnswer", CallForwardingNoAnswer::fromXml)

    fun loadDoNotDisturb(user: String, password: String, server: String) =
            load(user, password, server, "services/DoNotDisturb", DoNotDisturb::fromXml)

    fun loadRemoteOffice(user: String, password: String, server: String) =
            load(user, password, server, "services/RemoteOffice", RemoteOffice::fromXml)

    fun loadSimultaneousRingPersonal(user: String, password: String, server: String) =
            load(user, password, server, "services/SimultaneousRingPersonal", SimultaneousRingPersonal::fromXml)

    /** The placed, received and missed calls of the user's server call log. */
    fun loadCallLogs(user: String, password: String, server: String): List<CallLogEntity>? =
            load(user, password, server, "directories/CallLogs") { root ->
                CallLogEntity.EType.values().flatMap { type ->
                    XsiXml.children(root, type.name.lowercase()).flatMap { XsiXml.children(it, "callLogsEntry") }.map {
                        // Each EType value, lowercased, names the element that holds its entries.
                        // The time is parsed as an ISO date-time with an offset and stored as
                        // epoch milliseconds. One unparsable time throws, and load turns that into
                        // null for the whole log.
                        CallLogEntity(XsiXml.text(it, "callLogId"), type, XsiXml.text(it, "phoneNumber"), XsiXml.text(it, "name"),
                                OffsetDateTime.parse(XsiXml.text(it, "time")).toInstant().toEpochMilli())
                    }
                }
            }

    /**
     * A null item sends nothing and returns null instead of a response.
     */
    fun setBroadWorksAnywhere(item: BroadWorksAnywhere?, user: String, server: String) =
            item?.let { send("PUT", user, server, "services/BroadWorksAnywhere", it.toXml()) }

    /**
     * Same as above: a null location sends nothing and returns null.
     */
    fun createBroadWorksAnywhereLocation(location: BroadWorksAnywhereLocation?, user: String, server: String) =
            location?.let { send("POST", user, server, "services/BroadWorksAnywhere/Location", it.toXml()) }

    /** Changes the location filed under its current number, giving it newNumber. */
    fun setBroadWorksAnywhereLocation(location: BroadWorksAnywhereLocation, user: String, server: String, newNumber: String) =
            send("PUT", user, server, "services/BroadWorksAnywhere/Location/${Uri.encode(location.phoneNumber)}",
                    location.copy(phoneNumber = newNumber).toXml())

    /**
     * The number is percent-encoded into the path: "+1 604" becomes "%2B1%20604".
     */
    fun deleteBroadWorksAnywhereLocation(user: String, server: String, phoneNumber: String) =
            send("DELETE", user, server, "services/BroadWorksAnywhere/Location/${Uri.encode(phoneNumber)}", null)

    fun setCallForwardingAlways(item: CallForwardingAlways, user: String, server: String) =
            send("PUT", user, server, "services/CallForwardingAlways", item.toXml())

    fun setCallForwardingBusy(item: CallForwardingBusy, user: String, server: String) =
            send("PUT", user, server, "services/CallForwardingBusy", item.toXml())

    fun setCallForwardingNoAnswer(item: CallForwardingNoAnswer, user: String, server: String) =
            send("PUT", user, server, "services/CallForwardingNoAnswer", item.toXml())

    fun setDoNotDisturb(item: DoNotDisturb, user: String, server: String) =
            send("PUT", user, server, "services/DoNotDisturb", item.toXml())

    fun setRemoteOffice(item: RemoteOffice, user: String, server: String) =
            send("PUT", user, server, "services/RemoteOffice", item.toXml())

    fun setSimultaneousRingPersonal(item: SimultaneousRingPersonal, user: String, server: String) =
            send("PUT", user, server, "services/SimultaneousRingPersonal", item.toXml())

    /** Click-to-dial: the server calls the user's phone, then phoneNumber. */
    fun callEnterpriseNumber(phoneNumber: String, user: String, server: String) =
            send("POST", user, server, "calls/new?address=${Uri.encode(phoneNumber)}", "")

    /**
     * A 2xx answer whose body parses is the only case that yields a value. An unreachable server,
     * any other status, or a parse failure each give null.
     */
    private fun <T> load(user: String, password: String, server: String, path: String, parse: (Element) -> T): T? {
        // The password is stored before the request, so it is kept even when this load fails.
        mPasswords["$user@$server"] = password
        val (code, body) = request("GET", user, password, server, path, null) ?: return null
        // Logs the status code and the server's text, which usually explains a refusal such as 401
        // or 404.
        if (code !in 200..299) {
            Log.w(TAG, "GET $path: $code $body")
            return null
        }
        // Catches malformed XML, and also errors thrown inside parse, such as Enterprise's toInt
        // on a missing count.
        return try {
            parse(XsiXml.parse(body))
        } catch (e: Exception) {
            Log.w(TAG, "GET $path: unreadable answer: $e")
            null
        }
    }

    private fun send(method: String, user: String, server: String, path: String, body: String?): BroadWorksResponse {
        // An empty password is used when no load has stored one for this user and server.
        val (code, text) = request(method, user, mPasswords["$user@$server"] ?: "", server, path, body)
                ?: return BroadWorksResponse(false, "")
        // A refusal is only logged. The caller learns of it through resultOK, which is true only
        // for 2xx codes. An unreachable server gives resultOK false with empty text.
        if (code !in 200..299) Log.w(TAG, "$method $path: $code $text")
        return BroadWorksResponse(code in 200..299, text)
    }

    /** The answer's status code and text, or null when the server could not be reached. */
    private fun request(method: String, user: String, password: String, server: String, path: String, body: String?): Pair<Int, String>? {
        return try {
            // A trailing slash on server is dropped so the path gets exactly one slash: server
            // "h/" with user "u@d" gives "h/com.broadsoft.xsi-actions/v2.0/user/u%40d/" followed
            // by the path.
            val connection = URL("${server.trimEnd('/')}/$ACTIONS_ROOT${Uri.encode(user)}/$path").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                // NO_WRAP keeps the Base64 of "user:password" on one line, as a header value must
                // be.
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("$user:$password".toByteArray(), Base64.NO_WRAP))
                // A null body sends no content. An empty body, as click-to-dial passes, still sets
                // the content type and opens the output stream.
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8")
                    // Kotlin's toByteArray encodes as UTF-8, matching the charset in the header.
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = connection.responseCode
                // Codes below 400 are read from inputStream, and error codes from errorStream.
                // errorStream can be null, which gives empty text.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
            } finally {
                // Disconnects even when writing or reading throws.
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Catches any failure on the way (bad URL, I/O error, or an unreachable host), logs
            // it, and returns null for unreachable.
            Log.w(TAG, "$method $path: $e")
            null
        }
    }
}
