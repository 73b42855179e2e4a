/*
 * Gives each of the eight ICallsApiListener callbacks an empty body. A subclass passed to
 * CallsApiImpl.addListener then overrides only the events it handles.
 */
package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.phone.EPhoneAudioOutput

/** An [ICallsApiListener] that ignores every event; a listener overrides the ones it needs. */
open class CallsApiAdapter : ICallsApiListener {
    override fun onNewCall(newCall: CallInfo, first: Boolean) {
    }

    override fun onCallUpdated(call: CallInfo) {
    }

    override fun onActiveCallChanged(newActiveCall: CallInfo) {
    }

    override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
    }

    /**
     * CallsApiImpl's call observer raises only the four callbacks above, so this one and those
     * below reach a listener only from elsewhere.
     */
    override fun onCallRecordingStartRequested() {
    }

    override fun onCallRecordingStatusChanged() {
    }

    override fun onCallIdUpdated(oldCallId: Int, newCallId: Int) {
    }

    override fun onOutputChanged(output: EPhoneAudioOutput) {
    }
}
