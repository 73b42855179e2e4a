package com.lanvino.voip.ui.shared.pickers

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import android.text.Spanned
import com.lanvino.common.androidcontacts.ContactsDB
import com.counterpath.sdk.XmppServer
import com.lanvino.common.controller.broadworks.registerXmppAccount
import com.lanvino.voip.ui.shared.pickers.SmsPickerPresenter.Item
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The picker from the app's start over a phone book provider and an XMPP roster. */
@RunWith(RobolectricTestRunner::class)
class SmsPickerPresenterTest {

    /** Android's contacts provider, answering its data rows. */
    class PhoneBookProvider : ContentProvider() {
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                addRow(arrayOf("2", "bob Baker", Phone.CONTENT_ITEM_TYPE, "+1 555 0202", Phone.TYPE_MOBILE, null))
                addRow(arrayOf("2", "bob Baker", ContactsDB.SOFTPHONE_MIME_TYPE, "bob@soft.example.com", 0, null))
                addRow(arrayOf("1", "Alice Archer", Phone.CONTENT_ITEM_TYPE, "+1 555 0101", Phone.TYPE_WORK, null))
                addRow(arrayOf("1", "Alice Archer", Phone.CONTENT_ITEM_TYPE, "+1-555-0101", Phone.TYPE_HOME, null))
                addRow(arrayOf("1", "Alice Archer", SipAddress.CONTENT_ITEM_TYPE, "alice@sip.example.com", SipAddress.TYPE_WORK, null))
            }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val presenter = SmsPickerPresenter()

    @Before
    fun fillSources() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(PhoneBookProvider::class.java, ContactsContract.AUTHORITY)
        registerXmppAccount("xmpp.example.com", XmppServer.RosterItem("carol@xmpp.example.com", "Carol"))
        presenter.onCreate()
    }

    @Test
    fun theListIsSortedWithOneEntryPerRecipientAndSectionedByName() {
        presenter.select(Item.literal("+1 555 0999", literalItemMapper(presenter)))

        assertEquals(
            listOf("+1 555 0999", "+1 555 0101", "alice@sip.example.com", "+1 555 0202", "bob@soft.example.com", "carol@xmpp.example.com"),
            presenter.data.items.map { it.id }
        )
        assertEquals(listOf("Softphone"), presenter.data.items.filter { it.id.startsWith("bob@") }.map { it.label.toString() })
        assertEquals(listOf("A", "B", "C"), presenter.data.sections.titles)
        assertEquals(1, presenter.data.selected.size)
    }

    @Test
    fun aQueryFiltersAndColoursAndOffersATypedNumberFirst() {
        presenter.searchQuery = "ali"
        assertEquals(listOf("+1 555 0101", "alice@sip.example.com"), presenter.data.items.map { it.id })
        val name = presenter.data.items[0].name as Spanned
        assertEquals(1, name.getSpans(0, name.length, Any::class.java).size)
        assertTrue(presenter.data.sections.titles.isEmpty())

        presenter.searchQuery = "555 0202"
        assertEquals(listOf(Item.Kind.Literal, Item.Kind.Android), presenter.data.items.map { it.kind })
        assertEquals("555 0202", presenter.data.items[0].id)

        presenter.select(presenter.data.items[0])
        assertEquals(listOf(Item.Kind.Android), presenter.data.items.map { it.kind })
    }
}
