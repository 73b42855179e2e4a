package com.lanvino.voip.ui.main.calllog.master.broadworks

import android.app.AlertDialog
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.counterpath.sdk.SipCallApi
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.broadworks.registerSipAccount
import com.lanvino.common.controller.broadworks.startXsiServer
import com.lanvino.common.controller.broadworks.waitFor
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.MainActivity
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
    fun historyShowsTheServerCallsNewestFirstWithTheirMenuAndRefreshesOnResume() {
        startXsiServer().use { server ->
            BriaGraph.billingService.purchase(EBillingItem.BroadWorksFeature.name)
            server.addCallLog("alice@example.com", "received", "+15550000042", "First42 Doe42", OffsetDateTime.parse("2026-12-16T11:00:00Z"))
            registerSipAccount()
            BriaGraph.settings.setOwner("user")
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val composeView = (main.screen.binding.root as ViewGroup).getChildAt(0) as ViewGroup
            (composeView.getChildAt(0) as ViewRootForTest).semanticsOwner.getAllSemanticsNodes(true)
                .first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "History" } }
                .config[SemanticsActions.OnClick].action!!.invoke()
            waitFor("the call log to open") {
                generateSequence { shadowOf(main).nextStartedActivity }.any { it.component!!.className == BroadWorksCallLogActivity::class.java.name }
            }

            val callLog = Robolectric.buildActivity(BroadWorksCallLogActivity::class.java).setup()
            val list = callLog.get().screen.binding.root as ListView
            fun numbers() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as String).substringBefore('\n').substringAfterLast(' ') }
            waitFor("the calls") { numbers() == listOf("+15550000042", "+15550000007") }
            // A call that ends is left to the server's log
            val engine = SipCallApi.get(BriaGraph.sipStackManager.sipPhone)
            engine.end(engine.receiveCall("sip:alice@example.com", "sip:+15550000055@example.com", "Missed"))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("+15550000042", "+15550000007"), numbers())

            // A row's menu offers only the call
            list.showContextMenuForChild(list.getChildAt(1))
            val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
            assertEquals(listOf("Call"), (0 until menu.count).map { menu.getItem(it).toString() })

            server.addCallLog("alice@example.com", "placed", "+15550000099", "First99 Doe99", OffsetDateTime.parse("2026-12-16T12:00:00Z"))
            callLog.pause().resume()
            waitFor("the refresh") { numbers() == listOf("+15550000099", "+15550000042", "+15550000007") }
        }
    }
}
