/*
 * Holds the conference-bridge requests and events as plain value classes with read-only
 * properties; each keeps only the values passed to its constructor. The few methods and computed
 * properties just read those values back, such as the participant count as the list's size and the
 * share URL from the nested event. Nothing here sends, receives or validates a message, so these
 * objects carry only what the caller put in them.
 */
package com.counterpath.sdk.pb

/**
 * Stand-in for the vendor engine's conference-bridge ("VCCS") conference messages (not served
 * here): the requests the app sends and the events the bridge answers with.
 */
class VccsConference {
    enum class VideoLayout(val value: Int) { FOCUS(0), GRID(1), SINGLE(2), NONE(3) }

    /** One conference as the bridge describes it to one websocket account. */
    class ConferenceDetails(
        val id: Long,
        val bridgeNumber: String,
        val currentVideoLayout: Int,
        private val mVideoResolution: Int,
        val participantLocked: Boolean,
        val entryTone: Boolean,
        val exitTone: Boolean,
        val socketModerator: Boolean,
        val hosted: Boolean,
        val hostInConference: Boolean,
        private val mRecording: Boolean,
        val isConferenceLive: Boolean,
        val socketParticipantNumber: Int,
        /** The conference's join link. */
        val conferenceUrl: String
    ) {
        fun videoResolution(): Int = mVideoResolution
        fun getisRecording(): Boolean = mRecording
    }

    class ParticipantStatus(
        val participantNumber: Int,
        val userId: String,
        val xmppUsername: String,
        val displayName: String,
        val isMuted: Boolean,
        val isModerator: Boolean,
        val hasVideoFloor: Boolean,
        val isRecording: Boolean,
        /** [CALL_STATUS_CONNECTED], or how the participant left. */
        val callStatus: Int
    ) {
        companion object {
            const val CALL_STATUS_CONNECTED = 2
            const val CALL_STATUS_KICKED = 3
            const val CALL_STATUS_LEFT = 4
        }
    }

    class SubscribeParams(
        val vccsAccountHandle: Int,
        val bridge: String,
        val conferenceCode: String,
        val pin: String,
        val participantType: Int,
        val locale: String
    )

    /** The SIP account settings with which a participant's phone registers at the bridge. */
    class DirectSIPProvisioning(val userName: String, val password: String, val domain: String, val displayName: String)

    class OnSubscribe(
        val vccsAccountHandle: Int,
        val vccsConferenceHandle: Int,
        val directSIPAddress: String,
        val directSIPProvisioning: DirectSIPProvisioning
    )
    class OnSubscribeFailure(val vccsAccountHandle: Int, val subscribeFailureReason: String)
    class OnUnsubscribe(val vccsAccountHandle: Int)
    class OnUnsubscribeFailure(val vccsAccountHandle: Int, val unsubscribeFailureReason: String)

    class OnConferenceConnectionInfo(val vccsAccountHandle: Int, val bridge: String, val pinRequired: Boolean)
    class OnConferenceConnectionInfoFailure(val vccsAccountHandle: Int, val failureReason: String)

    class ConferenceListChange(val conferenceDetails: ConferenceDetails?)
    class ConferenceListUpdatedEvent(val conferenceListChange: List<ConferenceListChange?>?)
    class OnConferenceListUpdated(val vccsAccountHandle: Int, val conferenceListUpdatedEvent: ConferenceListUpdatedEvent)
    class OnQueryConferenceListFailure(val vccsAccountHandle: Int, val onQueryConferenceListFailureReason: String)

    class ParticipantListChange(val participantStatus: ParticipantStatus)
    class ParticipantListUpdatedEvent(val participantListUpdatedEvent: List<ParticipantListChange>) {
        val participantListChangeCount: Int
            get() = participantListUpdatedEvent.size
    }
    class OnParticipantListUpdated(val vccsConferenceHandle: Long, val participantListUpdatedEvent: ParticipantListUpdatedEvent)

    class ScreenSharingInfo(val name: String, val value: String)
    class ScreenShareConfigEvent(
        val screenShareURL: String,
        val screenShareActive: Boolean,
        val vccsConferenceParticipantHandle: Int,
        val screenSharingInfoList: List<ScreenSharingInfo>
    )
    class OnScreenShareConfigChanged(val vccsConferenceHandle: Long, val screenShareConfigEvent: ScreenShareConfigEvent) {
        val screenShareURL: String
            get() = screenShareConfigEvent.screenShareURL
    }
    class OnSetScreenSharePresenter(val vccsConferenceHandle: Long, val vccsConferenceParticipantHandle: Int)
    class OnScreenShareCommandFailure(val vccsConferenceHandle: Long, val vccsConferenceParticipantFailureReason: String)
    class OnMixerOptionsCommandFailure(val vccsConferenceHandle: Long, val subscribeFailureReason: String)

    class ConferenceConfigEvent(val dropBoxToken: String, val autoRecord: Boolean)
    class OnQueryConferenceConfig(val vccsConferenceHandle: Long, val conferenceConfigEvent: ConferenceConfigEvent?)
    class OnQueryConferenceConfigFailure(val vccsConferenceHandle: Long, val onQueryConferenceConfigFailureReason: String)
    class OnSetConferenceConfigFailure(val vccsConferenceHandle: Long, val onSetConferenceConfigFailureReason: String)

    class OnVoiceActivityChanged(val vccsConferenceHandle: Long, val vccsConferenceParticipantHandle: Int, val isTalking: Boolean)
    class OnConferenceModeUpdated(val vccsConferenceHandle: Long, val mode: String)

    /** The chat account a participant uses in [chatRoomJid], the conference's chat room. */
    class XMPPAccountInfoEvent(
        val displayName: String,
        val userName: String,
        val password: String,
        val domain: String,
        val proxy: String,
        val chatRoomJid: String
    )
    class OnXMPPAccountInfo(val vccsAccountHandle: Int, val vccsConferenceHandle: Long, val xmppAccountInfoEvent: XMPPAccountInfoEvent)
    class OnXMPPAccountInfoFailure(val vccsAccountHandle: Int, val failureReason: String)
}
