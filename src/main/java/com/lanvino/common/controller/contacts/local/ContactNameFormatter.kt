package com.lanvino.common.controller.contacts.local

/** An address-book contact's name as the screens show it. */
class ContactNameFormatter {
    fun formatNameForDisplay(contact: Contact): CharSequence = contact.displayName
}
