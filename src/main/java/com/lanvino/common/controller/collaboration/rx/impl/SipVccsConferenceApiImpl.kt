/*
 * Turns the engine's callback-based conference API into RxJava types. Request methods go through
 * request(): on subscription it builds a handler bound to the emitter, registers it for the
 * account, arranges its removal, and only then sends the call. The first matching success or
 * failure callback ends the Single. Mixer commands go through command(), which treats any nonzero
 * return from the engine call as a refusal. With a null engine API, both paths fail with
 * CollabConferenceFailure.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.counterpath.sdk.SipVccsConferenceApi
import com.counterpath.sdk.handler.SipVccsConferenceHandler
import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi
import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceFailure
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleEmitter

/**
 * Wraps the engine's conference API: a request registers a handler for its account, and the
 * matching answer ends the Single; a refused mixer command fails its Completable.
 */
class SipVccsConferenceApiImpl(private val mApi: SipVccsConferenceApi?) : ISipVccsConferenceApi {

    /** Sends [request] with a handler for [accountId]; the handler answers through the emitter. */
    private fun <T> request(
        accountId: Int,
        handler: (SingleEmitter<EventHolder<T>>) -> SipVccsConferenceHandler,
        request: SipVccsConferenceApi.() -> Unit
    ): Single<EventHolder<T>> = Single.create { emitter ->
        val api = mApi ?: throw CollabConferenceFailure("CONFERENCE_API_UNAVAILABLE")
        // The handler is built first so its callbacks already hold the emitter when the engine
        // answers.
        val conferenceHandler = handler(emitter)
        // Registering before api.request() means an answer delivered straight away still reaches
        // this handler.
        api.addHandler(accountId, conferenceHandler)
        // Runs on dispose and also after the emitter terminates, so each handler serves exactly
        // one request and is then removed from the account.
        emitter.setCancellable { api.removeHandler(accountId, conferenceHandler) }
        api.request()
    }

    /**
     * Runs the engine call synchronously on subscription: 0 completes, any other value fails with
     * a CollabConferenceFailure carrying that code, e.g. 3 gives "COMMAND_REFUSED: 3".
     */
    private fun command(send: SipVccsConferenceApi.() -> Int): Completable = Completable.fromAction {
        val api = mApi ?: throw CollabConferenceFailure("CONFERENCE_API_UNAVAILABLE")
        val result = api.send()
        if (result != 0) throw CollabConferenceFailure("COMMAND_REFUSED: $result")
    }

    /**
     * Resolves with the XMPP account info event; the holder takes the account and conference
     * handles from the event rather than from the arguments.
     */
    override fun getXmppAccountInfo(accountId: Int, conferenceHandle: Long, guest: Boolean) =
        request<VccsConference.XMPPAccountInfoEvent>(accountId, { emitter ->
            object : SipVccsConferenceHandler.SipVccsConferenceAdapter() {
                override fun onXMPPAccountInfo(api: SipVccsConferenceApi, event: VccsConference.OnXMPPAccountInfo): Int {
                    emitter.onSuccess(EventHolder(event.vccsAccountHandle, event.vccsConferenceHandle, event.xmppAccountInfoEvent))
                    return 0
                }

                override fun onXMPPAccountInfoFailure(api: SipVccsConferenceApi, event: VccsConference.OnXMPPAccountInfoFailure): Int {
                    // tryOnError, unlike onError, drops the error instead of sending it to the
                    // global error handler when the Single has already ended.
                    emitter.tryOnError(CollabConferenceFailure(event.failureReason))
                    return 0
                }
            }
        }) { getXMPPAccountInfo(accountId, conferenceHandle, guest) }

    /**
     * The account comes from the request itself; the event's conference handle is widened to Long
     * for EventHolder.
     */
    override fun subscribe(request: VccsConference.SubscribeParams) =
        request<VccsConference.OnSubscribe>(request.vccsAccountHandle, { emitter ->
            object : SipVccsConferenceHandler.SipVccsConferenceAdapter() {
                override fun onSubscribe(api: SipVccsConferenceApi, event: VccsConference.OnSubscribe): Int {
                    emitter.onSuccess(EventHolder(event.vccsAccountHandle, event.vccsConferenceHandle.toLong(), event))
                    return 0
                }

                override fun onSubscribeFailure(api: SipVccsConferenceApi, event: VccsConference.OnSubscribeFailure): Int {
                    emitter.tryOnError(CollabConferenceFailure(event.subscribeFailureReason))
                    return 0
                }
            }
        }) { subscribe(request) }

    /**
     * The holder's conference handle is set to -1 here; only the event's account handle and the
     * event itself are carried.
     */
    override fun getConferenceConnectionInfo(accountId: Int, accessCode: String) =
        request<VccsConference.OnConferenceConnectionInfo>(accountId, { emitter ->
            object : SipVccsConferenceHandler.SipVccsConferenceAdapter() {
                override fun onConferenceConnectionInfo(api: SipVccsConferenceApi, event: VccsConference.OnConferenceConnectionInfo): Int {
                    emitter.onSuccess(EventHolder(event.vccsAccountHandle, -1, event))
                    return 0
                }

                override fun onConferenceConnectionInfoFailure(api: SipVccsConferenceApi, event: VccsConference.OnConferenceConnectionInfoFailure): Int {
                    emitter.tryOnError(CollabConferenceFailure(event.failureReason))
                    return 0
                }
            }
        }) { getConferenceConnectionInfo(accountId, accessCode) }

    /**
     * Success comes through onSetScreenSharePresenter, with the account taken from the argument.
     * Failure is caught on the general mixer-options failure callback, so any such failure for
     * this account while the request is pending fails it.
     */
    override fun setScreenSharePresenter(accountId: Int, conferenceHandle: Long, participant: Int) =
        request<VccsConference.OnSetScreenSharePresenter>(accountId, { emitter ->
            object : SipVccsConferenceHandler.SipVccsConferenceAdapter() {
                override fun onSetScreenSharePresenter(api: SipVccsConferenceApi, event: VccsConference.OnSetScreenSharePresenter): Int {
                    emitter.onSuccess(EventHolder(accountId, event.vccsConferenceHandle, event))
                    return 0
                }

                override fun onMixerOptionsCommandFailure(api: SipVccsConferenceApi, event: VccsConference.OnMixerOptionsCommandFailure): Int {
                    emitter.tryOnError(CollabConferenceFailure(event.subscribeFailureReason))
                    return 0
                }
            }
        }) { setScreenSharePresenter(accountId, conferenceHandle, participant) }

    /** The conferences the bridge lists for [accountId]. */
    fun getConferenceList(accountId: Int) =
        request<List<VccsConference.ConferenceDetails>>(accountId, { emitter ->
            object : SipVccsConferenceHandler.SipVccsConferenceAdapter() {
                // Null entries and entries without details are dropped; a null or empty change
                // list still succeeds, with an empty list.
                override fun onConferenceListUpdated(api: SipVccsConferenceApi, event: VccsConference.OnConferenceListUpdated): Int {
                    val list = event.conferenceListUpdatedEvent.conferenceListChange.orEmpty().mapNotNull { it?.conferenceDetails }
                    emitter.onSuccess(EventHolder(accountId, -1, list))
                    return 0
                }

                override fun onQueryConferenceListFailure(api: SipVccsConferenceApi, event: VccsConference.OnQueryConferenceListFailure): Int {
                    emitter.tryOnError(CollabConferenceFailure(event.onQueryConferenceListFailureReason))
                    return 0
                }
            }
        }) { QueryConferenceList(accountId) }

    /**
     * Each mixer command below calls the engine method of the same name through command() and
     * completes only when that call returns 0.
     */
    override fun muteParticipant(accountId: Int, conferenceHandle: Long, participant: Int, mute: Boolean) =
        command { muteParticipant(accountId, conferenceHandle, participant, mute) }

    override fun setParticipantRecording(accountId: Int, conferenceHandle: Long, participant: Int, recording: Boolean) =
        command { setParticipantRecording(accountId, conferenceHandle, participant, recording) }

    override fun setMuteOthers(accountId: Int, conferenceHandle: Long, mute: Boolean) =
        command { setMuteOthers(accountId, conferenceHandle, mute) }

    override fun setMuteLock(accountId: Int, conferenceHandle: Long, lock: Boolean) =
        command { setMuteLock(accountId, conferenceHandle, lock) }

    override fun setChimeStatus(accountId: Int, conferenceHandle: Long, chime: Boolean) =
        command { setChimeStatus(accountId, conferenceHandle, chime) }

    override fun setVideoResolution(accountId: Int, conferenceHandle: Long, resolution: Int) =
        command { setVideoResolution(accountId, conferenceHandle, resolution) }

    override fun setNetworkRecording(accountId: Int, conferenceHandle: Long, recording: Boolean) =
        command { setNetworkRecording(accountId, conferenceHandle, recording) }

    /**
     * The layout is passed as the engine's VideoLayout enum, whereas setVideoResolution passes a
     * plain Int.
     */
    override fun setVideoLayout(accountId: Int, conferenceHandle: Long, layout: VccsConference.VideoLayout) =
        command { setVideoLayout(accountId, conferenceHandle, layout) }

    override fun setParticipantsLock(accountId: Int, conferenceHandle: Long, lock: Boolean) =
        command { setParticipantsLock(accountId, conferenceHandle, lock) }

    override fun setVideoFloorParticipant(accountId: Int, conferenceHandle: Long, participant: Int) =
        command { setVideoFloorParticipant(accountId, conferenceHandle, participant) }

    override fun kickParticipant(accountId: Int, conferenceHandle: Long, participant: Int) =
        command { kickParticipant(accountId, conferenceHandle, participant) }
}
