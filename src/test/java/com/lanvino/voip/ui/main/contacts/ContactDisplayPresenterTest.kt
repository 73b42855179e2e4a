package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Data
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import com.counterpath.sdk.SipCallApi
import com.counterpath.sdk.VccsBridge
import com.counterpath.sdk.XmppServer
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.broadworks.registerSipAccount
import com.lanvino.common.controller.broadworks.registerXmppAccount
import com.lanvino.common.controller.broadworks.startXsiServer
import com.lanvino.common.controller.broadworks.waitFor
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.ContactKind
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.Events
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter.ViewModel
import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import io.reactivex.subscribers.TestSubscriber
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress

/** The contact details presenter from the app's start, over the address book, the roster and the SIP stand-in. */
@RunWith(RobolectricTestRunner::class)
class ContactDisplayPresenterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val presenter = ContactDisplayPresenter()
    private val screen = Screen()
    private lateinit var models: TestSubscriber<ViewModel>

    private class Screen : AbstractScreen<ContactDisplayPresenter, ViewBinding>() {
        val events = ArrayList<PresenterEvent>()
        override fun onPresenterEvent(event: PresenterEvent) { events.add(event) }
        override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding = throw UnsupportedOperationException()
        override fun getPresenterClass() = ContactDisplayPresenter::class.java
        override fun getTitle() = ""
    }

    /** The address book: Android's contacts provider, its data rows in memory. */
    class AddressBook : ContentProvider() {
        companion object {
            val rows = ArrayList<Map<String, Any>>()
        }

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val cursor = MatrixCursor(projection)
            rows.filter { it[selection!!.substringBefore('=')].toString() == args!![0] }
                .forEach { row -> cursor.addRow(projection!!.map { row[it] }) }
            return cursor
        }

        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
            val before = rows.size
            rows.removeAll { it[Data.CONTACT_ID] == args!![0] }
            context!!.contentResolver.notifyChange(ContactsContract.AUTHORITY_URI, null)
            return before - rows.size
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        AddressBook.rows.clear()
        Robolectric.setupContentProvider(AddressBook::class.java, ContactsContract.AUTHORITY)
        for ((mimeType, data, type) in listOf(
            Triple(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "6045550101", CommonDataKinds.Phone.TYPE_MOBILE),
            Triple(CommonDataKinds.Email.CONTENT_ITEM_TYPE, "alice@example.com", 0),
            Triple(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Acme", 0)
        )) {
            AddressBook.rows += mapOf(Data.CONTACT_ID to "7", Data.DISPLAY_NAME to "Alice Archer", Data.MIMETYPE to mimeType, Data.DATA1 to data, Data.DATA2 to type)
        }
        presenter.subscribe(screen)
        presenter.onCreate()
    }

    @After
    fun tearDown() {
        presenter.onDestroy()
    }

    /** Opens the contact as navigation does and returns its first model. */
    private fun open(kind: ContactKind, id: String): ViewModel {
        presenter.handleBundle(Bundle().apply {
            putSerializable(ContactDisplayPresenter.KEY_CONTACT_KIND, kind)
            putString(ContactDisplayPresenter.KEY_CONTACT_ID, id)
        })
        models = presenter.viewModel.test()
        waitFor("a model") { models.valueCount() > 0 }
        return models.values().last()
    }

    private fun nextModel(condition: (ViewModel) -> Boolean): ViewModel {
        waitFor("the next model") { condition(models.values().last()) }
        return models.values().last()
    }

    private fun event(type: Events): PresenterEvent {
        waitFor("$type") { screen.events.any { it.type == type } }
        return screen.events.last { it.type == type }
    }

    private fun registeredSipAccount(vararg settings: Pair<EAccountSetting, String>): Account {
        val template = AccountTemplate("Alice", EAccountType.Sip)
        template.set(EAccountSetting.UserName, "alice")
        template.set(EAccountSetting.Domain, "example.com")
        template.set(EAccountSetting.Password, "secret")
        template.set(EAccountSetting.Enabled, "true")
        settings.forEach { (key, value) -> template.set(key, value) }
        val account = BriaGraph.accounts.createAccount(template).account!!
        waitFor("registration") { account.state == ERegistrationState.Registered }
        return account
    }

    @Test
    fun aLocalContactShowsItsNumbersEnabledButtonsAndFormattedHistory() {
        BriaGraph.callLogRepo.put(CallLogEntity("1", CallLogEntity.EType.Placed, "6045550101", "Alice", 1_700_000_000_000, 125)).blockingAwait()
        val model = open(ContactKind.AndroidContact, "7")

        assertEquals("Alice Archer", model.displayName)
        assertEquals("Acme", model.displayNameDesc)
        assertEquals(listOf("6045550101" to "Mobile"), model.phones.map { it.number to it.type })
        assertEquals(listOf("alice@example.com"), model.emailAddresses)
        assertTrue(model.callButtonVisible && model.videoButtonVisible && model.historyButtonEnabled)
        assertFalse(model.callButtonEnabled)
        waitFor("the history") { presenter.callHistoryItems.value.size == 1 }
        assertEquals("2 min 5 secs", presenter.callHistoryItems.value[0].duration)

        registeredSipAccount()
        assertTrue(nextModel { it.callButtonEnabled }.videoButtonEnabled)
    }

    @Test
    fun favouriteTogglesTheContactInTheFavourites() {
        val model = open(ContactKind.AndroidContact, "7")
        assertEquals(R.drawable.btn_favorite_unselected, model.toggleFavoriteIcon)

        presenter.viewListener!!.onToggleFavoriteClicked(model)
        assertEquals("Alice Archer has been added to your favorites.", event(Events.SHOW_INFO_LONG).data)
        val favourite = nextModel { it.toggleFavoriteIcon == R.drawable.btn_favorite_selected }
        assertTrue(BriaGraph.favoritesApi.isContactFavoriteByCurrentOwner(7))

        favourite.toggleFavoriteAction()
        nextModel { it.toggleFavoriteIcon == R.drawable.btn_favorite_unselected }
        assertFalse(BriaGraph.favoritesApi.isContactFavoriteByCurrentOwner(7))
    }

    @Test
    fun editHistoryAndDeleteOfALocalContact() {
        val model = open(ContactKind.AndroidContact, "7")
        model.editAction()
        val edit = event(Events.GO_TO_EDIT_SCREEN).data as Bundle
        assertEquals(ContactEditPresenter.ContactType.CONTACTS, edit.getSerializable("ContactEditPresenter.CONTACT_TYPE"))
        assertEquals(ContactEditPresenter.ACTION_EDIT, edit.getString(ContactEditPresenter.KEY_SCREEN_ACTION))
        model.historyAction()
        assertEquals("7", (event(Events.SHOW_CALL_HISTORY).data as Bundle).getString("CONTACT_ID"))

        model.deleteAction()
        assertEquals("Contact deleted.", event(Events.SHOW_INFO_LONG).data)
        assertTrue(AddressBook.rows.isEmpty())
        event(Events.GO_UP)
        assertSame(ViewModel.empty, presenter.activeViewModel)
    }

    @Test
    fun theQuickCallButtonCallsTheNumberAndTheEndOfTheCallIsTold() {
        registeredSipAccount()
        val model = open(ContactKind.AndroidContact, "7")

        model.callAction(model)
        val call = BriaGraph.phoneCtrl.callListCopy.single()
        assertEquals("6045550101", call.remoteUri.substringBefore('@').removePrefix("sip:"))
        SipCallApi.get(BriaGraph.sipStackManager.sipPhone).end(call.callId)
        event(Events.CALL_ENDED)
    }

    @Test
    fun aNumberPickedFromThePhoneListIsOfferedOrCalledAtOnce() {
        registeredSipAccount(EAccountSetting.VideoEnabled to "false")
        val phone = open(ContactKind.AndroidContact, "7").phones.single()

        presenter.phoneSelectFlow(phone, "Alice Archer", "7")
        val prompt = event(Events.PHONE_SELECT).data as Bundle
        assertEquals("Alice Archer", prompt.getString("KEY_CONTACT_NAME"))
        assertTrue(BriaGraph.phoneCtrl.callListCopy.isEmpty())

        BriaGraph.settings.set(ESetting.SingleTouchtoCall, true)
        presenter.phoneSelectFlow(phone, "Alice Archer", "7")
        assertEquals(1, BriaGraph.phoneCtrl.callListCopy.size)
    }

    @Test
    fun aMessageGoesBySmsFromTheRegisteredSmsAccount() {
        val model = open(ContactKind.AndroidContact, "7")
        model.imAction()
        assertEquals("Enable an SMS account to send messages.", event(Events.SHOW_INFO_SHORT).data)

        registeredSipAccount(EAccountSetting.IsSMS to "true")
        val sms = nextModel { it.imButtonEnabled }
        sms.imAction()
        val conversation = event(Events.SHOW_IM_CONVERSATION).data as Bundle
        assertEquals(arrayListOf("6045550101@example.com"), conversation.getStringArrayList("SMS_NUMBERS"))
    }

    @Test
    fun aRosterBuddyOffersItsWebPagePushToTalkAndAuthorisationRequest() {
        val account = registerXmppAccount("example.com", XmppServer.RosterItem("bob@example.com", "Bob", false,
            XmppServer.VCard(listOf("6045550202"), url = "https://example.com/bob")))
        val model = open(ContactKind.Roster, "XMPP|alice@example.com|bob@example.com")
        assertEquals("Bob", model.toolbarTitle)
        assertEquals(listOf("6045550202"), model.phones.map { it.number })
        assertTrue(model.webUrlVisible && model.requestAuthVisible)

        presenter.viewListener!!.onWebClicked(model)
        assertEquals("https://example.com/bob", event(Events.OPEN_URL).data)
        assertThrows(IllegalArgumentException::class.java) { presenter.viewListener!!.onCallButtonClick(null, 0) }
        model.requestAuthAction()
        assertEquals("Request sent.", event(Events.SHOW_INFO_LONG).data)
        assertEquals(listOf("alice@example.com bob@example.com"),
            XmppServer.get(BriaGraph.sipStackManager.sipPhone, "example.com").subscriptionRequests)
        BriaGraph.accounts.deleteAccount(account)
        screen.events.clear()
        model.imAction()
        assertEquals("No account is active.", event(Events.SHOW_INFO_LONG).data)
        model.pttAction()
        assertEquals(PttIdentity(PttIdentity.Type.Xmpp, "bob@example.com", "Bob"), BriaGraph.pttConversations.oneToOneDialog.value)
    }

    @Test
    fun aBuddysConferenceLinkJoinsTheConference() {
        val bridge = VccsBridge.get(BriaGraph.sipStackManager.sipPhone)
        bridge.addUser("hana", "secret", "Hana")
        val conference = bridge.addConference("hana", "735201")
        registerXmppAccount("example.com", XmppServer.RosterItem("hana@example.com", "Hana", vCard = XmppServer.VCard(collab = bridge.joinLink(conference))))
        val model = open(ContactKind.Roster, "XMPP|alice@example.com|hana@example.com")
        assertTrue(model.conferenceVisible)

        presenter.viewListener!!.onConferenceClicked(model)
        waitFor("the conference") { BriaGraph.collaborationController.monitoredConference?.handle == conference.id }
    }

    @Test
    fun anUnknownContactSendsTheScreenUp() {
        open(ContactKind.AndroidContact, "8")
        event(Events.GO_UP)
        assertSame(ViewModel.empty, presenter.activeViewModel)
    }
    @Test
    fun anLdapEntryIsShownFromTheDirectoryAndOffersItsAdditionToTheAddressBook() {
        val config = InMemoryDirectoryServerConfig("dc=example,dc=com")
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null))
        val server = InMemoryDirectoryServer(config)
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example")
        server.add("dn: cn=Carol Cook,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Carol Cook", "sn: Cook",
            "ou: Sales", "mail: carol@example.com", "mobile: 6045550303", "telephoneNumber: 6045550404")
        server.startListening()
        try {
            BriaGraph.settings.set(ESetting.LdapServerUrl, "ldap://127.0.0.1:${server.listenPort}/dc=example,dc=com??sub?(objectClass=person)")
            BriaGraph.ldapModule.connect("test")
            val dn = "cn=Carol Cook,dc=example,dc=com"
            waitFor("the directory") { BriaGraph.ldapModule.getContact(dn) != null }
            val model = open(ContactKind.Ldap, dn)
            assertEquals("Carol Cook" to "Sales", model.displayName to model.displayNameDesc)
            assertEquals(listOf("6045550303" to "Mobile", "6045550404" to "Work"), model.phones.map { it.number to it.type })

            model.addToNativeAddressBookAction()
            val add = event(Events.GO_TO_EDIT_SCREEN).data as Bundle
            assertEquals(ContactEditPresenter.ACTION_ADD, add.getSerializable(ContactEditPresenter.KEY_SCREEN_ACTION))
            assertEquals(dn, add.getString("CONTACT_ID"))
        } finally {
            BriaGraph.ldapModule.disconnect()
            server.shutDown(true)
        }
    }

    @Test
    fun aBroadWorksEntryIsShownFromTheDirectoryAndItsPhoneMenuOffersItsNumbers() {
        startXsiServer().use {
            BriaGraph.settings.set(ESetting.FeatureAutoBuyBW, true)
            registerSipAccount()
            waitFor("the directory") { BriaGraph.broadWorksModule.getBWContactByUniqueIdentifier("user7@example.com") != null }
            val model = open(ContactKind.Broadworks, "user7@example.com")
            assertEquals("First7 Doe7" to "user7@example.com", model.displayName to model.displayNameDesc)
            assertEquals(listOf("1007", "+15550000007", "+16660000007"), model.phones.map { it.number })

            model.historyAction()
            val menu = event(Events.PHONE_SELECT).data as Bundle
            assertEquals(3, (menu.getSerializable(ContactDisplayFragment.CONTACT_PHONE_DATA) as ArrayList<*>).size)
        }
    }
}
