package com.lanvino.common.controller.contacts.buddy

/** The name formatter in use. */
class XmppBuddyNameFormatterHolder {
    val current = XmppBuddyNameFormatter()
}
