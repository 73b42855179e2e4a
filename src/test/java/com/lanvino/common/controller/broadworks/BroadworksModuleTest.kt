/*
 * Runs the module from getBroadWorksModule against a local XSI server that startXsiServer fills
 * with one user, 250 directory entries and a missed call, and that the settings point at.
 * Registering a SIP account is what starts the loads. The tests then poll module and server with
 * waitFor, which runs the main looper between tries. The billing purchase gates the loads. The
 * tests cover the full load of services, directory and call log, the billing gate, on-demand
 * directory search, and service changes written to the server and read back.
 */
package com.lanvino.common.controller.broadworks

import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.Location
import com.lanvino.common.util.broadworks.BroadWorksXsiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.time.OffsetDateTime

/**
 * The BroadWorks module of the started app against the XSI server stand-in on 127.0.0.1; a SIP
 * account registering through the engine's stand-in starts the loads.
 */
@RunWith(RobolectricTestRunner::class)
class BroadworksModuleTest {
    /**
     * Set in setUp and closed in tearDown, so each test gets a new server.
     */
    private lateinit var server: BroadWorksXsiServer
    private val settings get() = BriaGraph.settings
    /**
     * Read through the graph on each use rather than held as a field.
     */
    private val module get() = BriaGraph.getBroadWorksModule()

    @Before
    fun setUp() {
        server = startXsiServer()
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun aRegisteredSipAccountLoadsServicesDirectoryAndCallLog() {
        // Bought before the account registers;
        // withBillingUnpaidAndNoFreeOrTrialLicenceNothingLoads shows that nothing loads without
        // it.
        BriaGraph.billingService.purchase(EBillingItem.BroadWorksFeature.name)
        // Added before registration, so the first call log load includes it next to the server's
        // missed call.
        server.addCallLog("alice@example.com", "received", "+15550000008", "Ann & Bob", OffsetDateTime.parse("2026-12-15T10:00:00Z"))
        val account = registerSipAccount()

        // All 250 entries arrive as one list, even though the server hands them out in pages.
        waitFor("the directory") { module.directoryList().size == 250 }
        // The XSI user and, as the XSI password is empty, the provisioning password
        assertEquals("alice@example.com", BriaGraph.accounts.getAccount(account.id)!!.getStr(EAccountSetting.BwUserName))
        assertEquals("secret", module.bwPassword)
        // Three requests starting at 1, 101 and 201 cover the 250 entries in pages of 100.
        assertEquals(listOf(1, 101, 201), server.directoryPageStarts)
        waitFor("the services") { module.simultaneousRingPersonal != null && module.broadWorksAnywhere != null }
        assertEquals(7, module.availableServicesManagement.size)
        assertFalse(module.dnd!!.active)
        waitFor("the call log") { BriaGraph.callLogRepo.callLogsFlowable.blockingFirst().isNotEmpty() }
        // The repository list holds both server entries, missed then received.
        assertEquals(listOf("+15550000007", "+15550000008"), BriaGraph.callLogRepo.callLogsFlowable.blockingFirst().map { it.number })

        // The local filter and the lookup by id
        assertEquals(listOf("Smith"), module.filterData("smi").map { it.lastName }.distinct())
        assertEquals(5, module.filterData("smi").size)
        // The lookup ignores case: "USER42" finds user42.
        assertEquals("First42", module.getBWContactByUniqueIdentifier("USER42@example.com")!!.firstName)
        assertNull(module.getBWContactByUniqueIdentifier("nobody"))

        // An owner change drops the directory and the services
        settings.setOwner("bob")
        assertTrue(module.directoryList().isEmpty())
        assertNull(module.dnd)
    }

    @Test
    fun withBillingUnpaidAndNoFreeOrTrialLicenceNothingLoads() {
        assertFalse(module.isBroadworksFullEnabled)
        registerSipAccount()
        // A fixed 500 ms gives any load time to start; none should reach the server.
        Thread.sleep(500)
        assertTrue(server.directoryPageStarts.isEmpty())
        assertTrue(module.availableServicesManagement.isEmpty())

        // Buying the feature enables it straight away, with no registration needed.
        BriaGraph.billingService.purchase(EBillingItem.BroadWorksFeature.name)
        assertTrue(module.isBroadworksFullEnabled)
        settings.set(ESetting.BroadWorksEnabled, false)
        // The settings switch turns the feature off even after purchase.
        assertFalse(module.isBroadworksFullEnabled)
    }

    @Test
    fun aSearchOnDemandAsksTheServerAndKeepsTheMatches() {
        // On-demand search: the directory is not loaded at registration, which the empty page
        // starts below confirm.
        settings.set(ESetting.BroadWorksSearchOnDemand, true)
        BriaGraph.billingService.purchase(EBillingItem.BroadWorksFeature.name)
        // Before the services have loaded a search loads nothing
        module.startQueryToServer("SMITH")
        module.isSearchProcess.test().assertNever(true)
        registerSipAccount()
        waitFor("the services") { module.dnd != null }
        assertTrue(server.directoryPageStarts.isEmpty())

        // Subscribed before the search, so both the true at the start and the false at the end are
        // captured.
        val loading = module.isSearchProcess.test()
        module.startQueryToServer("SMITH")
        waitFor("the search") { module.directoryList().isNotEmpty() }
        // The server returns only the five Smith entries, kept in directory order.
        assertEquals(listOf("user50@example.com", "user100@example.com", "user150@example.com", "user200@example.com", "user250@example.com"),
                module.directoryList().map { it.uniqueIdentifier() })
        loading.awaitCount(2).assertValues(true, false)

        // A page that fails keeps the list as it was
        server.failingDirectoryStart = 101
        module.startQueryToServer("First1")
        // Waits for a request at start 101 beyond the first three recorded starts, then pauses so
        // the failure is handled.
        waitFor("the failed page") { 101 in server.directoryPageStarts.drop(3) }
        Thread.sleep(200)
        // The failed page leaves the previous five matches in place and ends the search flag.
        assertEquals(5, module.directoryList().size)
        assertFalse(module.isSearchProcess.blockingFirst())

        // An empty query clears the list at once.
        module.startQueryToServer("")
        assertTrue(module.directoryList().isEmpty())
    }

    @Test
    fun serviceChangesReachTheServerAndAreReadBack() {
        BriaGraph.billingService.purchase(EBillingItem.BroadWorksFeature.name)
        registerSipAccount()
        // Waits until the initial service load has finished, so it cannot overwrite the values
        // read back below.
        waitFor("the services") { module.broadWorksAnywhere != null && !module.isProgressBWServiceManagement }

        module.pushDnd(DoNotDisturb(active = true, ringSplash = true))
        waitFor("the DND change") { server.serviceDocument("alice@example.com", "DoNotDisturb").contains("<active>true</active>") }
        // Clearing the local value before fetching means the value checked afterwards can only
        // come from the server.
        module.dnd = null
        module.fetchBWServiceManagement()
        waitFor("DND read back") { module.dnd != null && !module.isProgressBWServiceManagement }
        assertEquals(DoNotDisturb(active = true, ringSplash = true), module.dnd)

        // Anywhere locations: create, change the number, delete one that isn't there
        module.createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation("+15551230001", "Home", true), BroadWorksAnywhere())
        waitFor("the new location") { server.serviceDocument("alice@example.com", "BroadWorksAnywhere").contains("+15551230001") }
        // Changes the number of the location just created, from one number to the other.
        module.setBroadWorksAnywhereLocation(BroadWorksAnywhereLocation("+15551230001", "Home", true), "+15551230002", BroadWorksAnywhere())
        waitFor("the changed location") { server.serviceDocument("alice@example.com", "BroadWorksAnywhere").contains("+15551230002") }
        module.broadWorksAnywhere = null
        module.fetchBWServiceManagement()
        waitFor("Anywhere read back") { module.broadWorksAnywhere != null && !module.isProgressBWServiceManagement }
        // Only the changed location remains on the server.
        assertEquals(listOf(Location("+15551230002", "Home", true)), module.broadWorksAnywhere!!.locations)

        // Deleting a number that has no location fails, and the failure is shown to the user as a
        // toast.
        module.deleteBWBroadWorksAnywhereLocation(Location("+15559999999"), BroadWorksAnywhere())
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Location +15559999999 not found", ShadowToast.getTextOfLatestToast())

        // Click-to-dial shows in the server's call log
        module.callEnterpriseNumber("+15550000042")
        waitFor("the placed call") {
            // Each poll puts a CallLogEntity before reading the list again.
            BriaGraph.callLogRepo.put(CallLogEntity()).blockingAwait()
            BriaGraph.callLogRepo.callLogsFlowable.blockingFirst().any { it.number == "+15550000042" && it.type == CallLogEntity.EType.Placed }
        }
    }
}
