package com.lanvino.common.controller.contacts.local

import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.ui.Avatar

/** A contact of the phone's address book, as [ContactManager] reads it. */
data class Contact(
    val id: String,
    val displayName: String,
    val allPhoneNumbers: List<PhoneNumber>,
    val company: String?,
    val emails: List<Email>,
    val avatarObj: Avatar
) {
    data class Email(val email: String?)
}
