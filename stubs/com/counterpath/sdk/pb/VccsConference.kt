package com.counterpath.sdk.pb

/**
 * Stand-in for the vendor engine's conference-server messages (not served, not rebuilt here):
 * only the members the app reads.
 */
class VccsConference {
    /** One participant of a conference, as the conference server reports it. */
    class ParticipantStatus(val isMuted: Boolean)
}
