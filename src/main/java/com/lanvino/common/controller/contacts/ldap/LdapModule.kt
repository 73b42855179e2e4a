/*
 * connect and startQueryToServer schedule load on an io thread, replacing any load still pending.
 * load reuses or opens the connection, runs the search, and stores the sorted result in
 * mDirectory. It then clears the loading flag and signals directoryObservable. A failure sets
 * mConnectionFailed, so getErrorDataString can tell a broken server from an empty result. Shared
 * fields are volatile because callers read them from threads other than the io thread load runs
 * on.
 */
package com.lanvino.common.controller.contacts.ldap

import androidx.annotation.StringRes
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.Log
import com.unboundid.ldap.sdk.Filter
import com.unboundid.ldap.sdk.LDAPConnection
import com.unboundid.ldap.sdk.LDAPException
import com.unboundid.ldap.sdk.LDAPURL
import com.unboundid.ldap.sdk.ResultCode
import com.unboundid.ldap.sdk.SearchResultEntry
import com.unboundid.ldap.sdk.SearchScope
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocketFactory

/**
 * The LDAP directory: connects to the server that [ESetting.LdapServerUrl] names (binding as
 * [ESetting.LdapUsername] when set) and searches below the URL's base DN with the URL's filter.
 *
 * Automatic mode loads the whole directory into a cache that [filteredCachedData] filters
 * locally; on-demand mode ([ESetting.LdapSearchOnDemand]) asks the server for each query
 * ([startQueryToServer]). Either way the result is [directoryList], and [directoryObservable]
 * signals each change of it. Server work runs on an io thread.
 */
class LdapModule(private val settings: Settings) {

    /**
     * Carries no data: subscribers re-read directoryList() on each signal, and late subscribers
     * miss earlier signals.
     */
    private val mDirectorySubject = PublishSubject.create<GenericSignal>()
    /**
     * Starts false; load and startQueryToServer push true, load pushes false when it finishes, and
     * a new subscriber gets the latest value at once.
     */
    private val mSearchProcess = BehaviorProcessor.createDefault(false)

    @Volatile
    private var mDirectory: List<LdapDirectoryDataItem> = emptyList()
    @Volatile
    private var mLastSearchedQuery = ""
    @Volatile
    private var mConnectionFailed = false
    @Volatile
    private var mConnection: LDAPConnection? = null
    /**
     * The scheduled load that is pending; disposing it cancels it if it has not started.
     */
    private var mConnectDisposable: Disposable? = null
    /** Guards [mConnectDisposable]; the loads themselves run one at a time under the module's lock. */
    private val mScheduleLock = Any()

    val directoryObservable: Observable<GenericSignal> = mDirectorySubject.hide()

    fun isAutomaticallyStartSearch(): Boolean = !settings.getBool(ESetting.LdapSearchOnDemand)

    fun isSearchProcess(): FlowableProcessor<Boolean> = mSearchProcess

    fun setDataLoading(value: Boolean) {
        mSearchProcess.onNext(value)
    }

    fun lastSearchedQuery(): String = mLastSearchedQuery

    fun setLastSearchedQuery(query: String) {
        mLastSearchedQuery = query
    }

    /** The filter switches; a search looks only at the fields whose switch is on. */
    fun getLdapFilterList(): List<ESetting>? = FILTER_SETTINGS

    /**
     * Distinguishes the two empty results: a last load that failed versus a search with no hits.
     */
    @StringRes
    fun getErrorDataString(): Int = if (mConnectionFailed) R.string.ldapConnectionFailed else R.string.ldapNoMatches

    /**
     * Holds the list from the last completed load or clearAllCollections; load assigns a new list
     * rather than changing the old one.
     */
    fun directoryList(): List<LdapDirectoryDataItem> = mDirectory

    /**
     * Linear scan by distinguished name; null when the entry is not in the current list.
     */
    fun getContact(id: String): LdapDirectoryDataItem? = mDirectory.firstOrNull { it.uniqueIdentifier() == id }

    /** The cached entries matching [query]: all of them for "", else remembering the query. */
    fun filteredCachedData(query: String): List<LdapDirectoryDataItem> {
        val tokens = QueryFilter.getQueryTokens(query)
        // No tokens means no filtering, and the remembered query stays as it was.
        if (tokens.isEmpty()) return mDirectory
        mLastSearchedQuery = query
        val byName = settings.getBool(ESetting.LdapSearchByName)
        val byNumber = settings.getBool(ESetting.LdapSearchByNumber)
        // Every token must match, each case-insensitively in the name or in any non-empty number,
        // but only in the fields whose switch is on.
        return mDirectory.filter { item ->
            tokens.all { token ->
                (byName && item.displayName.contains(token, true)) ||
                    (byNumber && item.phoneNumbers.any { it.contains(token, true) })
            }
        }
    }

    /**
     * Connects after [delayMs] and loads: the whole directory in automatic mode, the last query's
     * matches in on-demand mode. A connect still pending is replaced.
     */
    @JvmOverloads
    fun connect(reason: String, delayMs: Long = 0L) {
        Log.i(TAG, "connect ($reason)")
        synchronized(mScheduleLock) {
            // Disposing first collapses rapid calls: a call with 5000 ms followed by one with 0
            // ms, before the first fires, gives a single load, right away.
            mConnectDisposable?.dispose()
            mConnectDisposable = Schedulers.io().scheduleDirect({ load() }, delayMs, TimeUnit.MILLISECONDS)
        }
    }

    /** Searches the server for [query]; "" empties the list. */
    fun startQueryToServer(query: String) {
        // Stored before scheduling because load reads mLastSearchedQuery when it runs; it never
        // sees the argument.
        mLastSearchedQuery = query
        // Set at once, so the loading state shows before the scheduled load starts.
        setDataLoading(true)
        connect("query")
    }

    fun disconnect() {
        synchronized(mScheduleLock) {
            mConnectDisposable?.dispose()
            // Dropping the connection makes the next load open and bind a new one.
            mConnection?.close()
            mConnection = null
        }
    }

    fun clearAllCollections() {
        mDirectory = emptyList()
        mDirectorySubject.onNext(GenericSignal)
    }

    /**
     * Synchronized so that when a load is already running as another is scheduled, the two run one
     * after the other and never share a connection being built.
     */
    @Synchronized
    private fun load() {
        setDataLoading(true)
        try {
            // Read once, so one load searches a single query; a query changed meanwhile waits for
            // the next connect.
            val query = mLastSearchedQuery
            val (connection, url) = openConnection()
            // In automatic mode the query is ignored and everything below the base DN that matches
            // the URL filter is loaded.
            mDirectory = when {
                isAutomaticallyStartSearch() -> search(connection, url, url.filter)
                query.isEmpty() -> emptyList()
                else -> search(connection, url, Filter.createANDFilter(url.filter, queryFilter(query)))
            }
            mConnectionFailed = false
        } catch (e: LDAPException) {
            Log.w(TAG, "LDAP failed: ${e.resultCode}", e)
            // The connection is dropped so the next load reconnects, and mDirectory keeps the
            // previous list.
            mConnectionFailed = true
            mConnection?.close()
            mConnection = null
        }
        setDataLoading(false)
        mDirectorySubject.onNext(GenericSignal)
    }

    private fun openConnection(): Pair<LDAPConnection, LDAPURL> {
        // A missing URL setting is thrown as an LDAPException, and so is a malformed URL
        // (LDAPURL's constructor throws one), so load reports both as a connection failure.
        val url = LDAPURL(
            settings.getStr(ESetting.LdapServerUrl) ?: throw LDAPException(ResultCode.CONNECT_ERROR, "No LDAP server set")
        )
        // An open connection is reused without binding again, so a changed username or password
        // applies only after disconnect or a failure.
        mConnection?.takeIf { it.isConnected }?.let { return Pair(it, url) }
        // ldaps uses the platform's default TLS socket factory; any other scheme connects without
        // TLS.
        val socketFactory = if (url.scheme.equals("ldaps", true)) SSLSocketFactory.getDefault() else null
        val connection = LDAPConnection(socketFactory, url.host, url.port)
        // Stored before bind, so a bind failure still lets load's catch close it.
        mConnection = connection
        val user = settings.getStr(ESetting.LdapUsername)
        if (!user.isNullOrEmpty()) {
            connection.bind(user, settings.getStr(ESetting.LdapPassword).orEmpty())
        }
        return Pair(connection, url)
    }

    /** Each word of [query] in one of the switched-on attributes. */
    private fun queryFilter(query: String): Filter {
        // For each query token, the filter is an OR of substring matches on the chosen attributes;
        // the per-token filters are then ANDed, so every token must match somewhere.
        val attributes = (if (settings.getBool(ESetting.LdapSearchByName)) NAME_ATTRIBUTES else emptyList()) +
            (if (settings.getBool(ESetting.LdapSearchByNumber)) NUMBER_ATTRIBUTES else emptyList())
        return Filter.createANDFilter(QueryFilter.getQueryTokens(query).map { token ->
            Filter.createORFilter(attributes.map { Filter.createSubstringFilter(it, null, arrayOf(token), null) })
        })
    }

    /**
     * SUB scope covers the base entry and everything below it; only ATTRIBUTES are requested, and
     * results are sorted by lowercased display name.
     */
    private fun search(connection: LDAPConnection, url: LDAPURL, filter: Filter): List<LdapDirectoryDataItem> =
        connection.search(url.baseDN.toString(), SearchScope.SUB, filter, *ATTRIBUTES)
            .searchEntries.mapNotNull { toItem(it) }
            .sortedBy { it.displayName.lowercase() }

    private fun toItem(entry: SearchResultEntry): LdapDirectoryDataItem? {
        fun value(attribute: String) = entry.getAttributeValue(attribute).orEmpty()
        // cn stands in for a missing displayName; entries with neither are skipped.
        val name = entry.getAttributeValue("displayName") ?: entry.getAttributeValue("cn") ?: return null
        // department falls back to ou; every other missing attribute becomes an empty string.
        return LdapDirectoryDataItem(
            dn = entry.dn,
            displayName = name,
            department = value("department").ifEmpty { value("ou") },
            emailAddress = value("mail"),
            jabber = value("jabberID"),
            mobile = value("mobile"),
            homePhoneNumber = value("homePhone"),
            businessPhoneNumber = value("telephoneNumber"),
            officePhoneNumber = value("otherTelephone"),
            fax = value("facsimileTelephoneNumber"),
            pager = value("pager"),
            softphone = value("ipPhone")
        )
    }

    companion object {
        private const val TAG = "LdapModule"
        private val FILTER_SETTINGS = listOf(ESetting.LdapSearchByName, ESetting.LdapSearchByNumber)
        private val NAME_ATTRIBUTES = listOf("cn", "displayName")
        /**
         * The attributes number search matches on the server, the same set phoneNumbers uses
         * locally; fax and pager are fetched but not searched.
         */
        private val NUMBER_ATTRIBUTES = listOf("telephoneNumber", "mobile", "homePhone", "otherTelephone", "ipPhone")
        /**
         * The only attributes requested from the server, so toItem can read nothing else.
         */
        private val ATTRIBUTES = arrayOf(
            "cn", "displayName", "department", "ou", "mail", "jabberID", "mobile", "homePhone",
            "telephoneNumber", "otherTelephone", "facsimileTelephoneNumber", "pager", "ipPhone"
        )
    }
}
