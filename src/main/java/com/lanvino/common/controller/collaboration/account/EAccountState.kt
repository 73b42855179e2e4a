/*
 * Gives the app its own copy of the engine's VccsAccountState, so callers need not depend on the
 * engine enum.
 */
package com.lanvino.common.controller.collaboration.account

import com.counterpath.sdk.pb.VccsAccount

/** The state of the conference-bridge account, as the app reads it. */
enum class EAccountState {
    UNREGISTERED,
    REGISTERING,
    REGISTERED,
    UNREGISTERING,
    FAILURE;

    companion object {
        @JvmStatic
        fun findState(state: VccsAccount.VccsAccountState): EAccountState = when (state) {
            VccsAccount.VccsAccountState.Unregistered -> UNREGISTERED
            VccsAccount.VccsAccountState.Registering -> REGISTERING
            VccsAccount.VccsAccountState.Registered -> REGISTERED
            VccsAccount.VccsAccountState.Unregistering -> UNREGISTERING
            VccsAccount.VccsAccountState.Failure -> FAILURE
        }
    }
}
