package com.lanvino.common.controller.collaboration.rx.impl

import com.counterpath.sdk.pb.VccsConference.ConferenceDetails
import com.counterpath.sdk.pb.VccsConference.ParticipantStatus

/**
 * The participants of the current conference, by participant number. The bridge sends changes;
 * a status whose call status is not connected means that participant has left.
 */
object ParticipantManager {

    /** What one update changed. */
    class Diff(
        val isNewList: Boolean,
        val joined: List<ParticipantStatus>,
        val left: List<ParticipantStatus>,
        val updated: List<ParticipantStatus>,
        val isSelfChanged: Boolean,
        val hasSelfJustJoined: Boolean,
        val moderatorsChanged: Boolean,
        val isPresenterChanged: Boolean
    ) {
        override fun toString(): String =
            "Diff(newList=$isNewList, joined=${joined.size}, left=${left.size}, updated=${updated.size}, selfChanged=$isSelfChanged, " +
                    "selfJoined=$hasSelfJustJoined, moderatorsChanged=$moderatorsChanged, presenterChanged=$isPresenterChanged)"
    }

    private val mParticipants = LinkedHashMap<Int, ParticipantStatus>()
    private var mSelfNumber = -1
    /** This client's latest status, kept after it has left so its call status can be read. */
    private var mSelf: ParticipantStatus? = null
    private var mPresenter: ParticipantStatus? = null

    @Synchronized
    fun getSelf(): ParticipantStatus? = mSelf

    @Synchronized
    fun isEmpty(): Boolean = mParticipants.isEmpty()

    val hasModerators: Boolean
        @Synchronized get() = mParticipants.values.any { it.isModerator }

    @Synchronized
    fun findById(participantNumber: Int): ParticipantStatus? = mParticipants[participantNumber]

    /** The screen-share presenter, kept until it leaves. */
    @Synchronized
    fun setPresenter(presenter: ParticipantStatus?) {
        mPresenter = presenter
    }

    /** Empties the store; [all] also forgets this client's own status and the presenter. */
    @Synchronized
    fun clear(all: Boolean) {
        mParticipants.clear()
        if (all) {
            mSelf = null
            mSelfNumber = -1
            mPresenter = null
        }
    }

    /**
     * Merges [statuses] (null only re-evaluates the store) for the conference of [details], whose
     * socket participant number is this client.
     */
    @Synchronized
    fun updateParticipants(statuses: List<ParticipantStatus>?, details: ConferenceDetails?): Diff {
        mSelfNumber = details?.socketParticipantNumber ?: -1
        val wasEmpty = mParticipants.isEmpty()
        val selfWasIn = mSelfNumber in mParticipants
        val hadModerators = hasModerators
        val oldPresenter = mPresenter
        val joined = ArrayList<ParticipantStatus>()
        val left = ArrayList<ParticipantStatus>()
        val updated = ArrayList<ParticipantStatus>()
        var selfChanged = false
        for (status in statuses.orEmpty()) {
            val number = status.participantNumber
            if (number == mSelfNumber) {
                mSelf = status
                selfChanged = true
            }
            when {
                status.callStatus != ParticipantStatus.CALL_STATUS_CONNECTED -> mParticipants.remove(number)?.let { left.add(status) }
                mParticipants.put(number, status) == null -> joined.add(status)
                else -> updated.add(status)
            }
        }
        if (mSelfNumber in mParticipants) mSelf = mParticipants[mSelfNumber]
        mPresenter = mPresenter?.let { mParticipants[it.participantNumber] }
        return Diff(
            wasEmpty && statuses != null && mParticipants.isNotEmpty(),
            joined, left, updated, selfChanged,
            !selfWasIn && mSelfNumber in mParticipants,
            hadModerators != hasModerators,
            oldPresenter?.participantNumber != mPresenter?.participantNumber
        )
    }
}
