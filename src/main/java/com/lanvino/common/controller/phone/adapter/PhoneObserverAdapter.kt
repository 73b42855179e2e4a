package com.lanvino.common.controller.phone.adapter

import com.lanvino.common.controller.phone.IPhoneCtrlEvents

/** An [IPhoneCtrlEvents] that ignores every event; an observer overrides the ones it needs. */
open class PhoneObserverAdapter : IPhoneCtrlEvents {
    override fun onCallConnected(numberOfCalls: Int) {
    }

    override fun onCallEnded(numberOfCalls: Int) {
    }
}
