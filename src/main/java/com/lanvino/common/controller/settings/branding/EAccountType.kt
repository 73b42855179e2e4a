package com.lanvino.common.controller.settings.branding

/** The kinds of account the brand offers. */
enum class EAccountType {
    Sip,
    Xmpp,
    SmsApi,
}
