/*
 * Exercises the directory tab backed by an XSI server through the real activities. setUp starts
 * the server helper, buys the feature and launches the contacts destination; each test registers
 * an account, opens the tab through its activity controller, types into the search field, and
 * checks the list rows, the empty view and the server's page requests. setOnline swaps the
 * shadowed active network and broadcasts the connectivity change, then waits until the network
 * state receiver agrees. This lets tests drive offline and online transitions. tearDown closes the
 * server after every test.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.broadworks.registerSipAccount
import com.lanvino.common.controller.broadworks.startXsiServer
import com.lanvino.common.controller.broadworks.waitFor
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.broadworks.BroadWorksXsiServer
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactDisplayActivity
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.launch
import com.lanvino.voip.ui.main.next
import com.lanvino.voip.ui.main.nextController
import com.lanvino.voip.ui.main.rows
import com.lanvino.voip.ui.main.tap
import com.lanvino.voip.ui.main.view
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The BroadWorks directory tab, opened from the contacts destination, over the XSI server stand-in. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class BWDirectoryTabPresenterTest {
    private lateinit var server: BroadWorksXsiServer
    private lateinit var main: MainActivity
    /**
     * The controller is kept so a test can drive the tab's lifecycle; tab reads its current
     * activity on each access.
     */
    private lateinit var tabController: ActivityController<BWDirectoryTabActivity>
    private val tab get() = tabController.get()
    private val module get() = BriaGraph.getBroadWorksModule()
    private val list get() = tab.view<ListView>(R.id.directory_tab_list)
    private val context = RuntimeEnvironment.getApplication()
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * The network active when the test class is built, which setOnline(true) restores.
     */
    private val network: NetworkInfo? = connectivity.activeNetworkInfo

    @Before
    fun setUp() {
        server = startXsiServer()
        // The feature is bought before the contacts destination is launched.
        BriaGraph.billingService.purchase(EBillingItem.BroadWorksFeature.name)
        // The user's own directory: logging in comes first
        main = launch("contacts")
    }

    @After
    fun tearDown() = server.close()

    private fun open() {
        main.tap("BroadWorks directory")
        // nextController wraps the tab activity that the tap started.
        tabController = main.nextController(BWDirectoryTabActivity::class.java)
    }

    /**
     * Setting the text is enough to start filtering or a server search; no key events are sent.
     */
    private fun search(text: String) = tab.view<EditText>(R.id.directory_tab_search).setText(text)

    /**
     * In automatic mode, all 250 entries are loaded and filtered locally as the user types.
     * "smith" keeps 5 rows, and a query with no match hides the list and shows the empty view.
     */
    @Test
    fun automaticModeFiltersAsTheUserTypesFollowsConnectivityAndOpensAnEntry() {
        registerSipAccount()
        waitFor("the directory") { module.directoryList().size == 250 }
        open()
        assertEquals(250, list.rows().size)

        search("smith")
        assertEquals(listOf("First50 Smith", "First100 Smith", "First150 Smith", "First200 Smith", "First250 Smith"), list.rows())
        search("nobody")
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.VISIBLE, tab.view<TextView>(R.id.directory_tab_empty).visibility)

        // Offline shows the empty view; back online the last search is applied again
        search("smith")
        setOnline(false)
        search("First1")
        waitFor("the empty view") { list.visibility == View.GONE }
        setOnline(true)
        // Coming back online makes the list visible again with 5 rows.
        waitFor("the last search") { list.visibility == View.VISIBLE && list.rows().size == 5 }

        search("")
        assertEquals(250, list.rows().size)
        // Row 6 is the seventh entry, so the details show "First7 Doe7".
        list.tap(6)
        val details = tab.next(ContactDisplayActivity::class.java)
        waitFor("the details") { details.view<TextView>(R.id.contact_display_name).text == "First7 Doe7" }
    }

    /**
     * With search on demand, each new query goes to the server. Repeating the same query sends no
     * new page request, and going offline clears the list.
     */
    @Test
    fun manualModeAsksTheServerAndClearsWhenOffline() {
        BriaGraph.settings.set(ESetting.BroadWorksSearchOnDemand, true)
        registerSipAccount()
        // Waits until module.dnd is set before opening the tab.
        waitFor("the services") { module.dnd != null }
        open()

        search("smith")
        waitFor("the server search") { list.rows().size == 5 }
        val requests = server.directoryPageStarts.size
        search("smith")
        assertEquals(false, module.isSearchProcess.blockingFirst())
        // An unchanged count of page starts shows that the repeated query never reached the
        // server.
        assertEquals(requests, server.directoryPageStarts.size)

        setOnline(false)
        waitFor("the cleared list") { list.rows().isEmpty() }
        setOnline(true)
        search("smith")
        waitFor("the server search") { list.rows().size == 5 }

        // A closed tab no longer follows connectivity
        tabController.pause().stop().destroy()
        // After destroy the tab no longer reacts to connectivity, so the module keeps its 5
        // results while offline.
        setOnline(false)
        assertEquals(5, module.directoryList().size)
    }

    /**
     * The wait makes sure receivers have seen the change before the test checks the list.
     */
    private fun setOnline(online: Boolean) {
        shadowOf(connectivity).setActiveNetworkInfo(if (online) network else null)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("the connectivity change") { BriaGraph.networkStateReceiver.activeNetworkEvent.hasNetwork == online }
    }
}
