package com.lanvino.common.controller.collaboration.rx.impl

import com.counterpath.sdk.pb.VccsConference.ParticipantStatus

/** The participants of the conference the collaboration controller monitors. */
object ParticipantManager {
    @Volatile
    private var mSelf: ParticipantStatus? = null

    /** The local participant's status in the monitored conference, or null when there is none. */
    fun getSelf(): ParticipantStatus? = mSelf
}
