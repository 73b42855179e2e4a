package com.lanvino.common.controller.collaboration.utils

import com.counterpath.sdk.pb.VccsConference

/**
 * A conference the controller joins or hosts: what the join link gave, and what the bridge has
 * told since ([details] and the flags taken from it).
 */
class SimpleVccsConference(
    val subscriptionCode: String,
    val webSocketURL: String,
    val isGuestAccess: Boolean,
    val guestAccessDisplayName: String?
) {
    var details: VccsConference.ConferenceDetails? = null
    /** -1 until the bridge names the conference; no conference of the bridge has that id. */
    var id: Long = -1
    var handle: Long = -1
    var hostConferenceId: Long = -1
    var bridgeSip: String = ""
    var pin: String = ""
    var videoLayout: Int = -1
    var videoResolution: Int = -1
    var isConferenceLock = false
    var isChime = false
    var isHost = false
    var isHostInConference = false
    var isUnsubscribed = false
    var isCalled = false
    var isPinRequired = false
    var isMuteAllParticipant = false
    var isLockBridgeMute = false

    private var mModerated = false
    private var mNetworkRecording = false
    private var mHasDropBox = false
    private var mAutoRecording = false
    private var mLocalRecording = false

    val isNetworkRecording: Boolean
        get() = mNetworkRecording

    val localRecording: Boolean
        get() = mLocalRecording

    fun setIsModerated(moderated: Boolean) {
        mModerated = moderated
    }

    fun setIsNetworkRecording(recording: Boolean) {
        mNetworkRecording = recording
    }

    fun setHasDropBox(hasDropBox: Boolean) {
        mHasDropBox = hasDropBox
    }

    fun setIsAutoRecording(autoRecording: Boolean) {
        mAutoRecording = autoRecording
    }

    fun setLocalRecording(recording: Boolean) {
        mLocalRecording = recording
    }

    override fun toString(): String =
        "SimpleVccsConference(code=$subscriptionCode, id=$id, handle=$handle, bridge=$bridgeSip, host=$isHost, " +
                "guest=$isGuestAccess, moderated=$mModerated, dropBox=$mHasDropBox, autoRecording=$mAutoRecording, unsubscribed=$isUnsubscribed)"
}
