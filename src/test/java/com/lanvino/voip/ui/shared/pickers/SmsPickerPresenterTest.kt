/*
 * Drives the SMS recipient picker under Robolectric. A content provider answers every contacts
 * query with five data rows for two people, and an XMPP roster adds a third address. Before each
 * test the picker is opened from the messaging destination. The tests read its list rows, adapter
 * items and SectionIndexer, then check the intent that Done starts.
 */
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
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.SectionIndexer
import android.widget.TextView
import com.counterpath.sdk.XmppServer
import com.lanvino.common.androidcontacts.ContactsDB
import com.lanvino.common.controller.broadworks.registerXmppAccount
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainScreen
import com.lanvino.voip.ui.main.launch
import com.lanvino.voip.ui.main.next
import com.lanvino.voip.ui.main.rows
import com.lanvino.voip.ui.main.tap
import com.lanvino.voip.ui.main.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The picker, opened from the messaging destination, over a phone book provider and an XMPP roster. */
@RunWith(RobolectricTestRunner::class)
class SmsPickerPresenterTest {

    /** Android's contacts provider, answering its data rows. */
    class PhoneBookProvider : ContentProvider() {
        /**
         * The uri, selection and sort are ignored, so every query gets these rows in this order,
         * with Bob first; the list's alphabetical order comes from the picker. MatrixCursor
         * rejects a row whose length differs from the projection, so the projection must name six
         * columns.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                addRow(arrayOf("2", "bob Baker", Phone.CONTENT_ITEM_TYPE, "+1 555 0202", Phone.TYPE_MOBILE, null))
                addRow(arrayOf("2", "bob Baker", ContactsDB.SOFTPHONE_MIME_TYPE, "bob@soft.example.com", 0, null))
                // Alice's work and home numbers differ only in punctuation. The tests expect only
                // "+1 555 0101", so both rows become one entry.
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

    private lateinit var picker: SmsPickerActivity
    private val list get() = picker.view<ListView>(R.id.sms_picker_list)
    /**
     * Keeps what follows the last ": ", which is the address after its label; a row without that
     * separator comes back whole.
     */
    private fun ids() = list.rows().map { it.substringAfterLast(": ") }

    @Before
    fun fillSources() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(PhoneBookProvider::class.java, ContactsContract.AUTHORITY)
        // Carol exists only in this roster and is expected last, after both phone book people.
        registerXmppAccount("xmpp.example.com", XmppServer.RosterItem("carol@xmpp.example.com", "Carol"))
        picker = launch("messaging").apply { tap("New SMS") }.next(SmsPickerActivity::class.java)
    }

    /**
     * The assertions follow each call without idling a looper, so the filtering must already be
     * applied when setText returns.
     */
    private fun search(text: String) = picker.view<EditText>(R.id.sms_picker_search).setText(text)

    @Test
    fun theListIsSortedWithOneEntryPerRecipientAndSectionedByNameAndDoneOpensTheConversation() {
        // This number belongs to no contact. Tapping row 0 selects it, and after the search is
        // cleared it stays listed first.
        search("+1 555 0999")
        list.tap(0)
        search("")

        // After the typed number come the people, ordered by name regardless of case or provider
        // order, each address once, and then the roster.
        assertEquals(
            listOf("+1 555 0999", "+1 555 0101", "alice@sip.example.com", "+1 555 0202", "bob@soft.example.com", "carol@xmpp.example.com"), ids()
        )
        assertEquals(listOf("bob Baker\nSoftphone: bob@soft.example.com"), list.rows().filter { it.contains("bob@") })
        // There is one section per initial, with lower-case "bob" under B; the typed number adds
        // no section.
        assertEquals(listOf("A", "B", "C"), (list.adapter as SectionIndexer).sections.toList())
        assertEquals("+1 555 0999 (+1 555 0999)", picker.view<TextView>(R.id.sms_picker_selected).text)

        picker.view<Button>(R.id.sms_picker_done).performClick()
        val conversation = shadowOf(picker).nextStartedActivity
        assertEquals("instantMessaging", conversation.getStringExtra(MainScreen.EXTRA_START_DESTINATION))
        assertEquals(arrayListOf("+1 555 0999"), conversation.getStringArrayListExtra("SMS_NUMBERS"))
    }

    @Test
    fun aQueryFiltersAndColoursAndOffersATypedNumberFirst() {
        search("ali")
        assertEquals(listOf("+1 555 0101", "alice@sip.example.com"), ids())
        val name = list.adapter.getItem(0) as Spanned
        // Exactly one span is set on the first item's text: the colouring of the query.
        assertEquals(1, name.getSpans(0, name.length, Any::class.java).size)
        assertTrue((list.adapter as SectionIndexer).sections.isEmpty())

        search("Ravi 0177")
        assertTrue(list.rows().isEmpty())
        search("555 0202")
        // Digits with spaces still match Bob's "+1 555 0202", and the typed text is offered first
        // as a new recipient.
        assertEquals(listOf("555 0202\nNew recipient: 555 0202", "bob Baker\nMobile: +1 555 0202"), list.rows())

        list.tap(0)
        // After the tap only one row is left, holding Bob's formatted number, so the typed row is
        // no longer offered.
        assertEquals(listOf("+1 555 0202"), ids())
    }
}
