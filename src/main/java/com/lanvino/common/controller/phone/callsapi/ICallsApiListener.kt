package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.phone.EPhoneAudioOutput

/** What [CallsApiImpl] tells its listeners about calls. */
interface ICallsApiListener {
    /** A call was added; [first] when it is the only call. */
    fun onNewCall(newCall: CallInfo, first: Boolean)

    /** A call changed state, e.g. it connected (ACTIVE). */
    fun onCallUpdated(call: CallInfo)

    fun onActiveCallChanged(newActiveCall: CallInfo)

    /** A call ended; [last] when no call is left. */
    fun onCallEnded(endedCall: CallInfo, last: Boolean)

    fun onCallRecordingStartRequested()

    fun onCallRecordingStatusChanged()

    fun onCallIdUpdated(oldCallId: Int, newCallId: Int)

    fun onOutputChanged(output: EPhoneAudioOutput)
}
