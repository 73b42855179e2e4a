package com.lanvino.common.controller.accounts.core.utils

import com.lanvino.common.util.Log

/** The log of account events: [Log] lines marked "[Accounts]", so they can be picked out. */
object AccountsLog {
    private const val MARK = "[Accounts] "

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, MARK + msg)
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, MARK + msg)
    }
}
