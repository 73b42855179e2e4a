package com.counterpath.sdk

import com.counterpath.sdk.handler.SipAccountHandler

/**
 * Stand-in for the vendor engine's SIP account (not served here). enable() registers the address
 * user@domain of its settings and disable() removes it; the outcome comes to the handlers on the
 * engine's thread. An address without user or domain is refused with 400, one without password
 * with 401, and one that another enabled account of the same phone holds with 409. The server's
 * voicemail box of each address is set by [setVoicemail]; its registered account gets the
 * message-waiting notice then, and on registering.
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
    class MessageWaitingEvent(val hasMessages: Boolean, val newMessages: Int)

    companion object {
        /** The addresses registered on each phone, and by which account. */
        private val sRegistrations = HashMap<Pair<SipPhone, String>, SipAccount>()
        /** The new messages in each address's voicemail box, guarded by [sRegistrations]. */
        private val sVoicemail = HashMap<Pair<SipPhone, String>, Int>()

        /** The voicemail box of [address] (user@domain) on [phone]'s server now holds [newMessages] new messages. */
        @JvmStatic
        fun setVoicemail(phone: SipPhone, address: String, newMessages: Int) {
            val account = synchronized(sRegistrations) {
                sVoicemail[phone to address] = newMessages
                sRegistrations[phone to address]
            }
            account?.notifyVoicemail()
        }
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
                settings.password.isNullOrEmpty() -> fire(ERegistrationStatus.Failed, 401, "Unauthorized")
                synchronized(sRegistrations) { sRegistrations.putIfAbsent(mPhone to address, this) ?: this } !== this ->
                    fire(ERegistrationStatus.Failed, 409, "Conflict: $address is registered")
                else -> {
                    fire(ERegistrationStatus.Registered, 200, "OK")
                    notifyVoicemail()
                }
            }
        }
    }

    fun disable() {
        SdkThread.post {
            synchronized(sRegistrations) { sRegistrations.remove(mPhone to address, this) }
            fire(ERegistrationStatus.Unregistered, 200, "OK")
        }
    }

    private fun notifyVoicemail() {
        val count = synchronized(sRegistrations) { sVoicemail[mPhone to address] } ?: return
        SdkThread.post {
            val handlers = synchronized(mHandlers) { ArrayList(mHandlers) }
            handlers.forEach { it.onMessageWaiting(this, MessageWaitingEvent(count > 0, count)) }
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
