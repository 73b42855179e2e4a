package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Parcelable
import com.lanvino.common.controller.contacts.ldap.LdapDirectoryDataItem
import com.lanvino.common.uireusable.dataprovider.QueryFilter

/** The rows of the LDAP directory tab. */
class LdapTabAdapter {

    /** The list's scroll state, kept across list rebuilds. */
    class AdapterState(var layoutManagerState: Parcelable?)

    sealed class ListData {
        abstract val items: List<LdapDirectoryDataItem>

        class Unfiltered(override val items: List<LdapDirectoryDataItem>) : ListData()

        /** Rows matching a query; [queryFilter] colours the [tokens] in them. */
        class Filtered(
            override val items: List<LdapDirectoryDataItem>,
            val queryFilter: QueryFilter,
            val tokens: List<String>
        ) : ListData()
    }
}
