package com.lanvino.common.sdkwrapper

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.util.SipAddressUtils

/**
 * One call, as [CallManager] keeps it. [callId] is the engine's handle of the call; [account] is
 * the account the call came in on, if it is known. A call to the conference bridge is marked
 * [isVccsCall].
 */
class CallData(
    val callId: Int,
    val remoteUri: String,
    var remoteDisplayName: String,
    val isIncoming: Boolean,
    val isVideo: Boolean,
    val isAutoAnswer: Boolean,
    val account: Account?,
    val isVccsCall: Boolean = false
) {
    @Volatile
    var callState: ECallStates = if (isIncoming) ECallStates.STATE_INCOMING else ECallStates.STATE_DIALING

    /** When the call began, and when it connected (0 until it does), in milliseconds since 1970. */
    val startTime = System.currentTimeMillis()
    @Volatile
    var connectTime = 0L

    override fun toString(): String = "CallData(callId=$callId, callState=$callState)"

    /** The remote party as `user@domain`. */
    val remoteUserWithDomain: String
        get() = SipAddressUtils.unSipify(remoteUri)

    /** A call to the bridge of the conference the user hosts. */
    val isHostedCollab: Boolean
        get() = isVccsCall && BriaGraph.collaborationController?.monitoredConference?.isHost == true

    enum class ECallType {
        Generic
    }
}
