package com.lanvino.common.controller.contacts.ldap

/**
 * One person of the LDAP directory. Absent attributes are empty strings; [dn] is the entry's
 * distinguished name, which identifies it.
 */
data class LdapDirectoryDataItem(
    val dn: String,
    val displayName: String,
    val department: String = "",
    val emailAddress: String = "",
    val jabber: String = "",
    val mobile: String = "",
    val homePhoneNumber: String = "",
    val businessPhoneNumber: String = "",
    val officePhoneNumber: String = "",
    val fax: String = "",
    val pager: String = "",
    val softphone: String = ""
) {
    fun uniqueIdentifier(): String = dn

    /** The numbers a number search looks at. */
    val phoneNumbers: List<String>
        get() = listOf(mobile, homePhoneNumber, businessPhoneNumber, officePhoneNumber, softphone)
            .filter { it.isNotEmpty() }
}
