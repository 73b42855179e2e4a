/*
 * Keeps a BroadWorks directory list for a contacts tab and tells the view what to show through
 * presenter events. onCreate subscribes on the main thread to network changes and to the module's
 * directory stream. Each directory emission rebuilds data, filtered when searchText is non-empty,
 * and every assignment to data fires LIST_UPDATED. Setting searchText either filters through the
 * module right away or starts a server query, depending on whether the module searches
 * automatically. onDestroy disposes both subscriptions.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class BWDirectoryTabPresenter : AbstractPresenter()
{

    enum class Events : IPresenterEventTypeEnum
    {
        LIST_UPDATED, FIRE_EMPTY_RECYCLER_CONTENT, FIRE_RECYCLER_CONTENT
    }

    private var directoryDisposable: Disposable? = null
    private var networkDisposable: Disposable? = null

    /**
     * The setter does the searching; with no network the value is still stored, but nothing is
     * searched and only the empty content view is requested.
     */
    var searchText: String = ""
        set(value)
        {
            field = value
            if (!networkStateReceiver.activeNetworkEvent.hasNetwork)
            {
                firePresenterEvent(Events.FIRE_EMPTY_RECYCLER_CONTENT)
                return
            }

            // In automatic mode the module's filterData result replaces data; an empty result
            // stores an unfiltered empty list and requests the empty view instead of a filtered
            // list.
            if (broadworksModule!!.isAutomaticallyStartSearch)
            {
                var list = broadworksModule?.filterData(value) ?: emptyList()
                if (list.isEmpty())
                {
                    data = BroadworksTabAdapter.ListData.Unfiltered(list, Sections(emptyList()))
                    firePresenterEvent(Events.FIRE_EMPTY_RECYCLER_CONTENT)
                    return
                }
                val queryFilter = QueryFilter(this.branding.colorBrandTint);
                val tokens = QueryFilter.getQueryTokens(searchText);
                data = BroadworksTabAdapter.ListData.Filtered(list, queryFilter, tokens)
            }
            else
            {
                // In manual mode, repeating the last query while items are shown only clears the
                // loading flag; any other case goes to the server, and LIST_UPDATED fires before
                // data changes, since new results arrive later through the directory stream.
                if (value == broadworksModule?.lastSearchedQuery && data.items.isNotEmpty())
                    broadworksModule!!.setDataLoading(false)
                else
                {
                    broadworksModule?.startQueryToServer(value)
                    firePresenterEvent(Events.LIST_UPDATED)
                }
            }
        }

    var data: BroadworksTabAdapter.ListData = BroadworksTabAdapter.ListData.Unfiltered(emptyList(), Sections(emptyList()))
        /**
         * The private setter routes every change through here, so the view is notified on each
         * assignment.
         */
        private set(value)
        {
            field = value
            firePresenterEvent(Events.LIST_UPDATED)
        }

    val adapterState = BroadworksTabAdapter.AdapterState(null)

    private val branding: Branding
        get() = BriaGraph.getBranding()

    private val broadworksModule: BroadworksModule?
        get() = BriaGraph.getBroadWorksModule()

    private val networkStateReceiver: NetworkStateReceiver
        get() = BriaGraph.getNetworkStateReceiver()

    override fun onCreate()
    {
        super.onCreate()
        // Disposing first keeps a repeated onCreate from leaving two network listeners active.
        networkDisposable?.dispose()

        networkDisposable = networkStateReceiver.networkEventFlowable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {}, onComplete = {}) {
                    if (it.hasNetwork)
                    {
                        if (broadworksModule!!.isAutomaticallyStartSearch)
                        {
                            // After the network returns, an empty unfiltered result means nothing
                            // is held yet, so contacts are fetched; otherwise the list is shown
                            // and the last query is reapplied through the searchText setter.
                            if (broadworksModule!!.filterData("").isEmpty())
                                broadworksModule!!.fetchContactData()
                            else
                            {
                                firePresenterEvent(Events.FIRE_RECYCLER_CONTENT)
                                searchText = broadworksModule!!.lastSearchedQuery
                            }
                        }
                    }
                    else
                    {
                        // Without network, automatic mode shows the empty view and manual mode
                        // clears the module's collections.
                        when (broadworksModule!!.isAutomaticallyStartSearch)
                        {
                            true -> firePresenterEvent(Events.FIRE_EMPTY_RECYCLER_CONTENT)
                            else -> broadworksModule?.clearAllCollections()
                        }
                    }
                }

        directoryDisposable = broadworksModule!!.directoryListObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {}, onComplete = {}) {
                    // The emitted value is not used; each emission only triggers a fresh read of
                    // directoryList(), and the current searchText decides between a filtered and
                    // an unfiltered list.
                    val list = broadworksModule?.directoryList() ?: emptyList()
                    data = when (searchText.isEmpty())
                    {
                        true -> BroadworksTabAdapter.ListData.Unfiltered(list, Sections(emptyList()))
                        else ->
                        {
                            val filter = QueryFilter(branding.colorBrandTint)
                            val queryTokens = QueryFilter.getQueryTokens(searchText)
                            BroadworksTabAdapter.ListData.Filtered(list, filter, queryTokens)
                        }
                    }
                }
    }

    override fun onDestroy()
    {
        super.onDestroy()
        directoryDisposable?.dispose()
        networkDisposable?.dispose()
    }

    fun isLoadingProcessor(): FlowableProcessor<Boolean>
    {
        // Lets the view observe the module's search-in-progress flag to show loading.
        return broadworksModule!!.isSearchProcess
    }

    fun clearAllSearchData()
    {
        // Automatic mode resets through the searchText setter, which filters again with an empty
        // query; manual mode clears the module's collections and leaves searchText unchanged.
        when (broadworksModule!!.isAutomaticallyStartSearch)
        {
            true -> searchText = ""
            else -> broadworksModule?.clearAllCollections()
        }
    }
}
