/*
 * Caches one account's BroadWorks service settings and enterprise directory, loading them through
 * BroadWorksConnectionManager with the credentials stored on the chosen account and the XSI server
 * from global settings. Construction attaches an accounts observer and a settings-owner observer,
 * then calls fetchAllBroadworksData, which loads the list of available services first; that list
 * gates every later service load and directory fetch. Service objects are loaded on the RxJava io
 * scheduler, while directory pages and server writes run as coroutines in the injected scope.
 * Directory results replace directoryDataList whole, and then isSearchProcess and
 * directoryListObservable are signalled. Push methods update the local field first and send the
 * change afterwards.
 */
package com.lanvino.common.controller.broadworks

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlActions
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.license.EBaseLicenseType
import com.lanvino.common.controller.license.LicenseUtil
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.Log.i
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.BroadworksContact
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.Location
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.Service
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import io.reactivex.Single
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Observes settings-owner changes so that cached BroadWorks data is dropped when the owner
 * switches.
 */
class BroadworksModule(
        private val settings: Settings,
        private val context: Context,
        private val accounts: IAccounts,
        private val billingCtrl: IBillingCtrlActions,
        private val toaster: Toaster,
        private val networkStateReceiver: NetworkStateReceiver,
        private val scope: CoroutineScope
) : ISettingsOwnerObserver {

    companion object {
        private const val TAG = "BroadworksModule"
    }

    /**
     * Each service object stays null until loaded by fetchBWServiceManagement, set by a push
     * method, or reset by resetBWServiceManagement; it is loaded only if its service name appears
     * in availableServicesManagement.
     */
    var broadWorksAnywhere: BroadWorksAnywhere? = null
    var callForwardingAlways: CallForwardingAlways? = null
    var callForwardingBusy: CallForwardingBusy? = null
    var callForwardingNoAnswer: CallForwardingNoAnswer? = null
    var dnd: DoNotDisturb? = null
    /**
     * While true, fetchBWServiceManagement returns early; it is set inside the io callable and
     * cleared in doOnSuccess.
     */
    var isProgressBWServiceManagement = false
    var remoteOffice: RemoteOffice? = null
    var simultaneousRingPersonal: SimultaneousRingPersonal? = null
    /**
     * fetchAllBroadworksData replaces this list and resetBWServiceManagement clears it in place;
     * while it is empty, no directory fetch or service load is started.
     */
    var availableServicesManagement = arrayListOf<Service>()
    /**
     * The list is only ever replaced, never mutated, from coroutines, so readers on other threads
     * see each new reference.
     */
    @Volatile
    private var directoryDataList = arrayListOf<BroadworksContact>()
    var lastSearchedQuery = ""

    /**
     * BehaviorProcessor replays the latest progress value to new subscribers, and toSerialized
     * allows onNext from the coroutine and caller threads.
     */
    val isSearchProcess: FlowableProcessor<Boolean> = BehaviorProcessor.create<Boolean>().toSerialized()
    /**
     * A PublishSubject reaches only current subscribers; the signal carries no data, so consumers
     * read directoryList() or filterData() after it.
     */
    val directoryListObservable: Subject<GenericSignal> = PublishSubject.create<GenericSignal>().toSerialized()

    private val accountsStateObserver = object : IAccountsStateObserver {

        override fun onChannelStateChanged(account: Account, channelId: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        }

        // Acts only when a SIP account reaches Registered while the feature is fully enabled and
        // the account is the BroadWorks account. A null bWAccount throws at the !! and is logged
        // by the catch block.
        override fun onStateChanged(account: Account, newState: ERegistrationState) {
            if (account.type == EAccountType.Sip && newState == ERegistrationState.Registered && isBroadworksFullEnabled) {
                try {
                    val bwAccount = bWAccount!!
                    if (account.id != bwAccount.id) return
                    // XSI credentials fall back to the provisioning credentials
                    var bwUsername = settings.getStr(ESetting.BroadWorksXsiUsername)
                    var bwPassword = settings.getStr(ESetting.BroadWorksXsiPassword)
                    if (TextUtils.isEmpty(bwUsername)) bwUsername = settings.getStr(ESetting.ProvisioningUsername)
                    if (TextUtils.isEmpty(bwPassword)) bwPassword = settings.getStr(ESetting.ProvisioningPassword)
                    // Only null stops here; empty strings pass. For example, an empty XSI username
                    // and a provisioning username "u" give bwUsername "u".
                    if (bwUsername == null || bwPassword == null) return

                    // The credentials are written into the account before fetchAllBroadworksData,
                    // because bwUserName and bwPassword read them from the account.
                    val trans = bwAccount.getData().getTransaction()
                    trans.set(EAccountSetting.BwUserName, bwUsername)
                    trans.set(EAccountSetting.BwPassword, bwPassword)
                    accounts.updateAccount(bwAccount, trans)
                    fetchAllBroadworksData()
                } catch (e: Exception) {
                    i(TAG, e.message)
                }
            }
        }

    }

    /**
     * The observers are attached before the initial fetch, which does nothing unless
     * isBroadworksFullEnabled is true.
     */
    init {
        accounts.attachStateObserver(accountsStateObserver)
        settings.attachWeakOwnerObserver(this)
        fetchAllBroadworksData()
    }

    /**
     * When the search-on-demand setting is on, the directory is not loaded automatically after the
     * services load.
     */
    val isAutomaticallyStartSearch: Boolean
        get() = !settings.getBool(ESetting.BroadWorksSearchOnDemand)

    fun setDataLoading(value: Boolean) {
        isSearchProcess.onNext(value)
    }

    /**
     * Loads the whole enterprise directory without filtering. If any page comes back null, the
     * load stops with no list change and no signal.
     */
    fun fetchContactData() {
        if (!settings.getBool(ESetting.BroadWorksEnterpriseDirectoryEnabled)) {
            i(TAG, "BWDirectory feature not enabled, so no fetching directory data")
            return
        }
        if (availableServicesManagement.isEmpty()) return
        scope.launch {
            val list = arrayListOf<BroadworksContact>()
            // The seed values make the loop run at least once, and the first response supplies the
            // real total. With pages of startIndex 1, 101 and 201, 100 records each, and a total
            // of 250, start goes 101, 201, then 301, which ends the loop.
            var totalRecords = 2
            var start = 1
            // load the enterprise directory page by page, 100 records at a time
            while (start <= totalRecords) {
                val enterprise = BroadWorksConnectionManager.loadEnterprise(bwUserName, bwPassword, bwServer, start, 100)
                        ?: return@launch
                start = enterprise.startIndex + enterprise.numberOfRecords
                totalRecords = enterprise.totalAvailableRecords
                list.addAll(BroadWorksObjectConversion.toDataObjects(enterprise))
            }
            directoryDataList = list
            directoryListUpdated()
        }
    }

    /**
     * Matches case-insensitively by substring on first name, last name, extension, number and
     * mobile number. The else-if chain adds each contact at most once. An empty query returns
     * directoryDataList itself, even when listForFilter is given, and leaves lastSearchedQuery
     * unchanged.
     */
    fun filterData(query: String = "", listForFilter: ArrayList<BroadworksContact>? = null): ArrayList<BroadworksContact> {
        if (query.isEmpty()) return directoryDataList
        lastSearchedQuery = query
        val list = arrayListOf<BroadworksContact>()
        for (contact in listForFilter ?: directoryDataList) {
            if (contact.firstName.contains(query, true)) list.add(contact)
            else if (contact.lastName.contains(query, true)) list.add(contact)
            else if (contact.extension.contains(query, true)) list.add(contact)
            else if (contact.number.contains(query, true)) list.add(contact)
            else if (contact.mobileNumber.contains(query, true)) list.add(contact)
        }
        return list
    }


    /**
     * Returns the current list reference; a later fetch replaces it rather than changing this one.
     */
    fun directoryList(): List<BroadworksContact> = directoryDataList

    /**
     * Also ends any shown progress, because directoryListUpdated emits false before the signal.
     */
    fun clearAllCollections() {
        directoryDataList = arrayListOf()
        directoryListUpdated()
    }

    /**
     * An empty search clears the directory. Otherwise the query is recorded before the enabled
     * check and the server load.
     */
    fun startQueryToServer(searchString: String) {
        if (searchString.isEmpty()) {
            clearAllCollections()
            return
        }
        lastSearchedQuery = searchString
        i(TAG, "fetch directory contact $searchString")
        if (!settings.getBool(ESetting.BroadWorksEnterpriseDirectoryEnabled)) {
            i(TAG, "BWDirectory feature not enabled, so no fetching directory data")
            return
        }
        if (availableServicesManagement.isEmpty()) return
        isSearchProcess.onNext(true)
        scope.launch {
            val list = arrayListOf<BroadworksContact>()
            var totalRecords = 2
            var start = 1
            // load the enterprise directory page by page, 100 records at a time
            while (start <= totalRecords) {
                val enterprise = BroadWorksConnectionManager.loadEnterprise(bwUserName, bwPassword, bwServer, start, 100)
                        ?: return@launch isSearchProcess.onNext(false)
                start = enterprise.startIndex + enterprise.numberOfRecords
                totalRecords = enterprise.totalAvailableRecords
                list.addAll(BroadWorksObjectConversion.toDataObjects(enterprise))
            }
            // Filtering runs over the freshly loaded pages passed in, and its result replaces the
            // list whole.
            directoryDataList = filterData(lastSearchedQuery, list)
            directoryListUpdated()
        }
    }


    /**
     * Progress is set to false before the list signal, so listeners reacting to the signal already
     * see loading ended.
     */
    private fun directoryListUpdated() {
        isSearchProcess.onNext(false)
        directoryListObservable.onNext(GenericSignal)
    }

    /**
     * Both BroadWorks flags must be on, plus one of these: a free or trial base license, the
     * auto-buy feature, or a completed BroadWorks purchase.
     */
    val isBroadworksFullEnabled: Boolean
        get() = settings.getBool(ESetting.FeatureBroadWorks) && settings.getBool(ESetting.BroadWorksEnabled) && (LicenseUtil.getAppBaseLicenseType(context) == EBaseLicenseType.eFree || LicenseUtil.getAppBaseLicenseType(context) == EBaseLicenseType.eTrial || settings.getBool(ESetting.FeatureAutoBuyBW) || billingCtrl.isPurchased(EBillingItem.BroadWorksFeature))

    /**
     * The reset runs synchronously before the coroutine starts, so stale services are gone at
     * once. The service list loads first, and an empty result skips all later steps.
     */
    fun fetchAllBroadworksData() {
        if (isBroadworksFullEnabled) {
            resetBWServiceManagement()
            scope.launch {
                availableServicesManagement = fetchAvailableServices()
                if (availableServicesManagement.isEmpty()) return@launch
                fetchBWServiceManagement()
                if (isAutomaticallyStartSearch)
                    fetchContactData()
                if (settings.getBool(ESetting.BroadWorksEnterpriseCallLog)) {
                    // When enterprise call logging is enabled, a new empty CallLogEntity is put
                    // into the call-log repository, and both its result and its error are ignored.
                    BriaGraph.getCallLogRepo().put(CallLogEntity()).subscribe({ }, { })
                }
            }
        }
    }

    /**
     * Uses the credentials and server as resolved at call time; all three are "" when unset.
     */
    fun fetchAvailableServices(): ArrayList<Service> = BroadWorksConnectionManager.loadAvailableServices(bwUserName, bwPassword, bwServer)

    /**
     * Returns early when the feature is off, there is no network, no services are known, or a load
     * is already running.
     */
    fun fetchBWServiceManagement() {
        if (!isBroadworksFullEnabled) return
        if (!networkStateReceiver.getActiveNetworkEvent().hasNetwork) return
        if (availableServicesManagement.isEmpty()) return
        if (isProgressBWServiceManagement) return

        // Each load runs only if its exact service name, compared case-insensitively, is in the
        // available list, and its result is written straight to the public field.
        Single.fromCallable {
            isProgressBWServiceManagement = true
            if (isServiceSupported("BroadWorks Anywhere"))
                broadWorksAnywhere = BroadWorksConnectionManager.loadBroadWorksAnywhere(bwUserName, bwPassword, bwServer)
            if (isServiceSupported("Call Forwarding Always"))
                callForwardingAlways = BroadWorksConnectionManager.loadCallForwardingAlways(bwUserName, bwPassword, bwServer)
            if (isServiceSupported("Call Forwarding Busy"))
                callForwardingBusy = BroadWorksConnectionManager.loadCallForwardingBusy(bwUserName, bwPassword, bwServer)
            if (isServiceSupported("Call Forwarding No Answer"))
                callForwardingNoAnswer = BroadWorksConnectionManager.loadCallForwardingNoAnswer(bwUserName, bwPassword, bwServer)
            if (isServiceSupported("Do Not Disturb"))
                dnd = BroadWorksConnectionManager.loadDoNotDisturb(bwUserName, bwPassword, bwServer)
            if (isServiceSupported("Remote Office"))
                remoteOffice = BroadWorksConnectionManager.loadRemoteOffice(bwUserName, bwPassword, bwServer)
            if (isServiceSupported("Simultaneous Ring Personal"))
                simultaneousRingPersonal = BroadWorksConnectionManager.loadSimultaneousRingPersonal(bwUserName, bwPassword, bwServer)
        }.subscribeOn(Schedulers.io()).doOnSuccess {
            isProgressBWServiceManagement = false
        }.subscribe()
    }

    /**
     * The local value changes at once, and the server write runs afterwards; its result is not
     * checked.
     */
    fun pushBroadWorksAnywhere(newItem: BroadWorksAnywhere) {
        this.broadWorksAnywhere = newItem
        scope.launch {
            BroadWorksConnectionManager.setBroadWorksAnywhere(newItem, bwUserName, bwServer)
        }
    }

    /**
     * Unlike the other writes, this one checks the server result and shows the response body as a
     * long toast on failure.
     */
    fun deleteBWBroadWorksAnywhereLocation(location: Location, newBroadworksAnywhere: BroadWorksAnywhere) {
        this.broadWorksAnywhere = newBroadworksAnywhere
        scope.launch {
            val data = BroadWorksConnectionManager.deleteBroadWorksAnywhereLocation(bwUserName, bwServer, location.phoneNumber)
            if (!data.resultOK) {
                toaster.toastLongWhenInBackgroundOrForeground(data.body)
            }
        }
    }

    /**
     * The local model is replaced first; the server update carries the location and its new
     * number.
     */
    fun setBroadWorksAnywhereLocation(broadWorksAnywhereLocation: BroadWorksAnywhereLocation, newNumber: String, newBroadworksAnywhere: BroadWorksAnywhere) {
        this.broadWorksAnywhere = newBroadworksAnywhere
        scope.launch {
            BroadWorksConnectionManager.setBroadWorksAnywhereLocation(broadWorksAnywhereLocation, bwUserName, bwServer, newNumber)
        }
    }

    /**
     * The location may be null and is passed on as is.
     */
    fun createBWBroadWorksAnywhereLocation(broadWorksAnywhereLocation: BroadWorksAnywhereLocation?, newBroadworksAnywhere: BroadWorksAnywhere) {
        this.broadWorksAnywhere = newBroadworksAnywhere
        scope.launch {
            BroadWorksConnectionManager.createBroadWorksAnywhereLocation(broadWorksAnywhereLocation, bwUserName, bwServer)
        }
    }

    fun pushCallForwardingAlways(newItem: CallForwardingAlways) {
        this.callForwardingAlways = newItem
        scope.launch {
            BroadWorksConnectionManager.setCallForwardingAlways(newItem, bwUserName, bwServer)
        }
    }

    fun pushCallForwardingBusy(newItem: CallForwardingBusy) {
        this.callForwardingBusy = newItem
        scope.launch {
            BroadWorksConnectionManager.setCallForwardingBusy(newItem, bwUserName, bwServer)
        }
    }

    fun pushCallForwardingNoAnswer(newItem: CallForwardingNoAnswer) {
        this.callForwardingNoAnswer = newItem
        scope.launch {
            BroadWorksConnectionManager.setCallForwardingNoAnswer(newItem, bwUserName, bwServer)
        }
    }

    fun pushDnd(newItem: DoNotDisturb) {
        this.dnd = newItem
        scope.launch {
            BroadWorksConnectionManager.setDoNotDisturb(newItem, bwUserName, bwServer)
        }
    }

    fun pushRemoteOffice(newItem: RemoteOffice) {
        this.remoteOffice = newItem
        scope.launch {
            BroadWorksConnectionManager.setRemoteOffice(newItem, bwUserName, bwServer)
        }
    }

    fun pushSimultaneousRingPersonal(newItem: SimultaneousRingPersonal) {
        this.simultaneousRingPersonal = newItem
        scope.launch {
            BroadWorksConnectionManager.setSimultaneousRingPersonal(newItem, bwUserName, bwServer)
        }
    }

    /**
     * Sends the number to the server with the account's user name and the XSI server; the result
     * is not checked.
     */
    fun callEnterpriseNumber(phoneNumber: String) {
        scope.launch {
            BroadWorksConnectionManager.callEnterpriseNumber(phoneNumber, bwUserName, bwServer)
        }
    }

    /**
     * Returns the first contact whose identifier matches case-insensitively, or null when nothing
     * matches or the list is empty.
     */
    fun getBWContactByUniqueIdentifier(id: String?): BroadworksContact? {
        i(TAG, "getBWContactByID $id")
        for (contact in directoryDataList) if (contact.uniqueIdentifier().equals(id, true)) return contact
        return null
    }

    /**
     * Looks up the stored account id. If no account matches, it falls back to the primary account
     * and saves that account's identifier, which may be null. Each read resolves again, so the
     * getters below can call it several times.
     */
    val bWAccount: Account?
        get() {
            var account = accounts.getAccount(settings.getStr(ESetting.BroadWorksAccountId))
            if (account == null) {
                account = accounts.getPrimaryAccount()
                settings.set(ESetting.BroadWorksAccountId, account?.identifier)
            }
            return account
        }

    /**
     * The JvmName gives Java callers getBWUserName. It returns "" when there is no account or the
     * stored name is empty.
     */
    @get:JvmName("getBWUserName")
    val bwUserName: String
        get() {
            if (bWAccount == null) return ""
            return if (TextUtils.isEmpty(bWAccount!!.getStr(EAccountSetting.BwUserName))) "" else bWAccount!!.getStr(EAccountSetting.BwUserName)!!
        }

    @get:JvmName("getBWPassword")
    val bwPassword: String
        get() {
            if (bWAccount == null) return ""
            return if (TextUtils.isEmpty(bWAccount!!.getStr(EAccountSetting.BwPassword))) "" else bWAccount!!.getStr(EAccountSetting.BwPassword)!!
        }

    /**
     * The server comes from global settings, not from the account, and is "" when unset.
     */
    @get:JvmName("getBWServer")
    val bwServer: String
        get() = if (TextUtils.isEmpty(settings.getStr(ESetting.BroadWorksXsiServer))) "" else settings.getStr(ESetting.BroadWorksXsiServer)!!

    fun isServiceSupported(serviceName: String): Boolean {
        for (service in availableServicesManagement)
            if (service.name.equals(serviceName, true)) return true
        return false
    }

    /**
     * The service list is cleared in place, so any holder of the same instance sees it empty.
     */
    fun resetBWServiceManagement() {
        availableServicesManagement.clear()
        callForwardingAlways = null
        callForwardingBusy = null
        callForwardingNoAnswer = null
        dnd = null
        remoteOffice = null
        simultaneousRingPersonal = null
        broadWorksAnywhere = null
    }

    /**
     * When the settings owner changes, the directory is emptied and signalled, and all cached
     * services are cleared.
     */
    override fun onOwnerChanged() {
        clearAllCollections()
        resetBWServiceManagement()
    }

}
