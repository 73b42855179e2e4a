package com.lanvino.common.sdkwrapper

import com.counterpath.sdk.SipCallApi
import com.counterpath.sdk.SipPhone
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.SyncObservableDelegate

/**
 * The app's side of the engine's call API: it keeps a [CallData] for each call of the engine and
 * tells its observers, in order, of new calls, changes of state and ended calls.
 */
class CallManager(sipPhone: SipPhone) {

    interface IObserver {
        fun onNewCall(call: CallData)
        fun onCallStateChanged(call: CallData)
        fun onCallEnded(call: CallData)
    }

    private val TAG = "CallManager"
    private val mCallApi = SipCallApi.get(sipPhone)
    private val mCalls = LinkedHashMap<Int, CallData>()
    private val mObservable = SyncObservableDelegate<IObserver>()
    /** Marks the outgoing call being made now as one to the conference bridge. */
    private var mDialingVccs = false
    val observable: IObservable<IObserver> = mObservable

    private val mHandler = object : SipCallApi.Handler {
        override fun onNewCall(api: SipCallApi, call: SipCallApi.Call) {
            val account = BriaGraph.accounts?.accounts?.firstOrNull {
                "${it.getStr(EAccountSetting.UserName)}@${it.getStr(EAccountSetting.Domain)}" ==
                        SipAddressUtils.unSipify(call.localUri)
            }
            val callData = CallData(call.handle, call.remoteUri, call.remoteDisplayName, call.incoming,
                call.video, call.autoAnswer, account, !call.incoming && mDialingVccs)
            Log.d(TAG, "onNewCall: $callData")
            synchronized(mCalls) { mCalls[callData.callId] = callData }
            mObservable.notifyObservers { it.onNewCall(callData) }
        }

        override fun onCallStateChanged(api: SipCallApi, call: SipCallApi.Call) {
            val callData = synchronized(mCalls) { mCalls[call.handle] } ?: return
            callData.callState = when (call.state) {
                SipCallApi.State.Incoming -> ECallStates.STATE_INCOMING
                SipCallApi.State.Dialing -> ECallStates.STATE_DIALING
                SipCallApi.State.Connected -> ECallStates.STATE_CONNECTED
                SipCallApi.State.Ended -> ECallStates.STATE_DISCONNECTED
            }
            Log.d(TAG, "onCallStateChanged: $callData")
            if (call.state == SipCallApi.State.Connected && callData.connectTime == 0L) callData.connectTime = System.currentTimeMillis()
            if (call.state == SipCallApi.State.Ended) {
                // Observers hear of the end while the call is still listed; then it goes.
                mObservable.notifyObservers { it.onCallEnded(callData) }
                synchronized(mCalls) { mCalls.remove(call.handle) }
            } else {
                mObservable.notifyObservers { it.onCallStateChanged(callData) }
            }
        }
    }

    init {
        mCallApi.addHandler(mHandler)
    }

    val callListCopy: List<CallData>
        get() = synchronized(mCalls) { ArrayList(mCalls.values) }

    fun getCall(callId: Int): CallData? = synchronized(mCalls) { mCalls[callId] }

    /** Calls [remoteUri] from [account]'s address; returns the new call's id. */
    @Synchronized
    fun call(account: Account, remoteUri: String, displayName: String, video: Boolean, vccs: Boolean): Int {
        val localUri = "sip:${account.getStr(EAccountSetting.UserName)}@${account.getStr(EAccountSetting.Domain)}"
        mDialingVccs = vccs
        try {
            return mCallApi.makeCall(localUri, remoteUri, displayName, video)
        } finally {
            mDialingVccs = false
        }
    }

    /** Accepts the ringing call [callId]; false if it is not ringing. */
    fun answer(callId: Int): Boolean = mCallApi.accept(callId)

    /** Rejects a ringing call or hangs up a connected one; false if there is no such call. */
    fun end(callId: Int): Boolean = mCallApi.end(callId)

    var isMicrophoneMuted: Boolean
        get() = mCallApi.isMicrophoneMuted
        set(mute) = mCallApi.setMicrophoneMute(mute)
}
