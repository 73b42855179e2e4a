package com.lanvino.common.controller.collaboration.account

import com.counterpath.sdk.pb.VccsAccount

/**
 * The conference-bridge account the controller keeps: its engine handle [id], its login, and the
 * direct SIP account through which the bridge is called.
 */
class SimpleVccsAccount(
    val webSocketURL: String,
    val username: String,
    private val mPassword: String,
    private val mGuest: Boolean,
    var isLoginRequired: Boolean
) {
    var id: Int = -1
    var displayName: String? = null
    var state: EAccountState = EAccountState.UNREGISTERED
    var directAccountId: Int? = null
    var directNumber: String = ""

    /** The settings the engine's account is configured with. */
    val sdkSettings: VccsAccount.VccsAccountSettings
        get() = VccsAccount.VccsAccountSettings(webSocketURL, username, mPassword, displayName.orEmpty(), mGuest)

    override fun toString(): String =
        "SimpleVccsAccount(id=$id, username=$username, guest=$mGuest, state=$state, directAccountId=$directAccountId)"
}
