package com.counterpath.sdk.handler

import com.counterpath.sdk.SipVccsConferenceApi
import com.counterpath.sdk.pb.VccsConference

/**
 * Stand-in for the vendor engine's conference-bridge handler (not served here): each method gets
 * one event of the account it was added for, on the engine's thread, and returns 0.
 */
interface SipVccsConferenceHandler {
    fun onSubscribe(api: SipVccsConferenceApi, event: VccsConference.OnSubscribe): Int = 0
    fun onSubscribeFailure(api: SipVccsConferenceApi, event: VccsConference.OnSubscribeFailure): Int = 0
    fun onUnsubscribe(api: SipVccsConferenceApi, event: VccsConference.OnUnsubscribe): Int = 0
    fun onUnsubscribeFailure(api: SipVccsConferenceApi, event: VccsConference.OnUnsubscribeFailure): Int = 0
    fun onConferenceConnectionInfo(api: SipVccsConferenceApi, event: VccsConference.OnConferenceConnectionInfo): Int = 0
    fun onConferenceConnectionInfoFailure(api: SipVccsConferenceApi, event: VccsConference.OnConferenceConnectionInfoFailure): Int = 0
    fun onConferenceListUpdated(api: SipVccsConferenceApi, event: VccsConference.OnConferenceListUpdated): Int = 0
    fun onQueryConferenceListFailure(api: SipVccsConferenceApi, event: VccsConference.OnQueryConferenceListFailure): Int = 0
    fun onParticipantListUpdated(api: SipVccsConferenceApi, event: VccsConference.OnParticipantListUpdated): Int = 0
    fun onScreenShareConfigChanged(api: SipVccsConferenceApi, event: VccsConference.OnScreenShareConfigChanged): Int = 0
    fun onSetScreenSharePresenter(api: SipVccsConferenceApi, event: VccsConference.OnSetScreenSharePresenter): Int = 0
    fun onScreenShareCommandFailure(api: SipVccsConferenceApi, event: VccsConference.OnScreenShareCommandFailure): Int = 0
    fun onMixerOptionsCommandFailure(api: SipVccsConferenceApi, event: VccsConference.OnMixerOptionsCommandFailure): Int = 0
    fun onQueryConferenceConfig(api: SipVccsConferenceApi, event: VccsConference.OnQueryConferenceConfig): Int = 0
    fun onQueryConferenceConfigFailure(api: SipVccsConferenceApi, event: VccsConference.OnQueryConferenceConfigFailure): Int = 0
    fun onSetConferenceConfigFailure(api: SipVccsConferenceApi, event: VccsConference.OnSetConferenceConfigFailure): Int = 0
    fun onVoiceActivityChanged(api: SipVccsConferenceApi, event: VccsConference.OnVoiceActivityChanged): Int = 0
    fun onConferenceModeUpdated(api: SipVccsConferenceApi, event: VccsConference.OnConferenceModeUpdated): Int = 0
    fun onXMPPAccountInfo(api: SipVccsConferenceApi, event: VccsConference.OnXMPPAccountInfo): Int = 0
    fun onXMPPAccountInfoFailure(api: SipVccsConferenceApi, event: VccsConference.OnXMPPAccountInfoFailure): Int = 0

    /** Ignores every event; override the ones wanted. */
    open class SipVccsConferenceAdapter : SipVccsConferenceHandler
}
