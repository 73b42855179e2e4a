/*
 * The activity hosts the BroadWorks directory screen, which fills the shared directory tab's hooks
 * from its presenter. Search text goes into presenter.searchText, the presenter's loading
 * processor drives the progress bar, and rows come from presenter.data. Presenter events redraw
 * the list or switch between the list and the empty text.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.ContactKind
import com.lanvino.voip.ui.main.contacts.tabscreen.BWDirectoryTabPresenter.Events

/** Hosts the BroadWorks directory tab. */
class BWDirectoryTabActivity : AbstractActivity() {
    override fun getScreenClass() = BWDirectoryTabScreen::class.java
}

/** The BroadWorks enterprise directory; setting the search text on opening shows the entries already loaded. */
class BWDirectoryTabScreen : DirectoryTabScreen<BWDirectoryTabPresenter>(ContactKind.Broadworks) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base class's text listener reports only later edits, so the field's current text is
        // copied in once here.
        presenter.searchText = binding.directoryTabSearch.text.toString()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as? Events) {
            Events.LIST_UPDATED -> showList()
            Events.FIRE_RECYCLER_CONTENT -> showContent(true)
            Events.FIRE_EMPTY_RECYCLER_CONTENT -> showContent(false)
            // Event types from other enums are ignored.
            null -> Unit
        }
    }

    override fun setSearchText(text: String) {
        presenter.searchText = text
    }

    override fun isLoadingProcessor() = presenter.isLoadingProcessor()

    override fun rows() = presenter.data.let { data ->
        data.items.map {
            val name = BriaGraph.commonNameFormatterHolder.current.formatNameForDisplay(it.firstName, it.lastName)
            // Names are formatted from first and last name by the current formatter. Filtered data
            // has its query tokens colored in each name, and unfiltered data shows the plain name.
            if (data is BroadworksTabAdapter.ListData.Filtered) data.filter.colorize(name, data.tokens) else name
        }
    }

    /**
     * The position indexes the same presenter.data.items list that rows() maps, so ids match the
     * rows only while the data is the one last drawn.
     */
    override fun idOfRow(position: Int) = presenter.data.items[position].uniqueIdentifier()

    override fun emptyText() = getString(R.string.ldapNoMatches)

    override fun getPresenterClass() = BWDirectoryTabPresenter::class.java

    override fun getTitle(): String = getString(R.string.tBroadWorksDirectory)
}
