package com.lanvino.voip.ui.main.contacts.tabscreen

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.ui.main.contacts.tabscreen.LdapDirectoryTabPresenter.Events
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
    private val presenter = LdapDirectoryTabPresenter()
    private val screen = Screen()

    private class Screen : AbstractScreen<LdapDirectoryTabPresenter, ViewBinding>() {
        val events = ArrayList<Any>()
        override fun onPresenterEvent(event: PresenterEvent) { events.add(event.type) }
        override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding = throw UnsupportedOperationException()
        override fun getPresenterClass() = LdapDirectoryTabPresenter::class.java
        override fun getTitle(): String = ""
    }

    @Before
    fun startDirectory() {
        val config = InMemoryDirectoryServerConfig("dc=example,dc=com")
        config.setListenerConfigs(
            InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null)
        )
        config.addAdditionalBindCredentials("cn=reader", "secret")
        server = InMemoryDirectoryServer(config)
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example")
        person("Alice Archer", "Archer", "+1 555 0101")
        person("Bob Baker", "Baker", "+1 555 0202")
        server.startListening()
        val settings = BriaGraph.settings
        settings.set(ESetting.LdapServerUrl, "ldap://127.0.0.1:${server.listenPort}/dc=example,dc=com??sub?(objectClass=person)")
        settings.set(ESetting.LdapUsername, "cn=reader")
        settings.set(ESetting.LdapPassword, "secret")
        presenter.subscribe(screen)
        presenter.onCreate()
    }

    @After
    fun stopDirectory() {
        presenter.onDestroy()
        BriaGraph.ldapModule.disconnect()
        server.shutDown(true)
    }

    private fun person(cn: String, sn: String, phone: String) = server.add(
        "dn: cn=$cn,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: $cn", "sn: $sn",
        "telephoneNumber: $phone", "mail: ${sn.lowercase()}@example.com"
    )

    /** Waits for io work, running what it posts to the main thread, until [done]. */
    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    private fun awaitLoaded(size: Int) = await {
        !BriaGraph.ldapModule.isSearchProcess().blockingFirst() && presenter.data.items.size == size
    }

    private fun setNetwork(connected: Boolean) {
        val context = RuntimeEnvironment.getApplication()
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivityManager).setActiveNetworkInfo(
            if (connected) ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            ) else null
        )
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun connectingLoadsTheDirectoryThatTheSearchFindsByName() {
        presenter.connect()
        awaitLoaded(2)
        assertEquals(listOf("Alice Archer", "Bob Baker"), presenter.data.items.map { it.displayName })

        presenter.searchText = "ALI arch"
        assertTrue(presenter.data is LdapTabAdapter.ListData.Filtered)
        assertEquals(listOf("archer@example.com"), presenter.data.items.map { it.emailAddress })

        presenter.searchText = "Carol"
        assertTrue(presenter.data.items.isEmpty())
        assertEquals(Events.FIRE_EMPTY_RECYCLER_CONTENT, screen.events.last())
        assertEquals(presenter.getString(R.string.ldapNoMatches), presenter.getErrorDataString())
    }

    @Test
    fun anUnreachableServerGivesItsOwnEmptyText() {
        server.shutDown(true)
        presenter.connect()
        await { presenter.getErrorDataString() == presenter.getString(R.string.ldapConnectionFailed) }
    }

    @Test
    fun offlineTheQueryWaitsAndComesBackWithTheNetwork() {
        presenter.connect()
        awaitLoaded(2)
        setNetwork(false)
        await { screen.events.last() == Events.FIRE_EMPTY_RECYCLER_CONTENT }

        presenter.searchText = "bob"
        assertEquals(2, presenter.data.items.size)
        setNetwork(true)
        awaitLoaded(1)
        assertEquals(listOf("Bob Baker"), presenter.data.items.map { it.displayName })
        assertTrue(screen.events.contains(Events.FIRE_RECYCLER_CONTENT))
    }

    @Test
    fun onDemandModeAsksTheServerForEachQueryAndDropsItOffline() {
        BriaGraph.settings.set(ESetting.LdapSearchOnDemand, true)
        BriaGraph.settings.set(ESetting.LdapSearchByName, false)
        presenter.connect()
        awaitLoaded(0)
        assertEquals("", presenter.getErrorDataString())

        presenter.searchText = "0202"
        awaitLoaded(1)
        assertEquals(listOf("Bob Baker"), presenter.data.items.map { it.displayName })

        setNetwork(false)
        awaitLoaded(0)
        setNetwork(true)
        awaitLoaded(1)

        BriaGraph.settings.set(ESetting.LdapSearchByName, true)
        BriaGraph.settings.set(ESetting.LdapSearchByNumber, false)
        presenter.searchText = "0101"
        awaitLoaded(0)
    }
}
