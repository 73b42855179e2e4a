package com.lanvino.voip.ui.main.contacts

/** Where a contact comes from. */
enum class LdapDataType {
    ADDRESS_BOOK,
    LDAP,
    BROADWORKS
}
