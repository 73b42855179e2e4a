package com.counterpath.sdk

import com.counterpath.sdk.pb.Xmpppush
import com.counterpath.sdk.pb.Xmpppush.XmppPushEvents

/**
 * Stand-in for the vendor engine's push service of one XMPP account (not served here). It keeps
 * the device tokens registered with the server's push component, whether the server sends
 * notifications for the session, and the applied push settings.
 */
class XmppPush internal constructor(private val mApi: XmppApiPush) {
    private var mPendingSettings = Xmpppush.XmppPushSettings()

    val registeredTokens: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet())
    @Volatile
    var notificationsEnabled = false
        private set
    @Volatile
    var settings = Xmpppush.XmppPushSettings()
        private set

    fun configurePushSettings(settings: Xmpppush.XmppPushSettings) {
        mPendingSettings = settings
    }

    fun applySettings() {
        settings = mPendingSettings
    }

    fun pushRegister(token: String?) {
        if (token != null) registeredTokens.add(token)
        mApi.fire { handler, push -> handler.onPushRegistered(push, XmppPushEvents.PushRegisteredEvent()) }
    }

    fun pushUnregister(token: String?) {
        registeredTokens.remove(token)
        mApi.fire { handler, push -> handler.onPushUnregistered(push, XmppPushEvents.PushUnregisteredEvent()) }
    }

    fun enableNotifications() {
        notificationsEnabled = true
    }

    fun disableNotifications() {
        notificationsEnabled = false
    }
}
