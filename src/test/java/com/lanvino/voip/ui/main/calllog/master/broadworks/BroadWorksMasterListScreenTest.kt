/*
 * Tests the history destination once the server call-log feature is bought: tapping History starts
 * a separate call-log activity that lists the server's calls, newest first. The test seeds server
 * entries and makes a call of the app's own while the server log is off. It then checks that the
 * list shows only server calls, that each row's context menu offers only a call that dials that
 * row's number, that resuming refreshes the list, and that turning the server log off brings
 * History back to the app's own calls.
 */
package com.lanvino.voip.ui.main.calllog.master.broadworks

import android.app.AlertDialog
import android.os.Looper
import android.widget.ListView
import com.counterpath.sdk.SipCallApi
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.broadworks.registerSipAccount
import com.lanvino.common.controller.broadworks.startXsiServer
import com.lanvino.common.controller.broadworks.waitFor
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.tap
import com.lanvino.voip.ui.main.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.OffsetDateTime

/** The history destination of the launcher opens the server call log over the XSI stand-in. */
@RunWith(RobolectricTestRunner::class)
class BroadWorksMasterListScreenTest {
    @Test
    fun historyShowsTheServerCallsNewestFirstWithTheirMenuWhoseCallCallsTheRowAndRefreshesOnResume() {
        // use closes the server when the block ends, whether it passes or fails.
        startXsiServer().use { server ->
            BriaGraph.billingService.purchase(EBillingItem.BroadWorksFeature.name)
            server.addCallLog("alice@example.com", "received", "+15550000042", "First42 Doe42", OffsetDateTime.parse("2026-12-16T11:00:00Z"))
            // A call of the app's own, while the server call log is off
            BriaGraph.settings.set(ESetting.BroadWorksEnterpriseCallLog, false)
            registerSipAccount()
            val engine = SipCallApi.get(BriaGraph.sipStackManager.sipPhone)
            // Receives and at once ends a call, giving the app one call of its own.
            engine.end(engine.receiveCall("sip:alice@example.com", "sip:+15550000066@example.com", "Own"))
            BriaGraph.settings.set(ESetting.BroadWorksEnterpriseCallLog, true)
            BriaGraph.settings.setOwner("user")
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.tap("History")
            waitFor("the call log to open") {
                // Scans every started intent, so other activities started along the way don't hide
                // the call-log one.
                generateSequence { shadowOf(main).nextStartedActivity }.any { it.component!!.className == BroadWorksCallLogActivity::class.java.name }
            }

            val callLog = Robolectric.buildActivity(BroadWorksCallLogActivity::class.java).setup()
            val list = callLog.get().screen.binding.root as ListView
            // Each row is a plain string; its first line's last word is the number.
            fun numbers() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as String).substringBefore('\n').substringAfterLast(' ') }
            waitFor("the calls") { numbers() == listOf("+15550000042", "+15550000007") }
            // A call that ends is left to the server's log
            engine.end(engine.receiveCall("sip:alice@example.com", "sip:+15550000055@example.com", "Missed"))
            // After idling the list is unchanged, so the ended call was not added locally.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("+15550000042", "+15550000007"), numbers())

            // A row's menu offers only the call, which calls that row's number
            fun callFromMenu(row: Int): String {
                // The row's context menu shows as an AlertDialog whose list holds the menu items.
                list.showContextMenuForChild(list.getChildAt(row))
                val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
                assertEquals(listOf("Call"), (0 until menu.adapter.count).map { menu.adapter.getItem(it).toString() })
                menu.performItemClick(menu.getChildAt(0), 0, 0)
                // Exactly one call must exist; it is ended at once so the next menu call starts
                // from none, and its remote URI is returned.
                return BriaGraph.phoneCtrl.callListCopy.single().also { engine.end(it.callId) }.remoteUri
            }
            assertEquals("sip:+15550000007@example.com", callFromMenu(1))

            server.addCallLog("alice@example.com", "placed", "+15550000099", "First99 Doe99", OffsetDateTime.parse("2026-12-16T12:00:00Z"))
            // Pausing and resuming the call-log activity fetches again, and the newer entry now
            // leads the list.
            callLog.pause().resume()
            waitFor("the refresh") { numbers() == listOf("+15550000099", "+15550000042", "+15550000007") }
            assertEquals("sip:+15550000099@example.com", callFromMenu(0))

            // With the server call log off, History lists the app's own calls again
            BriaGraph.settings.set(ESetting.BroadWorksEnterpriseCallLog, false)
            // Leaving History and tapping it again reloads it under the new setting.
            main.tap("Dialer")
            main.tap("History")
            shadowOf(Looper.getMainLooper()).idle()
            // The third space-separated word of each matching text holds the address; only the
            // app's own call remains.
            assertEquals(listOf("+15550000066@example.com"), main.texts().filter { "+1555" in it }.map { it.split(' ')[2] })
        }
    }
}
