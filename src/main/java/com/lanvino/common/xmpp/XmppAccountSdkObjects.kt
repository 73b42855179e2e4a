package com.lanvino.common.xmpp

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppPush

/** The engine's objects of one XMPP account: the account and its push service. */
class XmppAccountSdkObjects(val xmppAccount: XmppAccount?, val xmppPush: XmppPush?)
