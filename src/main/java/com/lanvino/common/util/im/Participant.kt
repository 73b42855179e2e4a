package com.lanvino.common.util.im

/** A conversation partner, by its buddy key (`TYPE|<own user@domain>|<remote address>`). */
data class Participant(val key: String)
