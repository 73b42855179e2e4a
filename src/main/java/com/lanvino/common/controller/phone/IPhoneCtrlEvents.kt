package com.lanvino.common.controller.phone

/** What [PhoneController] tells its observers. */
interface IPhoneCtrlEvents {
    /** A call connected; [numberOfCalls] calls are up now. */
    fun onCallConnected(numberOfCalls: Int)

    /** A call ended; [numberOfCalls] calls are left. */
    fun onCallEnded(numberOfCalls: Int)

    enum class EPhoneState {
        eIdle,
        eRinging,
        eInCall
    }
}
