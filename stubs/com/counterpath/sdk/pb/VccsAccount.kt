package com.counterpath.sdk.pb

/**
 * Stand-in for the vendor engine's conference-bridge ("VCCS") account messages (not served here).
 */
class VccsAccount {
    enum class VccsAccountState { Unregistered, Registering, Registered, Unregistering, Failure }

    /**
     * A websocket account's settings: the bridge's [webSocketUrl], and either [userName] and
     * [password] or [guest] access under [displayName].
     */
    class VccsAccountSettings(
        val webSocketUrl: String,
        val userName: String,
        val password: String,
        val displayName: String,
        val guest: Boolean
    )

    /** [reason] is 0, or why the bridge changed the state (4104: the host removed the user). */
    class VccsAccountStateChangedEvent(
        val vccsAccountHandle: Int,
        val oldState: VccsAccountState,
        val newState: VccsAccountState,
        val reason: Int
    )
}
