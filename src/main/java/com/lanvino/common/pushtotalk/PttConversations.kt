package com.lanvino.common.pushtotalk

import com.lanvino.common.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The push-to-talk conversations; the one-to-one dialog shows [oneToOneDialog] while it is not null. */
class PttConversations {
    private val TAG = "PttConversations"
    private val mOneToOneDialog = MutableStateFlow<PttIdentity?>(null)

    val oneToOneDialog: StateFlow<PttIdentity?> = mOneToOneDialog

    fun openDialogForOneToOne(identity: PttIdentity) {
        Log.d(TAG, "openDialogForOneToOne ${identity.id}")
        mOneToOneDialog.value = identity
    }

    /** The user closed the one-to-one dialog. */
    fun closeDialogForOneToOne() {
        mOneToOneDialog.value = null
    }
}
