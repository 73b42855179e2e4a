package com.counterpath.sdk.pb

/** Stand-in for the vendor engine's XMPP push messages (not served here): settings and events. */
class Xmpppush {
    class XmppPushSettings {
        var ignoreUnknownSender = false
        var sendNotificationsWhileAway = false
    }

    class XmppPushEvents {
        class PushConfiguredEvent(val pushNotificationsComponent: String?)
        class PushConfigErrorEvent(val errorCode: Int, val errorText: String?)
        class PushRegisteredEvent
        class PushUnregisteredEvent
        class MucRegistrationResultEvent(val roomJid: String?, val success: Boolean, val errorText: String?)
    }
}
