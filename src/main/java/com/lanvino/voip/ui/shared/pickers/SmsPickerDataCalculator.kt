/*
 * Builds the rows for an SMS recipient picker by merging Android phone book, XMPP buddy, LDAP
 * directory and BroadWorks contacts into one list, dropping duplicates, filtering and highlighting
 * against the search query, then sorting. The calculator is a function object: it is constructed
 * with a snapshot of inputs, reads the remaining sources from the presenter, and does its work
 * when invoked. With an empty query it puts the selected literal items in front and builds index
 * sections. With a query it may put the query itself in front as a literal recipient, and leaves
 * the sections empty.
 */
package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.androidcontacts.SortedAndroidContacts
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatter
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.Log

internal class SmsPickerDataCalculator(
    private val presenter: SmsPickerPresenter,
    private val searchQuery: String,
    private val phonesAndSipAddresses: Map<String, List<AndroidPhoneBookItem>>,
    private val sortedAndroidContacts: SortedAndroidContacts,
    private val xmppBuddies: Collection<XmppBuddy>,
    private val xmppBuddyNameFormatter: XmppBuddyNameFormatter,
    private val ldapContactNameFormatter: LdapContactNameFormatter,
    private val selectedItems: List<SmsPickerPresenter.Item>
) : () -> SmsPickerPresenter.ListData {

    override fun invoke(): SmsPickerPresenter.ListData {
        Log.d("SmsPickerPresenter", "Calculating data...")
        val queryFilter = QueryFilter(presenter.branding.colorBrandTint)
        val queryTokens = QueryFilter.getQueryTokens(searchQuery)
        val androidItems = mapAndroidContactsToSequence(
            phonesAndSipAddresses,
            sortedAndroidContacts,
            presenter.resources,
            presenter.contactsDB.allSoftphones,
            androidContactItemsMapper(presenter)
        )
        val xmppItems =
            mapXmppBuddiesToSequence(xmppBuddies, xmppBuddyNameFormatter, xmppBuddyItemsMapper(presenter))
        val ldapItems =
            mapLdapContactsToSequence(presenter.ldapModule?.directoryList().orEmpty(), ldapContactNameFormatter, presenter.resources)
        val broadworksItems =
            mapBroadworksContactsToSequence(presenter.broadWorksModule?.filterData().orEmpty(), presenter.commonNameFormatterHolder.current, presenter.resources)
        // distinctBy keeps the first item for each resultKey, so the concatenation order sets
        // precedence. For example, an Android item beats an XMPP, LDAP or BroadWorks item with the
        // same key.
        val filteredAndSorted = (androidItems + xmppItems + ldapItems + broadworksItems).distinctBy { it.resultKey() }
            .filterAndColorize(queryFilter, queryTokens)
            .sort()
            .toMutableList()

        return if (searchQuery.isEmpty()) {
            // selected literal items go in front of the available items
            filteredAndSorted.addAll(0, selectedItems.filter { it.kind == SmsPickerPresenter.Item.Kind.Literal })
            // The sections are computed from the final list, after the literals were prepended, so
            // the section index covers those literals too.
            SmsPickerPresenter.ListData(
                filteredAndSorted,
                selectedItems.toMutableList(),
                Sections(filteredAndSorted.asSequence().filter(sectionsFilter).map(sectionsMapper))
            )
        } else {
            // The query is offered as a recipient only when freeTextOkAsRecipient accepts it as
            // typed. Otherwise only the matching contacts are listed.
            if (SmsPickerPresenter.freeTextOkAsRecipient(searchQuery)) {
                val literal = SmsPickerPresenter.Item.literal(searchQuery, literalItemMapper(presenter))
                // If the typed literal is already selected, it is not added again, so the same
                // recipient is not offered twice.
                if (selectedItems.none { it.id == literal.id }) {
                    filteredAndSorted.add(0, literal)
                }
            }
            // While searching, the list is a flat result list with no section index.
            SmsPickerPresenter.ListData(filteredAndSorted, selectedItems.toMutableList(), Sections(emptyList<String>()))
        }
    }
}
