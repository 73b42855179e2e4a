package com.lanvino.common.briaapi

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * The app's local web API server. Its address is published to the peers that call it (see the
 * ipdiscoverability handshakes).
 */
class WebApiController {
    /**
     * The device's LAN address that the server listens on: the IPv4 address of the first network
     * interface that is up and not loopback, or the loopback address when there is none.
     */
    val serverIp: String
        get() = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }
            ?.hostAddress
            ?: InetAddress.getLoopbackAddress().hostAddress
}
