package com.lanvino.common.controller.notifications

/** What the app's notifications are about. */
class NotificationParams {
    /** The kinds of notification, so posted ones can be found and cancelled by kind. */
    enum class ENotificationType {
        IncomingCall,
        IncomingCallWithoutHeadsUp,
        IncomingCallSilent,
        IncomingCallSilentWithoutHeadsUp
    }
}
