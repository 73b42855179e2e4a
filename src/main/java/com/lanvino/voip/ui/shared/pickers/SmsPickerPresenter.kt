/*
 * Loads the phone book's phone and SIP rows once on create. It then rebuilds the picker's ListData
 * from every source each time the query or the selection changes, and tells subscribers with
 * LIST_UPDATED. The selection only grows: select appends and refreshes. The companion decides
 * whether typed text may stand as a recipient.
 */
package com.lanvino.voip.ui.shared.pickers

import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import android.telephony.PhoneNumberUtils
import com.lanvino.common.androidcontacts.ContactsDB
import com.lanvino.common.androidcontacts.SortedAndroidContacts
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.contacts.CommonNameFormatterHolder
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatter
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Validator

/**
 * The SMS recipient picker: the phone book, XMPP buddies, LDAP and BroadWorks directory entries
 * as one list, filtered by [searchQuery], with the recipients picked so far ([selectedItems]).
 */
class SmsPickerPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        LIST_UPDATED
    }

    /** One recipient row: [id] is the address a message goes to. */
    data class Item(val kind: Kind, val id: String, val name: CharSequence, val label: CharSequence) {
        enum class Kind { Android, Xmpp, Ldap, Broadworks, Literal }

        /** The recipient, however its number is written. */
        fun resultKey(): String = if (id.contains('@')) id.lowercase() else PhoneNumberUtils.normalizeNumber(id)

        companion object {
            // Trims before mapping, so " 555 " reaches the mapper as 555.
            fun literal(text: String, mapper: (String) -> Item): Item = mapper(text.trim())
        }
    }

    class ListData(val items: MutableList<Item>, val selected: MutableList<Item>, val sections: Sections)

    val branding: Branding get() = BriaGraph.branding
    val contactsDB = ContactsDB(context)
    val ldapModule: LdapModule? get() = BriaGraph.ldapModule
    val broadWorksModule: BroadworksModule? get() = BriaGraph.broadWorksModule
    val commonNameFormatterHolder: CommonNameFormatterHolder get() = BriaGraph.commonNameFormatterHolder

    /**
     * Kept in pick order; select adds without checking, so picking a row twice lists it twice.
     */
    val selectedItems = ArrayList<Item>()

    /**
     * Keyed by phone book contact id; filled by onCreate.
     */
    private var mPhonesAndSipAddresses: Map<String, List<AndroidPhoneBookItem>> = emptyMap()
    private var mSortedAndroidContacts = SortedAndroidContacts(emptyList())

    var data = ListData(ArrayList(), ArrayList(), Sections(emptyList<String>()))
        private set

    /**
     * Each assignment, even of an unchanged value, rebuilds the list.
     */
    var searchQuery: String = ""
        set(value) {
            field = value
            refresh()
        }

    override fun onCreate() {
        super.onCreate()
        val rows = contactsDB.rows(PHONE_MIME_TYPE, SIP_MIME_TYPE)
        // The query gives one row per number or address, so a contact can appear several times;
        // distinct collapses rows that give equal AndroidContact values.
        mSortedAndroidContacts = SortedAndroidContacts(rows.map { SortedAndroidContacts.AndroidContact(it.contactId, it.displayName) }.distinct())
        // Groups each contact's rows in query order and flags a row as SIP when its MIME type is
        // the SIP one.
        mPhonesAndSipAddresses = rows.groupBy({ it.contactId }, { AndroidPhoneBookItem(it.data, it.type, it.label, it.mimeType == SIP_MIME_TYPE) })
        refresh()
    }

    fun select(item: Item) {
        selectedItems.add(item)
        refresh()
    }

    private fun refresh() {
        // Every refresh rebuilds from the start: it reads the buddies again and makes new name
        // formatters.
        data = SmsPickerDataCalculator(
            this, searchQuery, mPhonesAndSipAddresses, mSortedAndroidContacts, BriaGraph.xmppBuddies.getAllBuddies(),
            XmppBuddyNameFormatter(), LdapContactNameFormatter(), selectedItems
        ).invoke()
        // Fired after data is replaced, so a subscriber that reads data in its handler sees the
        // new list.
        firePresenterEvent(Events.LIST_UPDATED)
    }

    companion object {
        private const val PHONE_MIME_TYPE = Phone.CONTENT_ITEM_TYPE
        private const val SIP_MIME_TYPE = SipAddress.CONTENT_ITEM_TYPE
        /**
         * Exactly one @ with non-empty parts around it and no whitespace: a@b matches, while a@b@c
         * and a b@c do not.
         */
        private val SIP_ADDRESS = Regex("[^@\\s]+@[^@\\s]+")

        /** A phone number or a SIP address (user@host) can be sent to as typed. */
        fun freeTextOkAsRecipient(text: String): Boolean {
            // Trimming first lets surrounding spaces pass, just as Item.literal trims.
            val trimmed = text.trim()
            return SIP_ADDRESS.matches(trimmed) ||
                Validator.isValidPhoneNumber(trimmed)
        }
    }
}
