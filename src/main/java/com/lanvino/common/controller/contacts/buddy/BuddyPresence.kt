package com.lanvino.common.controller.contacts.buddy

import android.content.Context

/** A buddy's presence: its status and the note the buddy set with it. */
class BuddyPresence(val status: EPresenceStatus, private val note: String = "") {
    /** The note, or the status's name when the buddy set none. */
    fun getPresenceNote(context: Context): String = note.ifEmpty { status.getString(context) }
}
