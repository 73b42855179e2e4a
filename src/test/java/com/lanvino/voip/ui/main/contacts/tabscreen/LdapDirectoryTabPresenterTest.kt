/*
 * Runs the LDAP directory tab against UnboundID's in-memory directory server on loopback.
 * startDirectory builds a server with two people and an extra bind account, and points the
 * settings at it before any test opens the tab; opening the contacts destination and tapping the
 * LDAP link then connects. LDAP work runs off the main thread, so await keeps idling the main
 * looper and polling until a condition holds or 10 seconds pass. setNetwork switches the shadowed
 * connectivity and broadcasts the change. stopDirectory disconnects the module before shutting the
 * server down.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.contacts.ContactDisplayActivity
import com.lanvino.voip.ui.main.launch
import com.lanvino.voip.ui.main.next
import com.lanvino.voip.ui.main.rows
import com.lanvino.voip.ui.main.tap
import com.lanvino.voip.ui.main.view
import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.InetAddress

/** The LDAP tab from the app's start against UnboundID's in-memory directory on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class LdapDirectoryTabPresenterTest {
    private lateinit var server: InMemoryDirectoryServer
    private lateinit var tab: LdapDirectoryTabActivity
    /**
     * Getters reread the views of the current tab, so they are valid only after open().
     */
    private val list get() = tab.view<ListView>(com.lanvino.voip.R.id.directory_tab_list)
    private val empty get() = tab.view<TextView>(com.lanvino.voip.R.id.directory_tab_empty)

    @Before
    fun startDirectory() {
        // Port 0 picks a free port, read from listenPort once the server is listening.
        val config = InMemoryDirectoryServerConfig("dc=example,dc=com")
        config.setListenerConfigs(
            InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null)
        )
        // This extra bind DN and password match the LdapUsername and LdapPassword settings below.
        config.addAdditionalBindCredentials("cn=reader", "secret")
        server = InMemoryDirectoryServer(config)
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example")
        person("Alice Archer", "Archer", "+1 555 0101")
        person("Bob Baker", "Baker", "+1 555 0202")
        server.startListening()
        val settings = BriaGraph.settings
        // Settings must be in place before open(), because opening the tab is what connects.
        settings.set(ESetting.LdapServerUrl, "ldap://127.0.0.1:${server.listenPort}/dc=example,dc=com??sub?(objectClass=person)")
        settings.set(ESetting.LdapUsername, "cn=reader")
        settings.set(ESetting.LdapPassword, "secret")
    }

    /** The user opens the directory from the contacts destination, which connects it. */
    private fun open() {
        // tap runs inside apply on the launched screen, and next then takes the directory activity
        // it started.
        tab = launch("contacts").apply { tap("LDAP directory") }.next(LdapDirectoryTabActivity::class.java)
    }

    /**
     * Setting the text starts the search; no key events are needed.
     */
    private fun search(text: String) = tab.view<EditText>(com.lanvino.voip.R.id.directory_tab_search).setText(text)

    @After
    fun stopDirectory() {
        // Disconnects first so the module does not hold a connection to a server that is shutting
        // down.
        BriaGraph.ldapModule.disconnect()
        server.shutDown(true)
    }

    private fun person(cn: String, sn: String, phone: String) = server.add(
        "dn: cn=$cn,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: $cn", "sn: $sn",
        "telephoneNumber: $phone", "mail: ${sn.lowercase()}@example.com"
    )

    /** Waits for io work, running what it posts to the main thread, until [done]. */
    private fun await(done: () -> Boolean) {
        // Each turn runs what has been posted to the main looper, then checks [done]; after 10
        // seconds the assertion fails with "timed out". The 20 ms sleep gives background threads
        // time between checks.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    private fun awaitLoaded(size: Int) = await {
        // Requires both that no search is running and that the row count matches. A count can
        // already match before a search ends, as in awaitLoaded(0) while the on-demand query is
        // still running.
        !BriaGraph.ldapModule.isSearchProcess().blockingFirst() && list.rows().size == size
    }

    private fun setNetwork(connected: Boolean) {
        val context = RuntimeEnvironment.getApplication()
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Connected builds a Wi-Fi NetworkInfo in the CONNECTED state, and disconnected leaves no
        // active network.
        shadowOf(connectivityManager).setActiveNetworkInfo(
            if (connected) ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            ) else null
        )
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Idling delivers the broadcast to receivers before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Loading the whole directory shows both people. "ALI arch" matches one of them regardless of
     * case, and its row is a Spanned holding exactly two spans. A query with no match shows the
     * ldapNoMatches text, and turning off both name and number search leaves even "bob" unmatched.
     */
    @Test
    fun connectingLoadsTheDirectoryThatTheSearchFindsByNameAndAnEntryOpensItsDetails() {
        open()
        awaitLoaded(2)
        assertEquals(listOf("Alice Archer", "Bob Baker"), list.rows())

        search("ALI arch")
        assertEquals(listOf("Alice Archer"), list.rows())
        val name = list.adapter.getItem(0) as Spanned
        assertEquals(2, name.getSpans(0, name.length, Any::class.java).size)

        list.tap(0)
        val details = tab.next(ContactDisplayActivity::class.java)
        await { details.view<TextView>(com.lanvino.voip.R.id.contact_display_name).text == "Alice Archer" }

        search("Carol")
        assertTrue(list.rows().isEmpty())
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(tab.getString(R.string.ldapNoMatches), empty.text)

        BriaGraph.settings.set(ESetting.LdapSearchByName, false)
        BriaGraph.settings.set(ESetting.LdapSearchByNumber, false)
        search("bob")
        assertTrue(list.rows().isEmpty())
    }

    /**
     * The server is shut down before opening, so connecting fails and the empty view shows
     * ldapConnectionFailed.
     */
    @Test
    fun anUnreachableServerGivesItsOwnEmptyText() {
        server.shutDown(true)
        open()
        await { empty.text == tab.getString(R.string.ldapConnectionFailed) && empty.visibility == View.VISIBLE }
    }

    /**
     * While offline the list is hidden and a new query leaves the loaded 2 rows in place. Once the
     * network returns, the query runs and leaves one row.
     */
    @Test
    fun offlineTheQueryWaitsAndComesBackWithTheNetwork() {
        open()
        awaitLoaded(2)
        setNetwork(false)
        await { list.visibility == View.GONE }

        search("bob")
        assertEquals(2, list.rows().size)
        setNetwork(true)
        awaitLoaded(1)
        assertEquals(listOf("Bob Baker"), list.rows())
        assertEquals(View.VISIBLE, list.visibility)
    }

    /**
     * In on-demand mode nothing loads up front and the empty text is blank. A number query finds
     * the person by telephoneNumber, the result drops to none offline and returns online, and with
     * number search off the same kind of query finds nothing.
     */
    @Test
    fun onDemandModeAsksTheServerForEachQueryAndDropsItOffline() {
        BriaGraph.settings.set(ESetting.LdapSearchOnDemand, true)
        BriaGraph.settings.set(ESetting.LdapSearchByName, false)
        open()
        awaitLoaded(0)
        assertEquals("", empty.text.toString())

        // "0202" is part of the second person's phone, and name search is off, so only a number
        // match can find it.
        search("0202")
        awaitLoaded(1)
        assertEquals(listOf("Bob Baker"), list.rows())

        setNetwork(false)
        awaitLoaded(0)
        setNetwork(true)
        awaitLoaded(1)

        BriaGraph.settings.set(ESetting.LdapSearchByName, true)
        BriaGraph.settings.set(ESetting.LdapSearchByNumber, false)
        search("0101")
        awaitLoaded(0)
    }
}
