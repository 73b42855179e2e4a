package com.counterpath.sdk

import com.counterpath.sdk.handler.SipVccsConferenceHandler
import com.counterpath.sdk.pb.VccsConference

/**
 * Stand-in for the vendor engine's conference-bridge conference API (not served here): each
 * request goes to the phone's [VccsBridge], which answers the handlers added for that account.
 * A mixer command returns 0 once the bridge has applied it, or 1 when refused (the handlers then
 * get onMixerOptionsCommandFailure); its result comes back as participant and conference events.
 */
class SipVccsConferenceApi internal constructor(private val mBridge: VccsBridge) {

    fun addHandler(accountHandle: Int, handler: SipVccsConferenceHandler) = mBridge.addHandler(accountHandle, handler)

    fun removeHandler(accountHandle: Int, handler: SipVccsConferenceHandler) = mBridge.removeHandler(accountHandle, handler)

    fun removeAllHandlers(accountHandle: Int) = mBridge.removeHandler(accountHandle, null)

    fun QueryConferenceList(accountHandle: Int) = mBridge.queryConferenceList(accountHandle)

    fun getConferenceConnectionInfo(accountHandle: Int, accessCode: String) = mBridge.connectionInfo(accountHandle, accessCode)

    fun subscribe(params: VccsConference.SubscribeParams) = mBridge.subscribe(params)

    fun Unsubscribe(accountHandle: Int, bridgeUri: String) = mBridge.unsubscribe(accountHandle, bridgeUri)

    fun queryConferenceConfig(accountHandle: Int, conferenceHandle: Long) = mBridge.queryConferenceConfig(accountHandle, conferenceHandle)

    fun getXMPPAccountInfo(accountHandle: Int, conferenceHandle: Long, guest: Boolean) =
        mBridge.xmppAccountInfo(accountHandle, conferenceHandle, guest)

    fun muteParticipant(accountHandle: Int, conferenceHandle: Long, participant: Int, mute: Boolean): Int {
        var changed: VccsBridge.Participant? = null
        val result = mBridge.command(accountHandle, conferenceHandle, false) { session, conference ->
            val target = conference.participants[participant]
            // Muting oneself, or a moderator muting anyone; a locked mute stays on for the others.
            val allowed = target != null && (participant == session.participantNumber || isModerator(session, conference)) &&
                    (mute || !conference.muteLock || isModerator(session, conference))
            if (allowed) target!!.muted = mute
            changed = target
            allowed
        }
        if (result == 0) mBridge.sendParticipants(conferenceOf(accountHandle, conferenceHandle), listOf(changed!!))
        return result
    }

    fun setMuteOthers(accountHandle: Int, conferenceHandle: Long, mute: Boolean): Int {
        val others = ArrayList<VccsBridge.Participant>()
        val result = mBridge.command(accountHandle, conferenceHandle, true) { session, conference ->
            conference.muteOthers = mute
            conference.participants.values.filter { it.number != session.participantNumber && it.muted != mute }
                .forEach { it.muted = mute; others.add(it) }
            true
        }
        if (result == 0 && others.isNotEmpty()) mBridge.sendParticipants(conferenceOf(accountHandle, conferenceHandle), others)
        return result
    }

    fun setMuteLock(accountHandle: Int, conferenceHandle: Long, lock: Boolean): Int =
        mBridge.command(accountHandle, conferenceHandle, true) { _, conference -> conference.muteLock = lock; true }

    fun setChimeStatus(accountHandle: Int, conferenceHandle: Long, chime: Boolean): Int =
        mBridge.command(accountHandle, conferenceHandle, true) { _, conference -> conference.chime = chime; true }

    fun setVideoResolution(accountHandle: Int, conferenceHandle: Long, resolution: Int): Int =
        mBridge.command(accountHandle, conferenceHandle, true) { _, conference -> conference.videoResolution = resolution; true }

    fun setVideoLayout(accountHandle: Int, conferenceHandle: Long, layout: VccsConference.VideoLayout): Int =
        mBridge.command(accountHandle, conferenceHandle, true) { _, conference -> conference.videoLayout = layout.value; true }

    fun setParticipantsLock(accountHandle: Int, conferenceHandle: Long, lock: Boolean): Int =
        mBridge.command(accountHandle, conferenceHandle, true) { _, conference -> conference.locked = lock; true }

    fun setNetworkRecording(accountHandle: Int, conferenceHandle: Long, recording: Boolean): Int =
        mBridge.command(accountHandle, conferenceHandle, true) { _, conference -> conference.recording = recording; true }

    fun setParticipantRecording(accountHandle: Int, conferenceHandle: Long, participant: Int, recording: Boolean): Int =
        mBridge.command(accountHandle, conferenceHandle, false) { _, conference ->
            conference.participants[participant]?.let { it.recording = recording } != null
        }

    fun setVideoFloorParticipant(accountHandle: Int, conferenceHandle: Long, participant: Int): Int {
        val changed = ArrayList<VccsBridge.Participant>()
        val result = mBridge.command(accountHandle, conferenceHandle, true) { _, conference ->
            (participant in conference.participants).also {
                if (it) {
                    listOfNotNull(conference.participants[conference.videoFloor], conference.participants[participant]).forEach { p -> changed.add(p) }
                    conference.videoFloor = participant
                }
            }
        }
        if (result == 0) mBridge.sendParticipants(conferenceOf(accountHandle, conferenceHandle), changed)
        return result
    }

    fun setScreenSharePresenter(accountHandle: Int, conferenceHandle: Long, participant: Int): Int =
        mBridge.setPresenter(accountHandle, conferenceHandle, participant)

    fun kickParticipant(accountHandle: Int, conferenceHandle: Long, participant: Int): Int {
        var accessCode = ""
        val result = mBridge.command(accountHandle, conferenceHandle, true) { _, conference ->
            accessCode = conference.accessCode
            participant in conference.participants
        }
        if (result == 0) mBridge.kick(accessCode, participant)
        return result
    }

    private fun isModerator(session: VccsBridge.Session, conference: VccsBridge.Conference) =
        conference.participants[session.participantNumber]?.moderator == true

    private fun conferenceOf(accountHandle: Int, conferenceHandle: Long): VccsBridge.Conference =
        mBridge.subscriptionOf(accountHandle, conferenceHandle)!!

    companion object {
        @JvmStatic
        fun get(phone: SipPhone): SipVccsConferenceApi = VccsBridge.get(phone).conferenceApi
    }
}
