package com.lanvino.voip.ui.main.calllog.master.broadworks

import com.lanvino.common.controller.broadworks.registerSipAccount
import com.lanvino.common.controller.broadworks.startXsiServer
import com.lanvino.common.controller.broadworks.waitFor
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.calllog.master.CallLogMasterPresenter.EMenuItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.OffsetDateTime

@RunWith(RobolectricTestRunner::class)
class BroadWorksMasterListPresenterTest {
    @Test
    fun showsTheServerCallLogAndRefreshesOnResume() {
        startXsiServer().use { server ->
            BriaGraph.settings.set(ESetting.FeatureAutoBuyBW, true)
            val presenter = BroadWorksMasterListPresenter()
            presenter.onCreate()
            registerSipAccount()
            waitFor("the call log") { presenter.rows.map { it.number } == listOf("+15550000007") }

            server.addCallLog("alice@example.com", "received", "+15550000042", "First42 Doe42", OffsetDateTime.parse("2026-12-16T11:00:00Z"))
            presenter.onScreenResumed()
            waitFor("the refresh") { presenter.rows.map { it.number } == listOf("+15550000042", "+15550000007") }
            assertEquals(listOf(EMenuItem.Call), presenter.getMenuItems(0))
            presenter.onDestroy()
        }
    }
}
