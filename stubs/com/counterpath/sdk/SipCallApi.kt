package com.counterpath.sdk

import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the vendor engine's call API (not served, not rebuilt here). It keeps the calls of
 * one [SipPhone] in memory and tells its handlers of each new call and each change of state, on
 * the caller's thread. The remote party is played by [receiveCall], [accept] of an outgoing call,
 * and [end]: a call made there (from a test) arrives at the app as an incoming call.
 */
class SipCallApi private constructor() {

    enum class State { Incoming, Dialing, Connected, Ended }

    /** One call. [localUri] is the local address the remote party called. */
    class Call(
        val handle: Int,
        val localUri: String,
        val remoteUri: String,
        val remoteDisplayName: String,
        val incoming: Boolean,
        val video: Boolean,
        val autoAnswer: Boolean
    ) {
        @Volatile
        var state: State = if (incoming) State.Incoming else State.Dialing
            internal set
    }

    interface Handler {
        fun onNewCall(api: SipCallApi, call: Call)
        fun onCallStateChanged(api: SipCallApi, call: Call)
    }

    private val mHandlers = CopyOnWriteArrayList<Handler>()
    private val mCalls = LinkedHashMap<Int, Call>()
    private var mNextHandle = 1

    @Volatile
    var isMicrophoneMuted = false
        private set

    fun addHandler(handler: Handler) {
        mHandlers.addIfAbsent(handler)
    }

    fun removeHandler(handler: Handler) {
        mHandlers.remove(handler)
    }

    /** The remote party [remoteUri] calls [localUri]; returns the new call's handle. */
    fun receiveCall(
        localUri: String,
        remoteUri: String,
        remoteDisplayName: String,
        video: Boolean = false,
        autoAnswer: Boolean = false
    ): Int {
        val call = synchronized(mCalls) {
            Call(mNextHandle++, localUri, remoteUri, remoteDisplayName, true, video, autoAnswer)
                .also { mCalls[it.handle] = it }
        }
        mHandlers.forEach { it.onNewCall(this, call) }
        return call.handle
    }

    /** Calls [remoteUri] from [localUri]; returns the new call's handle. */
    fun makeCall(localUri: String, remoteUri: String, remoteDisplayName: String, video: Boolean): Int {
        val call = synchronized(mCalls) {
            Call(mNextHandle++, localUri, remoteUri, remoteDisplayName, false, video, false)
                .also { mCalls[it.handle] = it }
        }
        mHandlers.forEach { it.onNewCall(this, call) }
        return call.handle
    }

    /**
     * Picks up a ringing call: the app answers an incoming one, the remote party an outgoing one.
     * False if [handle] is not ringing.
     */
    fun accept(handle: Int): Boolean {
        val call = synchronized(mCalls) { mCalls[handle] } ?: return false
        if (call.state != State.Incoming && call.state != State.Dialing) return false
        setState(call, State.Connected)
        return true
    }

    /** Rejects, or hangs up, the call; either side may end it. False if there is no such call. */
    fun end(handle: Int): Boolean {
        val call = synchronized(mCalls) { mCalls.remove(handle) } ?: return false
        setState(call, State.Ended)
        return true
    }

    /** Mutes, or unmutes, the microphone of every call. */
    fun setMicrophoneMute(mute: Boolean) {
        isMicrophoneMuted = mute
    }

    private fun setState(call: Call, state: State) {
        call.state = state
        mHandlers.forEach { it.onCallStateChanged(this, call) }
    }

    companion object {
        private val sApis = WeakHashMap<SipPhone, SipCallApi>()

        @JvmStatic
        fun get(phone: SipPhone): SipCallApi = synchronized(sApis) { sApis.getOrPut(phone) { SipCallApi() } }
    }
}
