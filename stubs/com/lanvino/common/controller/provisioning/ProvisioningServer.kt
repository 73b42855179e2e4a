/*
 * Stand-in for the provisioning server (not available here): a small HTTP server on loopback.
 * GET /config answers a user's configuration, one `ESettingName=value` per line, after checking
 * HTTP Basic auth against its own user table; GET /onboarding serves the onboarding sign-in page,
 * whose form hands the login over as `onboarding://login?...`; POST /devices records device ids
 * and refuses new ones past its activation limit.
 */
package com.lanvino.common.controller.provisioning

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64

class ProvisioningServer(private val deviceActivationLimit: Int = 2) : AutoCloseable {
    private class User(val password: String, val configuration: Map<String, String>)

    private val mUsers = HashMap<String, User>()
    private val mDevices = LinkedHashSet<String>()
    private val mServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** This server's base URL, for the settings to point at. */
    val url: String
        get() = "http://127.0.0.1:${mServer.address.port}"

    val devices: Set<String>
        @Synchronized get() = LinkedHashSet(mDevices)

    init {
        mServer.createContext("/config") { exchange -> exchange.use { config(it) } }
        mServer.createContext("/onboarding") { exchange -> exchange.use { onboardingPage(it) } }
        mServer.createContext("/devices") { exchange -> exchange.use { registerDevice(it) } }
        mServer.start()
    }

    @Synchronized
    fun addUser(username: String, password: String, configuration: Map<String, String>) {
        mUsers[username] = User(password, configuration)
    }

    override fun close() {
        mServer.stop(0)
    }

    private fun config(exchange: HttpExchange) {
        val credentials = exchange.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Basic ") }
            ?.let { String(Base64.getDecoder().decode(it.substring(6))) }
        val username = credentials?.substringBefore(':')
        val user = synchronized(this) { mUsers[username] }
        if (user == null || user.password != credentials?.substringAfter(':')) {
            respond(exchange, 401, "Wrong user name or password")
            return
        }
        respond(exchange, 200, user.configuration.entries.joinToString("\n") { "${it.key}=${it.value}" })
    }

    private fun onboardingPage(exchange: HttpExchange) {
        respond(exchange, 200, """<!DOCTYPE html><html><body>
            |<form action="onboarding://login" method="get">
            |<input name="username"><input name="password" type="password">
            |<input name="server" type="hidden" value="$url/config"><button>Sign in</button>
            |</form></body></html>""".trimMargin())
    }

    private fun registerDevice(exchange: HttpExchange) {
        val deviceId = exchange.requestBody.bufferedReader().use { it.readText() }.trim()
        val code = synchronized(this) {
            when {
                deviceId.isEmpty() -> 400
                deviceId in mDevices -> 200
                mDevices.size >= deviceActivationLimit -> 403
                else -> { mDevices.add(deviceId); 200 }
            }
        }
        respond(exchange, code, if (code == 403) "Device activation limit reached" else "")
    }

    private fun respond(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }
}
