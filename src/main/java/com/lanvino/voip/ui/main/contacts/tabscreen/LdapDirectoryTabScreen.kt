/*
 * Shows the LDAP directory as a tab list driven by LdapDirectoryTabPresenter. The screen connects
 * on create, forwards search text to the presenter and redraws when the presenter sends events.
 * Row text, row ids and the empty text are all read from the presenter's current data, so they
 * stay in step with each other.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.view.View
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.ContactKind
import com.lanvino.voip.ui.main.contacts.tabscreen.LdapDirectoryTabPresenter.Events

/** Hosts the LDAP directory tab. */
class LdapDirectoryTabActivity : AbstractActivity() {
    override fun getScreenClass() = LdapDirectoryTabScreen::class.java
}

/** The LDAP directory; opening it connects. */
class LdapDirectoryTabScreen : DirectoryTabScreen<LdapDirectoryTabPresenter>(ContactKind.Ldap) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each time the screen is created, a new connect starts.
        presenter.connect()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // An event type that is not one of this presenter's Events casts to null and is ignored.
        when (event.type as? Events) {
            Events.LIST_UPDATED -> showList()
            Events.FIRE_RECYCLER_CONTENT -> showContent(true)
            Events.FIRE_EMPTY_RECYCLER_CONTENT -> showContent(false)
            Events.FIRE_PROGRESS_CONTENT -> binding.directoryTabProgress.visibility = View.VISIBLE
            null -> Unit
        }
    }

    override fun setSearchText(text: String) {
        presenter.searchText = text
    }

    override fun isLoadingProcessor() = presenter.isLoadingProcessor()

    /**
     * Only a Filtered list colours its names by its tokens; an Unfiltered list shows the plain
     * display names.
     */
    override fun rows() = presenter.data.let { data ->
        data.items.map { if (data is LdapTabAdapter.ListData.Filtered) data.queryFilter.colorize(it.displayName, data.tokens) else it.displayName }
    }

    /**
     * Indexes the same presenter data as rows(), so position n names and identifies the same
     * entry.
     */
    override fun idOfRow(position: Int) = presenter.data.items[position].uniqueIdentifier()

    override fun emptyText() = presenter.getErrorDataString()

    override fun getPresenterClass() = LdapDirectoryTabPresenter::class.java

    override fun getTitle(): String = getString(R.string.tLdapDirectory)
}
