package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

/** One row of a contact's call history: the call and its date and duration as shown. */
data class CommunicationItem(
    val callLog: CallLogEntity,
    val date: String,
    val duration: String
)
