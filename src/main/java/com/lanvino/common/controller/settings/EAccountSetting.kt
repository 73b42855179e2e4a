package com.lanvino.common.controller.settings

/**
 * The settings of one account, kept in its
 * [com.lanvino.common.controller.accounts.core.AccountData]. [defaultValue] is the value of a
 * setting the account has not set, and its type is the type the setting is read as: Boolean
 * (getBool), Int (getInt) or String (getStr; null: not set).
 */
enum class EAccountSetting(val defaultValue: Any?) {
    // Identity and login
    AccountName(null),
    DisplayName(""),
    Domain(null),
    Enabled(false),
    OutProxy(null),
    Password(null),
    UserName(null),

    // Capabilities
    AlwaysOfferVideo(false),
    /** Rules `pattern=replacement` separated by `;` that rewrite dialled numbers ([com.lanvino.common.controller.accounts.helpers.DialPlanHelper]). */
    DialPlan(""),
    Disable3gCallAcc(false),
    Hardwired(false),
    IsIMPresence(false),
    IsSMS(false),
    VideoEnabled(true),

    // Voicemail
    MwiWaitingMsg(null),
    NewVMCount(0),
    VMNumber(null),

    // XMPP push
    UsePushNotifications(true),
    XmppPushIgnoreUnknownSender(false),
    XmppPushSendNotificationsWhileAway(true),

    // Remote message sync
    RemoteSyncEnabled(false),
    RemoteSyncPassword(null),
    RemoteSyncServer(null),
    RemoteSyncSupported(false),

    // BroadWorks XSI credentials
    BwPassword(null),
    BwUserName(null),
}
