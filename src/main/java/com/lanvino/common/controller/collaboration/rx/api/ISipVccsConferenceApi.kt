/*
 * Per-conference requests are keyed by the bridge account id and the conference handle. Calls
 * returning Single hand back the bridge's reply wrapped in EventHolder. Calls returning
 * Completable only signal success or failure. A refusal arrives as an error on the returned
 * stream, not as a thrown exception, so callers must subscribe with an error handler.
 */
package com.lanvino.common.controller.collaboration.rx.api

import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import io.reactivex.Completable
import io.reactivex.Single

/**
 * The engine's conference API as Rx: each request answers with the bridge's event, or fails with
 * [com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceFailure].
 */
interface ISipVccsConferenceApi {
    fun getXmppAccountInfo(accountId: Int, conferenceHandle: Long, guest: Boolean): Single<EventHolder<VccsConference.XMPPAccountInfoEvent>>

    /**
     * The params come from ConferenceEntityManagerImpl.createSubscriptionRequest, which carries
     * the PIN. A missing or refused PIN arrives as a CollabConferenceFailure on this Single.
     */
    fun subscribe(request: VccsConference.SubscribeParams): Single<EventHolder<VccsConference.OnSubscribe>>

    /**
     * This is the only request keyed by an access code rather than a conference handle.
     */
    fun getConferenceConnectionInfo(accountId: Int, accessCode: String): Single<EventHolder<VccsConference.OnConferenceConnectionInfo>>

    fun setScreenSharePresenter(accountId: Int, conferenceHandle: Long, participant: Int): Single<EventHolder<VccsConference.OnSetScreenSharePresenter>>

    /**
     * Each Completable setter from here on takes the wanted value rather than toggling, so
     * repeating a call asks for the same state again.
     */
    fun muteParticipant(accountId: Int, conferenceHandle: Long, participant: Int, mute: Boolean): Completable

    fun setParticipantRecording(accountId: Int, conferenceHandle: Long, participant: Int, recording: Boolean): Completable

    fun setMuteOthers(accountId: Int, conferenceHandle: Long, mute: Boolean): Completable

    fun setMuteLock(accountId: Int, conferenceHandle: Long, lock: Boolean): Completable

    fun setChimeStatus(accountId: Int, conferenceHandle: Long, chime: Boolean): Completable

    fun setVideoResolution(accountId: Int, conferenceHandle: Long, resolution: Int): Completable

    fun setNetworkRecording(accountId: Int, conferenceHandle: Long, recording: Boolean): Completable

    fun setVideoLayout(accountId: Int, conferenceHandle: Long, layout: VccsConference.VideoLayout): Completable

    fun setParticipantsLock(accountId: Int, conferenceHandle: Long, lock: Boolean): Completable

    fun setVideoFloorParticipant(accountId: Int, conferenceHandle: Long, participant: Int): Completable

    fun kickParticipant(accountId: Int, conferenceHandle: Long, participant: Int): Completable
}
