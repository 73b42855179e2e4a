package com.lanvino.common.observers

/** The states a call goes through, from ringing (or dialling) to its end. */
enum class ECallStates {
    STATE_INCOMING,
    STATE_DIALING,
    STATE_CONNECTED,
    STATE_DISCONNECTED
}
