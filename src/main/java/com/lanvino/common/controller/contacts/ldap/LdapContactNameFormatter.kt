package com.lanvino.common.controller.contacts.ldap

/** An LDAP entry's name as lists show it. */
class LdapContactNameFormatter {
    fun formatNameForDisplay(contact: LdapDirectoryDataItem): CharSequence = contact.displayName
}
