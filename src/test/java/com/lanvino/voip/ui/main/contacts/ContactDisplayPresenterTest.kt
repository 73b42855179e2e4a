/*
 * Drives the contact details screen through the real activities under Robolectric. Each test seeds
 * data rows in the in-memory AddressBook provider, opens the details by tapping a row in the
 * contacts destination or in a directory tab, then clicks buttons and checks views, started
 * intents, toasts, dialogs and the call list. setUp registers AddressBook for the contacts
 * authority before any activity queries it, so every screen reads the same rows. open, shown and
 * openFromDirectory set the lateinit details that every view helper reads, so one of them must run
 * before any helper. Asynchronous loading is met by polling conditions with waitFor rather than by
 * fixed delays.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Data
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipCallApi
import com.counterpath.sdk.VccsBridge
import com.counterpath.sdk.XmppServer
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.broadworks.registerSipAccount
import com.lanvino.common.controller.broadworks.registerXmppAccount
import com.lanvino.common.controller.broadworks.startXsiServer
import com.lanvino.common.controller.broadworks.waitFor
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeScreens
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.MainScreen
import com.lanvino.voip.ui.main.contacts.tabscreen.BWDirectoryTabActivity
import com.lanvino.voip.ui.main.contacts.tabscreen.LdapDirectoryTabActivity
import com.lanvino.voip.ui.main.launch
import com.lanvino.voip.ui.main.next
import com.lanvino.voip.ui.main.rows
import com.lanvino.voip.ui.main.tap
import com.lanvino.voip.ui.main.texts
import com.lanvino.voip.ui.main.type
import com.lanvino.voip.ui.main.view
import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress

/**
 * The contact details, opened from the contacts destination or a directory tab as a user would,
 * over the address book, the roster, the directories and the SIP stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ContactDisplayPresenterTest {
    /**
     * The Robolectric application, shadowed to grant permissions and to clear the queue of started
     * activities.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by shown(); any helper used before a screen opens throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var details: ContactDisplayActivity
    /**
     * Re-read on each access, so it follows the current details; the cast fails if the screen is
     * not a ContactDisplayFragment.
     */
    private val presenter get() = (details.screen as ContactDisplayFragment).presenter

    /** The address book: Android's contacts provider, its data rows in memory. */
    class AddressBook : ContentProvider() {
        /**
         * Rows live in the companion, so they are shared by every provider instance and survive
         * between tests; setUp clears them. Each map is one Data row keyed by column name.
         */
        companion object {
            val rows = ArrayList<Map<String, Any>>()
        }

        /**
         * Understands only selections of the form "column=?" or "column IN (...)": the column is
         * the text before '=' or " IN", and a row matches when its value, as a string, is among
         * args. For example, CONTACT_ID=? with args ["7"] returns the three rows seeded in setUp.
         * With no selection it returns an empty cursor, not every row. Columns that are in the
         * projection but missing from a row come back null.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val cursor = MatrixCursor(projection)
            val column = selection?.substringBefore('=')?.substringBefore(" IN") ?: return cursor
            // toString lets the Int DATA2 values compare with string args; a missing column
            // compares as "null". Matching rows keep their insertion order.
            rows.filter { it[column].toString() in args!! }
                .forEach { row -> cursor.addRow(projection!!.map { row[it] }) }
            return cursor
        }

        /**
         * Ignores the uri and the selection text and removes every row whose CONTACT_ID equals
         * args[0]; it returns the number removed, 0 if none matched.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
            val before = rows.size
            rows.removeAll { it[Data.CONTACT_ID] == args!![0] }
            // Notifies the contacts authority so content observers hear of the removal; the test
            // for a contact leaving the address book waits for the screen to finish after this
            // call.
            context!!.contentResolver.notifyChange(ContactsContract.AUTHORITY_URI, null)
            return before - rows.size
        }

        /**
         * Creating always succeeds; insert and update change nothing and report null and 0.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * Grants permission first so the screens can read contacts. It then clears the static rows
     * left by an earlier test, registers the provider, and seeds contact 7 with a mobile phone
     * row, an email row and an organization row.
     */
    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        AddressBook.rows.clear()
        Robolectric.setupContentProvider(AddressBook::class.java, ContactsContract.AUTHORITY)
        // DATA2 carries the phone type for the phone row and 0 for the others.
        for ((mimeType, data, type) in listOf(
            Triple(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "6045550101", CommonDataKinds.Phone.TYPE_MOBILE),
            Triple(CommonDataKinds.Email.CONTENT_ITEM_TYPE, "alice@example.com", 0),
            Triple(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Acme", 0)
        )) {
            // All three rows share CONTACT_ID "7" and the display name, so they form one contact.
            AddressBook.rows += mapOf(Data.CONTACT_ID to "7", Data.DISPLAY_NAME to "Alice Archer", Data.MIMETYPE to mimeType, Data.DATA1 to data, Data.DATA2 to type)
        }
    }

    /** Taps [name] on the contacts destination and waits for its details. */
    private fun open(name: String, contacts: MainActivity = launch("contacts")) {
        // The default argument launches a fresh main activity on each call; passing contacts
        // reuses one screen for several openings.
        contacts.tap(name)
        shown(contacts, name)
    }

    /** The details [from] opened, once they show [name], and still open. */
    private fun shown(from: Activity, name: String) {
        // Takes the details activity that [from] started and polls until its name view matches.
        // The finishing check catches a screen that loads and then closes itself.
        details = from.next(ContactDisplayActivity::class.java)
        waitFor("the details of $name") { text(R.id.contact_display_name) == name }
        assertFalse(details.isFinishing)
    }

    /** Taps the first row of the directory [tab] that [contacts] opens. */
    private fun <T : Activity> openFromDirectory(contacts: MainActivity, tab: String, type: Class<T>, name: String) {
        contacts.tap(tab)
        val directory = contacts.next(type)
        // The directory fills its list asynchronously, so the wait comes before tapping row 0.
        waitFor("the directory rows") { directory.view<ListView>(R.id.directory_tab_list).rows().isNotEmpty() }
        directory.view<ListView>(R.id.directory_tab_list).tap(0)
        shown(directory, name)
    }

    private fun text(id: Int) = details.view<TextView>(id).text.toString()
    private fun button(id: Int) = details.view<View>(id)
    /**
     * Each child of the phones layout is a TextView holding "Label: number".
     */
    private fun phones() = details.view<LinearLayout>(R.id.contact_display_phones).children.map { (it as TextView).text.toString() }.toList()
    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call yields the
     * next intent in the queue.
     */
    private fun started() = shadowOf(details).nextStartedActivity
    private fun toast(text: String) = waitFor("the notice $text") { ShadowToast.getTextOfLatestToast() == text }
    /**
     * The resource id the favourite drawable was built from, which tells the selected icon from
     * the unselected one.
     */
    private fun favouriteIcon() = shadowOf(details.view<ImageButton>(R.id.contact_display_favorite).drawable).createdFromResId

    /** The numbers the last dialog offers; [pick] taps one. */
    private fun offered(pick: Int? = null): List<String> {
        // The cast fails if the latest dialog is not an AlertDialog. The items are read before any
        // pick is clicked, so the list returned is the one that was offered.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val numbers = (0 until dialog.listView.count).map { dialog.listView.adapter.getItem(it).toString() }
        pick?.let { dialog.listView.performItemClick(null, it, it.toLong()) }
        return numbers
    }

    /**
     * The contact has a formatted phone, so the screen shows its buttons, a formatted phone row
     * and the matching call history, and calling stays disabled until an account registers.
     */
    @Test
    fun aLocalContactShowsItsNumbersEnabledButtonsAndFormattedHistory() {
        // The history matches the contact's formatted number to the number the call was logged with
        AddressBook.rows[0] += Data.DATA1 to "+1 (604) 555-0101"
        // rows[0] is the phone row, now holding the formatted "+1 (604) 555-0101". The logged call
        // is to "+16045550101" and lasts 125 seconds, which the history shows as 2 min 5 secs.
        BriaGraph.callLogRepo.put(CallLogEntity("1", CallLogEntity.EType.Placed, "+16045550101", "Alice", 1_700_000_000_000, 125)).blockingAwait()
        open("Alice Archer")

        assertEquals("Acme", text(R.id.contact_display_description))
        assertEquals(listOf("Mobile: +1 (604) 555-0101"), phones())
        // The buttons are visible before registration, but call stays disabled until a SIP account
        // exists.
        assertTrue(listOf(R.id.contact_display_call, R.id.contact_display_video, R.id.contact_display_history).all { button(it).isShown })
        assertFalse(button(R.id.contact_display_call).isEnabled)
        // The presenter loads history asynchronously, so the wait comes before its duration is
        // read.
        waitFor("the history") { presenter.callHistoryItems.value.size == 1 }
        assertEquals("2 min 5 secs", presenter.callHistoryItems.value[0].duration)

        registerSipAccount()
        waitFor("the call button") { button(R.id.contact_display_call).isEnabled }
        assertTrue(button(R.id.contact_display_video).isEnabled)
    }

    /**
     * Favourite flips between the two icons, shows a toast when adding, and changes the favourites
     * for contact id 7.
     */
    @Test
    fun favouriteTogglesTheContactInTheFavourites() {
        open("Alice Archer")
        assertEquals(R.drawable.btn_favorite_unselected, favouriteIcon())

        button(R.id.contact_display_favorite).performClick()
        toast("Alice Archer has been added to your favorites.")
        waitFor("the favourite") { favouriteIcon() == R.drawable.btn_favorite_selected }
        assertTrue(BriaGraph.favoritesApi.isContactFavoriteByCurrentOwner(7))

        button(R.id.contact_display_favorite).performClick()
        waitFor("no favourite") { favouriteIcon() == R.drawable.btn_favorite_unselected }
        assertFalse(BriaGraph.favoritesApi.isContactFavoriteByCurrentOwner(7))
    }

    /**
     * Edit starts the system editor on the contact's URI. Delete empties the provider rows and
     * closes the screen.
     */
    @Test
    fun editAndDeleteOfALocalContact() {
        open("Alice Archer")
        button(R.id.contact_display_edit).performClick()
        val edit = started()
        // Comparing pairs checks the action and the data URI in one assertion.
        assertEquals(Intent.ACTION_EDIT to "content://com.android.contacts/contacts/7", edit.action to edit.dataString)

        button(R.id.contact_display_delete).performClick()
        toast("Contact deleted.")
        assertTrue(AddressBook.rows.isEmpty())
        waitFor("the screen to close") { details.isFinishing }
    }

    /**
     * One placed call, one answered incoming call and one unanswered incoming call must appear
     * newest first, as Missed, Received and Placed, in the details, in the history destination and
     * in the contact's own history.
     */
    @Test
    fun placedAnsweredAndMissedCallsShowNewestFirstInHistoryTheDetailsAndTheContactsHistory() {
        registerSipAccount()
        val engine = SipCallApi.get(BriaGraph.sipStackManager.sipPhone)
        open("Alice Archer")
        waitFor("the call button") { button(R.id.contact_display_call).isEnabled }
        button(R.id.contact_display_call).performClick()
        // Exactly one call exists after the click, so single() picks the placed call to end.
        engine.end(BriaGraph.phoneCtrl.callListCopy.single().callId)
        val answered = engine.receiveCall("sip:alice@example.com", "sip:6045550101@example.com", "Alice")
        BriaGraph.phoneCtrl.callsApi.answer()
        engine.end(answered)
        // This incoming call is ended without an answer, so it is logged as missed.
        engine.end(engine.receiveCall("sip:alice@example.com", "sip:6045550101@example.com", "Alice"))

        val kinds = listOf("Missed", "Received", "Placed")
        // Keeps the texts that contain the number and takes each one's first word, which is the
        // call kind.
        fun List<String>.calls() = filter { "6045550101" in it }.map { it.substringBefore(' ') }
        waitFor("the details' history") {
            // The history rows in the details begin with the kind, so their first words are
            // compared with kinds.
            details.view<LinearLayout>(R.id.contact_display_history_items).children.map { (it as TextView).text.split(' ')[0] }.toList() == kinds
        }
        assertEquals(kinds, launch("history").texts().calls())

        // The contact's own history, from the details, without the first-run wizard
        shadowOf(app).clearNextStartedActivities()
        button(R.id.contact_display_history).performClick()
        val history = details.next(MainActivity::class.java)
        assertNull(shadowOf(history).nextStartedActivity)
        assertTrue("Alice Archer" in history.texts())
        assertEquals(kinds, history.texts().calls())
        assertFalse(history.isFinishing)
    }

    /**
     * With confirm dialing and single touch on, tapping a phone row opens the dialer with the
     * number and the voicemail count instead of calling. The call is placed only by the dialer's
     * Call button.
     */
    @Test
    fun aCallToConfirmOpensTheDialerWithTheNumberAndTheVoicemailCountAndItsCallPlacesIt() {
        BriaGraph.settings.set(ESetting.FeatureConfirmDialing, true)
        BriaGraph.settings.set(ESetting.SingleTouchtoCall, true)
        registerSipAccount(EAccountSetting.VMNumber to "*97", EAccountSetting.VideoEnabled to "false")
        // Sets 4 waiting voicemails, which the dialer must show as "New voicemail: 4".
        SipAccount.setVoicemail(BriaGraph.sipStackManager.sipPhone, "alice@example.com", 4)
        open("Alice Archer")
        details.view<LinearLayout>(R.id.contact_display_phones).getChildAt(0).performClick()

        val dialer = details.next(MainActivity::class.java)
        waitFor("the dialer") { dialer.texts().containsAll(listOf("6045550101", "New voicemail: 4")) }
        assertFalse(dialer.isFinishing)
        // No call exists yet, which proves the phone row did not dial directly.
        assertTrue(BriaGraph.phoneCtrl.callListCopy.isEmpty())
        dialer.type("+1 (604) 555-0188")
        dialer.tap("Call")
        assertEquals("sip:+16045550188@example.com", BriaGraph.phoneCtrl.callListCopy.single().remoteUri)
    }

    /**
     * A phone number is called as the user part of a SIP URI, while a stored SIP address is called
     * unchanged.
     */
    @Test
    fun theCallButtonCallsTheNumberOrTheSipAddressAsStored() {
        // Contact 8 holds only a SIP address row.
        AddressBook.rows += mapOf(Data.CONTACT_ID to "8", Data.DISPLAY_NAME to "Pia", Data.MIMETYPE to CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE,
            Data.DATA1 to "sip:pia@sip.example.test", Data.DATA2 to CommonDataKinds.SipAddress.TYPE_WORK)
        registerSipAccount()
        val contacts = launch("contacts")
        // Reuses one contacts screen for both contacts and returns the remote URI of the newest
        // call.
        fun call(name: String): String {
            open(name, contacts)
            waitFor("the call button") { button(R.id.contact_display_call).isEnabled }
            button(R.id.contact_display_call).performClick()
            return BriaGraph.phoneCtrl.callListCopy.last().remoteUri
        }
        // Only the user part is checked for the number: the prefix and the domain are stripped
        // before comparing.
        assertEquals("6045550101", call("Alice Archer").substringBefore('@').removePrefix("sip:"))
        assertEquals("sip:pia@sip.example.test", call("Pia"))

        // Pia's call is found by her SIP address, in her details and her own history
        SipCallApi.get(BriaGraph.sipStackManager.sipPhone).end(BriaGraph.phoneCtrl.callListCopy.last().callId)
        waitFor("pia's history") { details.view<LinearLayout>(R.id.contact_display_history_items).childCount == 1 }
        button(R.id.contact_display_history).performClick()
        assertTrue(details.next(MainActivity::class.java).texts().any { it.startsWith("Placed") && "pia@sip.example.test" in it })
    }

    /**
     * A second phone row that holds a SIP address is added to contact 7. Without single touch,
     * tapping it opens a prompt; with single touch, tapping the number row calls at once.
     */
    @Test
    fun aNumberPickedFromThePhoneListIsOfferedOrCalledAtOnce() {
        // The SIP row is added after the phone row, so it becomes child 1 of the phones layout.
        AddressBook.rows += mapOf(Data.CONTACT_ID to "7", Data.DISPLAY_NAME to "Alice Archer", Data.MIMETYPE to CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE,
            Data.DATA1 to "ines@sip.example.com", Data.DATA2 to CommonDataKinds.SipAddress.TYPE_WORK)
        registerSipAccount(EAccountSetting.VideoEnabled to "false")
        open("Alice Archer")
        val phones = details.view<LinearLayout>(R.id.contact_display_phones)

        // A SIP address is offered with its SIP label and called as it is
        phones.getChildAt(1).performClick()
        // The prompt appears asynchronously, so the wait comes before its items are read.
        waitFor("the prompt") { ShadowDialog.getLatestDialog() != null }
        assertEquals(listOf("Work: ines@sip.example.com"), offered(pick = 0))
        // The address was stored without a scheme and is called with "sip:" in front.
        assertEquals("sip:ines@sip.example.com", BriaGraph.phoneCtrl.callListCopy.single().remoteUri)

        BriaGraph.settings.set(ESetting.SingleTouchtoCall, true)
        phones.getChildAt(0).performClick()
        // The second call starts with no prompt, so the call count rises to 2.
        assertEquals(2, BriaGraph.phoneCtrl.callListCopy.size)
    }

    /**
     * The message button stays disabled until an SMS-capable SIP account registers. It then opens
     * the messaging route with the number, at the account's domain, as the SMS target.
     */
    @Test
    fun aMessageGoesBySmsFromTheRegisteredSmsAccount() {
        open("Alice Archer")
        assertFalse(button(R.id.contact_display_im).isEnabled)

        registerSipAccount(EAccountSetting.IsSMS to "true")
        waitFor("the message button") { button(R.id.contact_display_im).isEnabled }
        button(R.id.contact_display_im).performClick()
        val conversation = started()
        assertEquals(ComposeScreens.ComposeInstantMessagingScreen.route, conversation.getStringExtra(MainScreen.EXTRA_START_DESTINATION))
        assertEquals(arrayListOf("6045550101@example.com"), conversation.getStringArrayListExtra("SMS_NUMBERS"))
    }

    /**
     * A roster buddy's details open its conversation, show its vCard phone, open its web page,
     * send an authorisation request and start push-to-talk. With no account left, messaging gives
     * a notice instead.
     */
    @Test
    fun aRosterBuddyOffersItsConversationWebPagePushToTalkAndAuthorisationRequest() {
        BriaGraph.settings.set(ESetting.PushToTalkEnabled, true)
        val server = XmppServer.get(BriaGraph.sipStackManager.sipPhone, "example.com")
        // The roster item's vCard supplies both the phone and the web page shown in the details.
        val account = registerXmppAccount("example.com", XmppServer.RosterItem("bob@example.com", "Bob", false,
            XmppServer.VCard(listOf("6045550202"), url = "https://example.com/bob")))
        server.deliver("bob@example.com/phone", "alice@example.com", "Hello")
        // The incoming message must be stored before the details open, so the conversation they
        // open already holds it.
        waitFor("bob's message") { BriaGraph.imData.getConversationByParticipants("XMPP|alice@example.com|bob@example.com") != null }
        open("Bob")
        button(R.id.contact_display_im).performClick()
        val conversation = details.next(MainActivity::class.java)
        assertTrue(conversation.texts().containsAll(listOf("bob@example.com", "Hello")))
        assertFalse(conversation.isFinishing)
        conversation.type("Hi Bob")
        conversation.tap("Send")
        // Sending is checked at the server side, by recipient and body.
        waitFor("the answer at bob's") { server.sent.any { it.to == "bob@example.com" && it.body == "Hi Bob" } }
        assertTrue(conversation.texts().contains("Hi Bob"))
        server.deliver("bob@example.com/phone", "alice@example.com", "Lunch?")
        waitFor("bob's answer on screen") { conversation.texts().contains("Lunch?") }

        assertEquals(listOf("Mobile: 6045550202"), phones())
        assertTrue(button(R.id.contact_display_web).isShown && button(R.id.contact_display_request_auth).isShown)

        button(R.id.contact_display_web).performClick()
        assertEquals("https://example.com/bob", started().dataString)
        button(R.id.contact_display_request_auth).performClick()
        toast("Request sent.")
        // One subscription request, from the account to the buddy, is recorded.
        assertEquals(listOf("alice@example.com bob@example.com"), server.subscriptionRequests)
        BriaGraph.accounts.deleteAccount(account)
        // Clears earlier toasts so the next wait can only be met by the notice the following click
        // shows.
        ShadowToast.reset()
        button(R.id.contact_display_im).performClick()
        toast("No account is active.")

        button(R.id.contact_display_push_to_talk).performClick()
        waitFor("the push-to-talk dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Bob", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button ends the push-to-talk dialog, so the one-to-one dialog value becomes
        // null.
        waitFor("the dialog closed") { BriaGraph.pttConversations.oneToOneDialog.value == null }
    }

    /**
     * The buddy's vCard carries a join link for a conference on the bridge, and the conference
     * button makes the collaboration controller monitor that conference.
     */
    @Test
    fun aBuddysConferenceLinkJoinsTheConference() {
        val bridge = VccsBridge.get(BriaGraph.sipStackManager.sipPhone)
        bridge.addUser("hana", "secret", "Hana")
        val conference = bridge.addConference("hana", "735201")
        registerXmppAccount("example.com", XmppServer.RosterItem("hana@example.com", "Hana", vCard = XmppServer.VCard(collab = bridge.joinLink(conference))))
        open("Hana")

        button(R.id.contact_display_conference).performClick()
        waitFor("the conference") { BriaGraph.collaborationController.monitoredConference?.handle == conference.id }
    }

    /**
     * Deleting through the content resolver reaches AddressBook.delete and its change notice,
     * after which the details close.
     */
    @Test
    fun aContactGoneFromTheAddressBookSendsTheScreenUp() {
        open("Alice Archer")
        // The selection text is ignored by the provider; only args[0] decides which rows go.
        app.contentResolver.delete(Data.CONTENT_URI, "${Data.CONTACT_ID}=?", arrayOf("7"))
        waitFor("the screen to close") { details.isFinishing }
    }

    /**
     * An email-only contact and a buddy that arrives after the screen opens can both be opened
     * from one contacts screen. With LDAP off, the directory link is absent.
     */
    @Test
    fun theContactsListEmailOnlyContactsAndBuddiesThatArriveAndTheLdapLinkOnlyWhileLdapIsOn() {
        AddressBook.rows += mapOf(Data.CONTACT_ID to "8", Data.DISPLAY_NAME to "Dana Dunn", Data.MIMETYPE to CommonDataKinds.Email.CONTENT_ITEM_TYPE, Data.DATA1 to "dana@example.com")
        val contacts = launch("contacts")
        open("Dana Dunn", contacts)
        registerXmppAccount("example.com", XmppServer.RosterItem("bob@example.com", "Bob"))
        open("Bob", contacts)

        BriaGraph.settings.set(ESetting.LdapEnabled, false)
        // tap finds no such text, so it throws NoSuchElementException.
        assertThrows(NoSuchElementException::class.java) { launch("contacts").tap("LDAP directory") }
    }

    /**
     * An entry from an in-memory LDAP server shows its ou as the description and its mobile and
     * telephoneNumber as Mobile and Work rows; the add button starts the contacts insert intent
     * with the entry's name.
     */
    @Test
    fun anLdapEntryIsShownFromTheDirectoryAndOffersItsAdditionToTheAddressBook() {
        val config = InMemoryDirectoryServerConfig("dc=example,dc=com")
        // Port 0 lets the system pick a free port, which is read from listenPort once the server
        // is listening.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null))
        val server = InMemoryDirectoryServer(config)
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example")
        server.add("dn: cn=Carol Cook,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Carol Cook", "sn: Cook",
            "ou: Sales", "mail: carol@example.com", "mobile: 6045550303", "telephoneNumber: 6045550404")
        server.startListening()
        try {
            // The URL names the base DN, a subtree scope and a person filter, so both server
            // entries fall under the search.
            BriaGraph.settings.set(ESetting.LdapServerUrl, "ldap://127.0.0.1:${server.listenPort}/dc=example,dc=com??sub?(objectClass=person)")
            openFromDirectory(launch("contacts"), "LDAP directory", LdapDirectoryTabActivity::class.java, "Carol Cook")
            assertEquals("Sales", text(R.id.contact_display_description))
            assertEquals(listOf("Mobile: 6045550303", "Work: 6045550404"), phones())

            button(R.id.contact_display_add_to_contacts).performClick()
            val add = started()
            assertEquals(ContactsContract.Intents.Insert.ACTION, add.action)
            assertEquals("Carol Cook", add.getStringExtra(ContactsContract.Intents.Insert.NAME))
        } finally {
            BriaGraph.ldapModule.disconnect()
            server.shutDown(true)
        }
    }

    /**
     * With the feature bought and an account registered, the first directory entry opens with its
     * unique identifier as the description and three phones.
     */
    @Test
    fun aBroadWorksEntryIsShownFromTheDirectoryAndANumberPickedFromItsPhoneMenuIsCalled() {
        // use closes the XSI server when the block ends, even on failure.
        startXsiServer().use {
            BriaGraph.billingService.purchase(EBillingItem.BroadWorksFeature.name)
            val contacts = launch("contacts")
            registerSipAccount()
            waitFor("the directory") { BriaGraph.broadWorksModule.getBWContactByUniqueIdentifier("user1@example.com") != null }
            openFromDirectory(contacts, "BroadWorks directory", BWDirectoryTabActivity::class.java, "First1 Doe1")
            assertEquals("user1@example.com", text(R.id.contact_display_description))
            assertEquals(listOf("Softphone: 1001", "Work: +15550000001", "Mobile: +16660000001"), phones())

            // Here the history button offers the entry's three numbers. Picking index 1, the Work
            // number, leads to a prompt with that one number, and picking it places the call.
            button(R.id.contact_display_history).performClick()
            assertEquals(3, offered(pick = 1).size)
            waitFor("the prompt") { offered().size == 1 }
            offered(pick = 0)
            assertEquals("+15550000001", BriaGraph.phoneCtrl.callListCopy.single().remoteUri.substringBefore('@').removePrefix("sip:"))
        }
    }
}
