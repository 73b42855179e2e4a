package com.counterpath.sdk

/**
 * Stand-in for the vendor engine's remote message sync connection (not served here). connect()
 * logs in to the server as user with password: without a server, user or password it fails;
 * otherwise it is connected until disconnect(). Each status comes to [listener] on the engine's thread.
 */
class RemoteSyncConnection(
    val phone: SipPhone,
    val server: String?,
    val user: String?,
    val password: String?,
    private val listener: (RemoteSyncConnection, EStatus) -> Unit
) {
    enum class EStatus {
        Connected,
        Disconnected,
        Failed,
    }

    fun connect() {
        val ok = !server.isNullOrEmpty() && !user.isNullOrEmpty() && !password.isNullOrEmpty()
        SdkThread.post { listener(this, if (ok) EStatus.Connected else EStatus.Failed) }
    }

    fun disconnect() {
        SdkThread.post { listener(this, EStatus.Disconnected) }
    }
}
