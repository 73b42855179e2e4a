package com.lanvino.common.controller.settings

/**
 * The app-wide settings, kept by [com.lanvino.common.controller.settings.core.Settings].
 * [defaultValue] is the brand's default, and its type is the type the setting is read as:
 * Boolean (getBool), Int (getInt), Long (getLong) or String (getStr; null: not set).
 * `Feature*` keys are what the brand offers; the other switches are the user's.
 */
enum class ESetting(val defaultValue: Any?) {
    // Features offered by the brand
    FeatureAutoBuyBW(false),
    FeatureBroadWorks(true),
    FeatureCollaboration(true),
    FeatureConfirmDialing(false),
    FeatureCustomPrefixCalling(false),
    FeatureDeviceRegistration(false),
    FeatureDisableCallMediaInputWhenFaceDown(true),
    FeatureImps(true),
    FeatureNativeDialerFallback(false),
    FeatureRemoteSync(true),
    FeatureSms(true),
    FeatureVideo(true),
    FeatureWifiOnlyRegistration(false),
    FeatureXmppPush(true),

    // Calls
    Allow3gCall(true),
    AutoAnswerTimer(0L),
    CallerIdContactsMatching(true),
    /** Dialled before the number of a prefix call. */
    CustomPrefix(""),
    CustomPrefixCallingEnabled(false),
    DisableCallMediaInputWhenFaceDownEnabled(false),
    DisableCallTransfer(false),
    FlipToSilence(false),
    MaxCallsAllowed(3),
    PushToTalkEnabled(false),
    ShowUriDomain(false),
    SingleTouchtoCall(false),
    SuppressCallUI(false),
    VideoEnabled(true),

    // Notifications
    IncomingCallChannelId(1),
    NotificationsShowAccount(false),
    NotificationsUseHeadsUp(true),
    NotificationsWearOS(false),
    /** The system's default ringtone (Settings.System.DEFAULT_RINGTONE_URI). */
    Ringtone("content://settings/system/ringtone"),
    ShowNumberInNotification(true),
    UseLEDNotifications(true),
    WithoutHeadsUpChannelId("withoutHeadsUpId0"),

    // Messaging and push
    EnableXmppPush(true),
    GcmRegistrationId(null),
    ImPresence(true),
    Sms(true),

    // BroadWorks
    BroadWorksAccountId(null),
    BroadWorksEnabled(true),
    BroadWorksEnterpriseCallLog(true),
    BroadWorksEnterpriseDirectoryEnabled(true),
    BroadWorksSearchOnDemand(false),
    BroadWorksXsiPassword(null),
    BroadWorksXsiServer(null),
    BroadWorksXsiUsername(null),

    // LDAP directory
    LdapEnabled(true),
    /** ldap://host:port/base-dn or ldaps://..., optionally with a filter (RFC 4516). */
    LdapServerUrl(null),
    LdapUsername(null),
    LdapPassword(null),
    LdapSearchOnDemand(false),
    LdapSearchByName(true),
    LdapSearchByNumber(true),

    // Collaboration
    CollabHostConferenceLink(null),
    CollaborationEnabled(true),
    VccsUrl(null),

    // Provisioning and onboarding
    ProvisioningPassword(null),
    ProvisioningServerUrl(null),
    ProvisioningUsername(null),
    UrlToOnboardingWebPage(null),
    WizardTweak(false),

    // Look and logging
    ColorBrandDefault(null),
    ColorNavBar(null),
    MaxLogging(false),
}
