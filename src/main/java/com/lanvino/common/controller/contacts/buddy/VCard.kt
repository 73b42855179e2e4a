package com.lanvino.common.controller.contacts.buddy

/** A buddy's business card, as its server keeps it. */
data class VCard(
    val displayName: String = "",
    val emails: List<VCardEmail> = emptyList(),
    val phoneList: List<VCardPhoneNumber> = emptyList(),
    /** The buddy's collaboration (conference) link. */
    val collab: String = "",
    val url: String = "",
    val softphone: String = ""
)
