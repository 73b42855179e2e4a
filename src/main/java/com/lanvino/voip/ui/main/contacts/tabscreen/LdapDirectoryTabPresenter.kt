/*
 * The presenter backs an LDAP directory tab. It listens to network changes and to the directory
 * module's update stream, builds filtered or unfiltered list data from the module's entries, and
 * tells the view through presenter events whether to show the list, an empty state or progress.
 * Two modes run throughout: with automatic search, queries filter the module's cached data
 * locally; otherwise each query is sent to the server. onCreate sets up both subscriptions,
 * onDestroy releases them, and assigning searchText is the main entry point from the UI.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.Log
import com.lanvino.voip.ui.main.contacts.tabscreen.LdapTabAdapter.AdapterState
import com.lanvino.voip.ui.main.contacts.tabscreen.LdapTabAdapter.ListData

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class LdapDirectoryTabPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        LIST_UPDATED,
        FIRE_EMPTY_RECYCLER_CONTENT,
        FIRE_RECYCLER_CONTENT,
        FIRE_PROGRESS_CONTENT
    }

    private var directoryDisposable: Disposable? = null
    private var networkDisposable: Disposable? = null

    val adapterState = AdapterState(null)

    private val branding: Branding get() = BriaGraph.branding
    private val settings: Settings get() = BriaGraph.settings
    private val ldapModule: LdapModule? get() = BriaGraph.ldapModule
    private val networkStateReceiver: NetworkStateReceiver get() = BriaGraph.networkStateReceiver

    override fun onCreate() {
        super.onCreate()
        // Disposing any earlier subscription stops a repeated onCreate from leaving two network
        // listeners active.
        networkDisposable?.dispose()
        val networkEventsObservable =
            networkStateReceiver.networkEventPublisher
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())

        networkDisposable = networkEventsObservable.subscribeBy(
            onError = { it.printStackTrace() },
            onComplete = { },
            onNext = { event ->
                if (event.hasNetwork){
                    if (ldapModule!!.isAutomaticallyStartSearch()) {
                        // Nothing cached yet: connect and let the directory load
                        if (ldapModule!!.filteredCachedData("").isEmpty()) {
                            // Returning here skips FIRE_RECYCLER_CONTENT; the directory
                            // subscription below rebuilds the list once the module emits.
                            ldapModule?.connect("networking", 1500L)
                            return@subscribeBy
                        }
                        firePresenterEvent(Events.FIRE_RECYCLER_CONTENT)
                        // Reassigning searchText re-runs its setter, so the cache is filtered
                        // again with the query saved before the connection dropped.
                        searchText = ldapModule!!.lastSearchedQuery()
                    } else {
                        // In manual mode the loading flag is raised before reconnecting, and the
                        // reconnect is given a longer delay (2500 vs 1500) than in automatic mode.
                        ldapModule!!.setDataLoading(true)
                        ldapModule?.connect("networking", 2500L)
                    }
                } else {
                    // When offline, automatic mode keeps its cache and only shows the empty state,
                    // while manual mode disconnects and drops all collections.
                    if (ldapModule!!.isAutomaticallyStartSearch()) {
                        firePresenterEvent(Events.FIRE_EMPTY_RECYCLER_CONTENT)
                    }else {
                        ldapModule?.disconnect()
                        ldapModule?.clearAllCollections()
                    }
                }
            }
        )
        val ldapModuleObservable =
            ldapModule!!.directoryObservable

                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        // Each emission's payload is ignored and the list is read again from the module. It is
        // delivered on the main thread, so the data setter's LIST_UPDATED also fires there.
        directoryDisposable = ldapModuleObservable.subscribeBy(
            onError = { it.printStackTrace() },
            onComplete = { },
            onNext = {

                val directoryList = ldapModule?.directoryList() ?: emptyList()
                data = if (searchText.isEmpty())
                    ListData.Unfiltered(directoryList)
                else {
                    val queries = QueryFilter.getQueryTokens(searchText)
                    ListData.Filtered(directoryList, QueryFilter(branding.getColorBrandTint()), queries)
                }
            }
        )
    }
    /**
     * The setter calls blockingFirst on this processor, so it must already hold or soon emit a
     * value or the caller stalls.
     */
    fun isLoadingProcessor(): FlowableProcessor<Boolean> = ldapModule!!.isSearchProcess()
    override fun onDestroy() {
        super.onDestroy()
        networkDisposable?.dispose()
        directoryDisposable?.dispose()
    }

    var searchText: String= ""
        set(value) {
            field = value
            val filterList = ldapModule?.getLdapFilterList()
            // A null filter list counts as enabled, but an empty list counts as all disabled,
            // because none on an empty list returns true.
            val isAllDisabled = filterList != null && filterList.none { settings.getBool(it) }

            if (isAllDisabled) {
                Log.i(TAG, "all filters are disabled, so not start searching directory")
                // In automatic mode clearAllSearchData assigns "" to searchText, which re-enters
                // this setter; the isNotEmpty check ends that recursion.
                if (value.isNotEmpty()) clearAllSearchData()
                return
            }
           // The query is kept while offline, so the network handler can restore it through
           // lastSearchedQuery once the connection returns.
           if (!networkStateReceiver.activeNetworkEvent.hasNetwork) {
               ldapModule!!.setLastSearchedQuery(value)
               firePresenterEvent(Events.FIRE_EMPTY_RECYCLER_CONTENT)
               return
           }
            if (ldapModule!!.isAutomaticallyStartSearch()) {
                val isLoading = isLoadingProcessor().blockingFirst()
                // While a search runs, only the progress view is requested and no local filtering
                // happens.
                if (isLoading) {
                    firePresenterEvent(Events.FIRE_PROGRESS_CONTENT)
                    return
                }
                // Local search: "ann" gives the cached entries that match; an empty result clears
                // the list and shows the empty state.
                val directoryList = ldapModule?.filteredCachedData(value) ?: emptyList()
                if (directoryList.isEmpty()) {
                    data = ListData.Unfiltered(directoryList)
                    firePresenterEvent(Events.FIRE_EMPTY_RECYCLER_CONTENT)
                    return
                }
                // searchText reads the backing field assigned above, so it equals value here.
                val queries = QueryFilter.getQueryTokens(searchText)
                data = ListData.Filtered(
                    directoryList, QueryFilter(branding.getColorBrandTint()), queries
                )
            } else {
                val  lastQuery = ldapModule?.lastSearchedQuery()
                // In manual mode, repeating the last query while items are shown only clears the
                // loading flag instead of querying the server again.
                if ( value == lastQuery && data.items.isNotEmpty()) {
                    ldapModule?.setDataLoading(false)
                }  else {
                    ldapModule?.startQueryToServer(value)
                    firePresenterEvent(Events.LIST_UPDATED)
                }

            }
        }

    /**
     * Only this class can assign data, and each assignment, even an equal list, fires
     * LIST_UPDATED.
     */
    var data: ListData = ListData.Unfiltered(emptyList())
            private set(value) {
                field = value
                firePresenterEvent(Events.LIST_UPDATED)
            }

    /**
     * Automatic mode always shows the module's error text; manual mode shows it only when online
     * with a non-empty search, and otherwise returns an empty string.
     */
    fun getErrorDataString(): String {
        if (ldapModule!!.isAutomaticallyStartSearch()) {
            return getString(ldapModule!!.getErrorDataString())
        }
        return if (networkStateReceiver.activeNetworkEvent.hasNetwork) {
            if (searchText.isNotEmpty()) {
                getString(ldapModule!!.getErrorDataString())
            }else
                ""
        } else ""
    }

    /**
     * Automatic mode resets through the searchText setter, which filters the cache with an empty
     * query; manual mode clears the module's collections directly.
     */
    fun clearAllSearchData() {
        if (ldapModule!!.isAutomaticallyStartSearch()) {
                searchText = ""
            } else {
                ldapModule?.clearAllCollections()
        }
    }

    fun connect() {
        ldapModule!!.connect("initScreen")
    }

    companion object {
        private const val TAG = "LdapTabPresenter"
    }
}
