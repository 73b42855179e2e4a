/*
 * Turns each recipient source into a sequence of SmsPickerPresenter.Item rows: phone book numbers,
 * SIP addresses and softphones, XMPP buddies, LDAP and BroadWorks numbers, and typed text. Each
 * source pairs a sequence builder with a mapper that sets the row's kind, address, name and label,
 * and the mappers read strings and resources from the presenter. The sequences are lazy until
 * consumed. The extension functions then filter and colour them by query tokens, sort them, and
 * decide which rows get a fast-scroll section and under which letter.
 */
package com.lanvino.voip.ui.shared.pickers

import android.content.res.Resources
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import com.lanvino.common.androidcontacts.SortedAndroidContacts
import com.lanvino.common.androidcontacts.SortedAndroidContacts.AndroidContact
import com.lanvino.common.controller.contacts.CommonNameFormatter
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.ldap.LdapContactNameFormatter
import com.lanvino.common.controller.contacts.ldap.LdapDirectoryDataItem
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.broadworks.`object`.BroadworksContact
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.pickers.SmsPickerPresenter.Item

// The picker's rows per source, and how the list is filtered, sorted and indexed.

/** Each contact's numbers and SIP addresses, then its softphones, contacts in name order. */
internal fun mapAndroidContactsToSequence(
    phonesAndSipAddresses: Map<String, List<AndroidPhoneBookItem>>,
    sortedAndroidContacts: SortedAndroidContacts,
    resources: Resources,
    allSoftphones: Map<String, List<String>>,
    mapper: (AndroidContact, AndroidPhoneBookItem) -> Item
): Sequence<Item> = sortedAndroidContacts.contacts.asSequence().flatMap { contact ->
    val softphones = allSoftphones[contact.id].orEmpty()
        .map { AndroidPhoneBookItem(it, Phone.TYPE_CUSTOM, resources.getString(R.string.smsPickerSoftphone), true) }
    (phonesAndSipAddresses[contact.id].orEmpty() + softphones).asSequence().map { mapper(contact, it) }
}

/**
 * SIP rows and phone rows each go through their own getTypeLabel, since each kind has its own type
 * codes. Softphone rows are TYPE_CUSTOM with a label, so they show that label, while a phone row
 * of TYPE_MOBILE with no label shows the platform's mobile label.
 */
internal fun androidContactItemsMapper(presenter: SmsPickerPresenter): (AndroidContact, AndroidPhoneBookItem) -> Item =
    { contact, phone ->
        val label = if (phone.isSipAddress) SipAddress.getTypeLabel(presenter.resources, phone.type, phone.label)
        else Phone.getTypeLabel(presenter.resources, phone.type, phone.label)
        Item(Item.Kind.Android, phone.address, contact.displayName, label)
    }

internal fun mapXmppBuddiesToSequence(
    buddies: Collection<XmppBuddy>,
    formatter: XmppBuddyNameFormatter,
    mapper: (XmppBuddy, CharSequence) -> Item
): Sequence<Item> = buddies.asSequence().map { mapper(it, formatter.formatNameForDisplay(it)) }

/**
 * Every buddy row carries its JID as the address and the same XMPP label.
 */
internal fun xmppBuddyItemsMapper(presenter: SmsPickerPresenter): (XmppBuddy, CharSequence) -> Item =
    { buddy, name -> Item(Item.Kind.Xmpp, buddy.jid, name, presenter.getString(R.string.smsPickerXmpp)) }

/**
 * Each contact's name is formatted once and shared by all of its rows.
 */
internal fun mapLdapContactsToSequence(
    contacts: List<LdapDirectoryDataItem>,
    formatter: LdapContactNameFormatter,
    resources: Resources
): Sequence<Item> = contacts.asSequence().flatMap { contact ->
    val name = formatter.formatNameForDisplay(contact)
    // The order is mobile, business, office, home, and empty numbers are dropped. Business and
    // office both map to TYPE_WORK, so a contact with both gives two Work rows.
    sequenceOf(
        Phone.TYPE_MOBILE to contact.mobile,
        Phone.TYPE_WORK to contact.businessPhoneNumber,
        Phone.TYPE_WORK to contact.officePhoneNumber,
        Phone.TYPE_HOME to contact.homePhoneNumber
    ).filter { it.second.isNotEmpty() }
        .map { (type, number) -> Item(Item.Kind.Ldap, number, name, Phone.getTypeLabel(resources, type, null)) }
}

internal fun mapBroadworksContactsToSequence(
    contacts: List<BroadworksContact>,
    formatter: CommonNameFormatter,
    resources: Resources
): Sequence<Item> = contacts.asSequence().flatMap { contact ->
    val name = formatter.formatNameForDisplay(contact.firstName, contact.lastName)
    // An empty number, extension or mobile is skipped, so a contact yields zero to three rows; the
    // extension takes its own string as its label.
    sequenceOf(
        Phone.getTypeLabel(resources, Phone.TYPE_WORK, null) to contact.number,
        resources.getString(R.string.smsPickerExtension) to contact.extension,
        Phone.getTypeLabel(resources, Phone.TYPE_MOBILE, null) to contact.mobileNumber
    ).filter { it.second.isNotEmpty() }
        .map { (label, number) -> Item(Item.Kind.Broadworks, number, name, label) }
}

/**
 * A typed entry is both its own address and its own name, so 555 shows with name 555 and address
 * 555; sectionsFilter keeps it out of the section index.
 */
internal fun literalItemMapper(presenter: SmsPickerPresenter): (String) -> Item =
    { text -> Item(Item.Kind.Literal, text, text, presenter.getString(R.string.smsPickerNewRecipient)) }

/** The items whose name or address holds every token, the tokens coloured in the name. */
internal fun Sequence<Item>.filterAndColorize(queryFilter: QueryFilter, tokens: List<String>): Sequence<Item> =
    if (tokens.isEmpty()) this
    else filter { queryFilter.matches(tokens, it.name, it.id) }.map { it.copy(name = queryFilter.colorize(it.name, tokens)) }

/** By name ignoring case, then by address. */
internal fun Sequence<Item>.sort(): Sequence<Item> =
    sortedWith(compareBy<Item, String>(String.CASE_INSENSITIVE_ORDER) { it.name.toString() }.thenBy { it.id })

/** Typed recipients stand before the sections. */
internal val sectionsFilter: (Item) -> Boolean = { it.kind != Item.Kind.Literal }

/** A row's section: its name's first letter, "#" when that is no letter. */
internal val sectionsMapper: (Item) -> String = { item ->
    item.name.firstOrNull()?.takeIf { it.isLetter() }?.uppercase() ?: "#"
}
