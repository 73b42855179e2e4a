package com.lanvino.common.androidcontacts

/** The phone book's contacts, sorted by name ignoring case. */
class SortedAndroidContacts(contacts: Collection<AndroidContact>) {

    data class AndroidContact(val id: String, val displayName: String)

    val contacts: List<AndroidContact> =
        contacts.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it: AndroidContact -> it.displayName })
}
