/*
 * The kinds of channel through which an account registers.
 */
package com.lanvino.common.controller.accounts.core.registration.channels

enum class ERegistrationChannel {
    Sip,
    Xmpp,
    XmppPush,
    RemoteSync,
}
