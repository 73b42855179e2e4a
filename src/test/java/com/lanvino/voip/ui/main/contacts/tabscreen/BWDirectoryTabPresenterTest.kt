package com.lanvino.voip.ui.main.contacts.tabscreen

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import com.lanvino.common.controller.broadworks.registerSipAccount
import com.lanvino.common.controller.broadworks.startXsiServer
import com.lanvino.common.controller.broadworks.waitFor
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.broadworks.BroadWorksXsiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class BWDirectoryTabPresenterTest {
    private class Screen : AbstractScreen<BWDirectoryTabPresenter, ViewBinding>() {
        val events = ArrayList<String>()
        override fun onPresenterEvent(event: PresenterEvent) { events.add(event.type.toString()) }
        override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding = throw UnsupportedOperationException()
        override fun getPresenterClass(): Class<BWDirectoryTabPresenter> = BWDirectoryTabPresenter::class.java
        override fun getTitle(): String = ""
    }

    private lateinit var server: BroadWorksXsiServer
    private val module get() = BriaGraph.getBroadWorksModule()
    private val presenter = BWDirectoryTabPresenter()
    private val screen = Screen()
    private val context = RuntimeEnvironment.getApplication()
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val network: NetworkInfo? = connectivity.activeNetworkInfo

    @Before
    fun setUp() {
        server = startXsiServer()
        BriaGraph.settings.set(ESetting.FeatureAutoBuyBW, true)
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun automaticModeFiltersAsTheUserTypesAndFollowsTheDirectoryAndConnectivity() {
        registerSipAccount()
        presenter.onCreate()
        presenter.subscribe(screen)
        waitFor("the directory") { presenter.data.items.size == 250 }
        assertTrue(presenter.data is BroadworksTabAdapter.ListData.Unfiltered)
        assertSame(module.isSearchProcess, presenter.isLoadingProcessor())

        presenter.searchText = "smith"
        assertEquals(5, presenter.data.items.size)
        assertEquals(listOf("smith"), (presenter.data as BroadworksTabAdapter.ListData.Filtered).tokens)

        screen.events.clear()
        presenter.searchText = "nobody"
        waitFor("the events") { screen.events.size == 2 }
        assertEquals(listOf("LIST_UPDATED", "FIRE_EMPTY_RECYCLER_CONTENT"), screen.events)
        assertTrue(presenter.data.items.isEmpty())

        // Offline shows the empty view; back online the last search is applied again
        presenter.searchText = "smith"
        setOnline(false)
        screen.events.clear()
        presenter.searchText = "First1"
        waitFor("the offline event") { screen.events == listOf("FIRE_EMPTY_RECYCLER_CONTENT") }
        setOnline(true)
        waitFor("the last search") { "FIRE_RECYCLER_CONTENT" in screen.events && presenter.data.items.size == 5 }

        presenter.clearAllSearchData()
        assertEquals(250, presenter.data.items.size)
    }

    @Test
    fun manualModeAsksTheServerAndClearsWhenOffline() {
        BriaGraph.settings.set(ESetting.BroadWorksSearchOnDemand, true)
        registerSipAccount()
        waitFor("the services") { module.dnd != null }
        presenter.onCreate()
        presenter.subscribe(screen)

        presenter.searchText = "smith"
        waitFor("the server search") { presenter.data.items.size == 5 }
        val requests = server.directoryPageStarts.size
        presenter.searchText = "smith"
        assertEquals(false, module.isSearchProcess.blockingFirst())
        assertEquals(requests, server.directoryPageStarts.size)

        setOnline(false)
        waitFor("the cleared list") { presenter.data.items.isEmpty() }

        // Once destroyed, connectivity changes no longer reach the module
        setOnline(true)
        presenter.searchText = "smith"
        waitFor("the server search") { presenter.data.items.size == 5 }
        presenter.onDestroy()
        setOnline(false)
        assertEquals(5, module.directoryList().size)
    }

    private fun setOnline(online: Boolean) {
        shadowOf(connectivity).setActiveNetworkInfo(if (online) network else null)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("the connectivity change") { BriaGraph.networkStateReceiver.activeNetworkEvent.hasNetwork == online }
    }
}
