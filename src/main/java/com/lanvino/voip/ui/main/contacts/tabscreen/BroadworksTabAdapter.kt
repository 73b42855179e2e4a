package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Parcelable
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.broadworks.`object`.BroadworksContact

/** The enterprise directory tab's list: what it shows, and its kept scroll state. */
class BroadworksTabAdapter {

    sealed class ListData(val items: List<BroadworksContact>) {
        /** The rows as they are, with the fast-scroll index. */
        class Unfiltered(items: List<BroadworksContact>, val sections: Sections) : ListData(items)

        /** The rows matching a query, its tokens marked by the filter. */
        class Filtered(items: List<BroadworksContact>, val filter: QueryFilter, val tokens: List<String>) : ListData(items)
    }

    class AdapterState(var layoutManagerState: Parcelable?)
}
