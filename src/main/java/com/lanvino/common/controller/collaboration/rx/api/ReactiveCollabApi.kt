package com.lanvino.common.controller.collaboration.rx.api

import com.lanvino.common.controller.collaboration.rx.entities.InviteUrl
import io.reactivex.Single

/** Conference-bridge work done apart from the controller's own conference. */
interface ReactiveCollabApi {
    /** The join link of the user's own conference; NoSuchElementException when there is none. */
    fun getInviteUrl(): Single<InviteUrl>

    /** Ends the bridge accounts this API has opened. */
    fun disconnectAll()
}
