package com.lanvino.common.controller.im

/** A server, by its host name: what two domain settings compare as. */
data class Server(val host: String) {
    companion object {
        /** The server of "host", "host:port" or "sip:host"; null when there is no host. */
        fun tryCreateFromString(value: String?): Server? {
            val host = value?.trim()?.substringAfter("sip:")?.substringBefore(':')?.substringBefore('/')?.lowercase()
            return if (host.isNullOrEmpty()) null else Server(host)
        }
    }
}
