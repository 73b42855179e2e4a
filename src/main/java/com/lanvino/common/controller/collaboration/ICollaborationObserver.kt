/*
 * Callbacks for the UI about the conference: the bridge connection, participants, screen share,
 * chat, PIN and lock handling, and the end of the conference. Every method is abstract, so each
 * implementer must handle them all, even as no-ops.
 */
package com.lanvino.common.controller.collaboration

import android.net.Uri
import com.counterpath.sdk.pb.VccsConference
import com.counterpath.sdk.pb.VccsConference.ParticipantStatus
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.util.BriaError

/** Told by [CollaborationController] of each change of the conference, for the UI. */
interface ICollaborationObserver {
    fun onVccsConnectionChanged(connected: Boolean)
    fun onConferenceChanged(conference: SimpleVccsConference)
    /**
     * Carries one change as three delta lists, and entries may be null, so handlers must skip
     * nulls.
     */
    fun onParticipantListChanged(added: List<ParticipantStatus?>, removed: List<ParticipantStatus?>, updated: List<ParticipantStatus?>)
    /**
     * Replaces the whole list, unlike the delta form of onParticipantListChanged.
     */
    fun onNewParticipantList(participants: List<ParticipantStatus?>)
    fun onCollabError(reason: Int)
    fun onCollabCallError(error: BriaError)
    /**
     * Reports the failure as text, where onCollabError takes an Int and onCollabCallError takes a
     * BriaError.
     */
    fun OnCollabSubscribeFail(error: String)
    fun onCollabConnectionFailed()
    fun onCollabEnded()
    fun onScreenshareStarted(url: String)
    fun onScreenshareStopped()
    fun onScreenshareUpdate()
    fun onPresenterInfoChanged()
    fun onSelfKicked()
    fun onSelfJoinedConference()
    fun onSelfNetworkMuteChanged()
    fun onCollabChatStarted()
    fun onParticipantVoiceActivityChanged(voiceActivity: VccsConference.OnVoiceActivityChanged)
    fun onPinSubscriptionFailed(pin: String)
    fun onPinSubscriptionSuccess(pin: String)
    fun onConferenceLockedSubscribeFailed()
    fun onNetworkRecordingChanged(recording: Boolean)
    fun onConferenceIsLocked()
    fun onPinRequired()
    fun onCollabKillActivity()
    /**
     * joinLink may be null, so a handler must cope with a prompt that has no link.
     */
    fun onRequestVccsPrompt(joinLink: Uri?, source: String)
    fun onSameVccsJoinRequested()
}
