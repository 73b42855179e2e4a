package com.counterpath.sdk

import com.counterpath.sdk.handler.SipAccountHandler

/**
 * Stand-in for the vendor engine's SIP account (not served here). enable() registers the address
 * user@domain of its settings and disable() removes it; the outcome comes to the handlers on the
 * engine's thread. An address without user or domain is refused with 400, and one that another
 * enabled account of the same phone holds with 409.
 */
class SipAccount(private val mPhone: SipPhone, val settings: Settings) {

    class Settings(val userName: String?, val domain: String?, val password: String?, val outboundProxy: String?)

    enum class ERegistrationStatus {
        Registering,
        Registered,
        Unregistering,
        Unregistered,
        Failed,
    }

    class RegistrationStatusEvent(val status: ERegistrationStatus, val code: Int, val reason: String)

    companion object {
        /** The addresses registered on each phone, and by which account. */
        private val sRegistrations = HashMap<Pair<SipPhone, String>, SipAccount>()
    }

    private val mHandlers = ArrayList<SipAccountHandler>()
    private val address = "${settings.userName}@${settings.domain}"

    fun addHandler(handler: SipAccountHandler) {
        synchronized(mHandlers) { mHandlers.add(handler) }
    }

    fun removeHandler(handler: SipAccountHandler) {
        synchronized(mHandlers) { mHandlers.remove(handler) }
    }

    fun enable() {
        fire(ERegistrationStatus.Registering, 0, "")
        SdkThread.post {
            when {
                settings.userName.isNullOrEmpty() || settings.domain.isNullOrEmpty() ->
                    fire(ERegistrationStatus.Failed, 400, "Bad Request: no user or domain")
                synchronized(sRegistrations) { sRegistrations.putIfAbsent(mPhone to address, this) ?: this } !== this ->
                    fire(ERegistrationStatus.Failed, 409, "Conflict: $address is registered")
                else -> fire(ERegistrationStatus.Registered, 200, "OK")
            }
        }
    }

    fun disable() {
        SdkThread.post {
            synchronized(sRegistrations) { sRegistrations.remove(mPhone to address, this) }
            fire(ERegistrationStatus.Unregistered, 200, "OK")
        }
    }

    private fun fire(status: ERegistrationStatus, code: Int, reason: String) {
        val event = RegistrationStatusEvent(status, code, reason)
        SdkThread.post {
            val handlers = synchronized(mHandlers) { ArrayList(mHandlers) }
            handlers.forEach { it.onRegistrationStatusChanged(this, event) }
        }
    }
}
