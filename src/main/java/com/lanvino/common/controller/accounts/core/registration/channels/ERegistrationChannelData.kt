package com.lanvino.common.controller.accounts.core.registration.channels

/** Keys of the data a channel publishes through getData(). */
enum class ERegistrationChannelData {
    SdkAccount,
    XmppSdkObjects,
    XmppPush,
    XmppPushConfigured,
}
