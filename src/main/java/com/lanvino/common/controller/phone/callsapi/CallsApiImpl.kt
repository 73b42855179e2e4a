package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.CallManager
import com.lanvino.common.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/** The calls, as screens and notifications use them: the ringing one, the active one, and call events. */
class CallsApiImpl(private val mPhoneC: PhoneController, private val mCallManager: CallManager) {
    private val TAG = "CallsApiImpl"
    private val mListeners = CopyOnWriteArrayList<ICallsApiListener>()

    private val mCallObserver = object : CallManager.IObserver {
        override fun onNewCall(call: CallData) {
            val info = CallInfo(call)
            val first = mCallManager.callListCopy.size == 1
            mListeners.forEach { it.onNewCall(info, first) }
        }

        override fun onCallStateChanged(call: CallData) {
            val info = CallInfo(call)
            mListeners.forEach { it.onCallUpdated(info) }
            if (call === mPhoneC.getActiveCall()) mListeners.forEach { it.onActiveCallChanged(info) }
        }

        override fun onCallEnded(call: CallData) {
            val info = CallInfo(call)
            val last = mCallManager.callListCopy.all { it === call }
            mListeners.forEach { it.onCallEnded(info, last) }
        }
    }

    init {
        mCallManager.observable.attachWeakObserver(mCallObserver)
    }

    fun addListener(listener: ICallsApiListener) {
        mListeners.addIfAbsent(listener)
    }

    fun removeListener(listener: ICallsApiListener) {
        mListeners.remove(listener)
    }

    /** The incoming call that is ringing, or null. */
    fun getIncomingCall(): CallInfo? =
        mCallManager.callListCopy.firstOrNull { it.isIncoming && it.callState == ECallStates.STATE_INCOMING }
            ?.let { CallInfo(it) }

    /** The connected call in focus, or null. */
    fun getActiveCall(): CallInfo? = mPhoneC.getActiveCall()?.let { CallInfo(it) }

    /** Answers the ringing incoming call; false if none rings. */
    fun answer(): Boolean {
        val incoming = getIncomingCall() ?: return false
        Log.d(TAG, "answer ${incoming.getCallId()}")
        return mCallManager.answer(incoming.getCallId())
    }

    /** Hangs up (or rejects) the call [callId]. */
    fun hangup(callId: Int): Boolean {
        Log.d(TAG, "hangup $callId")
        return mCallManager.end(callId)
    }

    /** Starts sending the local camera's video in the active call. */
    fun startCapture() {
        mPhoneC.getActiveCall()?.let { BriaGraph.videoController.startCapture(it.callId) }
    }

    /** Stops sending the local camera's video in the active call. */
    fun stopCapture() {
        mPhoneC.getActiveCall()?.let { BriaGraph.videoController.stopCapture(it.callId) }
    }
}
