package com.lanvino.common.controller.collaboration.rx.exceptions

/** The bridge refused a conference request; [failureReason] carries its code, e.g. PIN_REQUIRED. */
class CollabConferenceFailure(val failureReason: String) : Exception(failureReason)
