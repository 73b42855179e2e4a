package com.counterpath.sdk.handler

import com.counterpath.sdk.XmppPush
import com.counterpath.sdk.pb.Xmpppush.XmppPushEvents

/** Stand-in for the vendor engine's XMPP push callbacks (not served here); they come on the engine's thread. */
interface XmppPushHandler {
    fun onPushConfigured(xmppPush: XmppPush?, event: XmppPushEvents.PushConfiguredEvent?)
    fun onPushConfigError(xmppPush: XmppPush?, event: XmppPushEvents.PushConfigErrorEvent?)
    fun onPushRegistered(xmppPush: XmppPush?, event: XmppPushEvents.PushRegisteredEvent?)
    fun onPushUnregistered(xmppPush: XmppPush?, event: XmppPushEvents.PushUnregisteredEvent?)
    fun onMucRegistrationResult(xmppPush: XmppPush?, event: XmppPushEvents.MucRegistrationResultEvent?)

    open class XmppPushHandlerAdapter : XmppPushHandler {
        override fun onPushConfigured(xmppPush: XmppPush?, event: XmppPushEvents.PushConfiguredEvent?) {}
        override fun onPushConfigError(xmppPush: XmppPush?, event: XmppPushEvents.PushConfigErrorEvent?) {}
        override fun onPushRegistered(xmppPush: XmppPush?, event: XmppPushEvents.PushRegisteredEvent?) {}
        override fun onPushUnregistered(xmppPush: XmppPush?, event: XmppPushEvents.PushUnregisteredEvent?) {}
        override fun onMucRegistrationResult(xmppPush: XmppPush?, event: XmppPushEvents.MucRegistrationResultEvent?) {}
    }
}
