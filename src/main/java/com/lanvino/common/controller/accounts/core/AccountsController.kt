/*
 * Keeps the app's list of accounts, stores the lasting ones as JSON in SharedPreferences, and
 * gives each SIP or XMPP account a registration manager. Construction loads the stored accounts,
 * starts their registrations, then subscribes to global settings and to background/foreground
 * changes, passing each on to the current managers. Creating, updating and deleting change the
 * list under its lock and save while still holding it. The state observers and the account's
 * manager are then told outside that lock. Registration callbacks come back through one observer,
 * which maps the manager to its account before telling the state observers.
 */
package com.lanvino.common.controller.accounts.core

import android.content.Context
import android.content.SharedPreferences
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.IRegistrationManagerObserver
import com.lanvino.common.controller.accounts.core.registration.SipRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.XmppRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import io.reactivex.disposables.Disposable
import org.json.JSONArray
import org.json.JSONObject
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the app's accounts. Accounts that are not temporary are kept, with their settings, in the
 * "accounts" SharedPreferences file and read back at construction. State observers are told after
 * each change, on the thread that made it.
 *
 * Each account's registration runs through a registration manager made for its type, started with
 * the account. The managers are told of the account's changes, of the global settings their channels
 * use, and of the app passing between background and foreground.
 */
class AccountsController(
    context: Context,
    private val mSipPhoneAndroid: SipPhoneAndroid,
    private val mSettings: Settings,
    backgroundOrForegroundObservable: BackgroundOrForegroundObservable
) : IAccounts {

    /** With the app's own phone, settings and foreground tracker, from [BriaGraph]. */
    constructor(context: Context) : this(context, BriaGraph.sipStackManager.sipPhone, BriaGraph.settings,
        BriaGraph.backgroundOrForegroundObservable)

    companion object {
        private const val TAG = "AccountsController"
        private const val KEY_ACCOUNTS = "accounts"
        private const val KEY_NEXT_ID = "nextId"
        // Upper bound on how long shutdown polls for the managers to become ready before it
        // returns anyway.
        private const val SHUTDOWN_TIMEOUT_MS = 5000L
    }

    private val mPrefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("accounts", Context.MODE_PRIVATE)
    /** Guarded by itself, as is [mNextId]. */
    private val mAccounts = ArrayList<Account>()
    /**
     * Id for the next created account; it only grows and is saved with the accounts, so a kept
     * account's id is not handed out again after a restart.
     */
    private var mNextId = 1
    private val mStateObservers = SyncObservableDelegate<IAccountsStateObserver>()
    private val mContext: Context = context.applicationContext
    /**
     * Written by the foreground subscription and read when a new manager is made, so a manager
     * created later starts with the app's current state.
     */
    @Volatile
    private var mIsAppInBackground =
        backgroundOrForegroundObservable.getCurrentState() == BackgroundOrForegroundState.Background
    private val mBackgroundOrForegroundDisposable: Disposable
    /** Each registration manager's account; kept after the account is deleted, while it unregisters. */
    private val mRegistrationAccounts = ConcurrentHashMap<AbstractRegistrationManager, Account>()

    /**
     * The one observer passed to every manager; it turns manager callbacks into account callbacks
     * and drops those from a manager that has no mapped account.
     */
    private val mRegistrationObserver = object : IRegistrationManagerObserver {
        override fun onChannelStateChanged(
            manager: AbstractRegistrationManager,
            channelId: AbstractRegistrationManager.RegistrationChannelId,
            state: IRegistrationChannelState
        ) {
            val account = accountOf(manager) ?: return
            mStateObservers.notifyObservers { it.onChannelStateChanged(account, channelId, state) }
        }

        override fun onStateChanged(manager: AbstractRegistrationManager, state: ERegistrationState) {
            val account = accountOf(manager) ?: return
            AccountsLog.i(TAG, "$account is $state")
            mStateObservers.notifyObservers { it.onStateChanged(account, state) }
        }
    }

    /** Kept in a field: the settings hold it weakly. */
    private val mSettingsObserver = ISettingsObserver { changedSettings ->
        registrationManagers().forEach { it.onSettingsChanged(changedSettings) }
    }

    /**
     * Order matters: accounts are loaded before registrations start, and the managers exist before
     * the settings and foreground subscriptions can reach them.
     */
    init {
        load()
        getAccounts().forEach { startRegistration(it) }
        mSettings.attachWeakObserver(mSettingsObserver, EnumSet.of(
            ESetting.ImPresence, ESetting.GcmRegistrationId, ESetting.FeatureRemoteSync, ESetting.Allow3gCall))
        mBackgroundOrForegroundDisposable = backgroundOrForegroundObservable.changes.subscribe { state ->
            mIsAppInBackground = state == BackgroundOrForegroundState.Background
            for (manager in registrationManagers()) {
                if (mIsAppInBackground) manager.onBackground() else manager.onForeground()
            }
        }
    }

    /**
     * Every read goes through this snapshot, so callers can iterate without holding the lock while
     * other threads add or delete accounts.
     */
    override fun getAccounts(): List<Account> = synchronized(mAccounts) { ArrayList(mAccounts) }

    override fun getAccounts(filter: AccountsFilter): List<Account> = getAccounts().filter { filter.accept(it) }

    /**
     * A null identifier finds nothing; otherwise the comparison with the TYPE|user|domain form is
     * exact, case included.
     */
    override fun getAccount(identifier: String?): Account? =
        identifier?.let { getAccounts().firstOrNull { account -> account.identifier == it } }

    override fun getAccount(id: Int): Account? = getAccounts().firstOrNull { it.id == id }

    override fun getAccount(filter: AccountsFilter): Account? = getAccounts().firstOrNull { filter.accept(it) }

    override fun getPrimaryAccount(): Account? = getAccount(AccountsFilter.ACTIVE_SIP)

    override fun createAccount(template: AccountTemplate): AccountCreationResult = create(template, false)

    override fun createTemporaryAccount(template: AccountTemplate): AccountCreationResult = create(template, true)

    override fun updateAccount(account: Account, transaction: AccountData.Transaction) {
        // Commit and save happen under the list lock, so the stored JSON matches the committed
        // values; save is skipped when nothing changed or the account is temporary.
        val changed = synchronized(mAccounts) {
            account.data.commit(transaction).also { if (it.isNotEmpty() && !account.isTemporary) save() }
        }
        // For example, setting Enabled to true on an account that is already enabled commits no
        // change, so nothing is saved and neither the observers nor the manager hear of it.
        if (changed.isEmpty()) return
        AccountsLog.d(TAG, "Updated $account: $changed")
        mStateObservers.notifyObservers { it.onAccountUpdated(account, changed) }
        // An account with no manager (a type startRegistration skips, or a deleted one) gets only
        // the observer callback; otherwise an Enabled flip goes to onEnable or onDisable before
        // onUpdate sees the full set.
        val manager = account.registrationManager ?: return
        if (EAccountSetting.Enabled in changed) {
            if (account.isEnabled) manager.onEnable() else manager.onDisable()
        }
        manager.onUpdate(changed)
    }

    override fun enableAccount(account: Account?) {
        if (account == null) {
            Log.w(TAG, "enableAccount: no account")
            return
        }
        updateAccount(account, account.data.getTransaction().set(EAccountSetting.Enabled, true))
    }

    override fun deleteAccount(account: Account) {
        val removed = synchronized(mAccounts) {
            // Removal is by identity, so only this very Account object is taken out; another
            // object with the same data is not removed and leads to the warning.
            mAccounts.removeAll { it === account }.also { if (it && !account.isTemporary) save() }
        }
        if (!removed) {
            Log.w(TAG, "deleteAccount: $account is not held")
            return
        }
        AccountsLog.i(TAG, "Deleted $account")
        // The manager is told to delete before the account drops it; from then on it is left out
        // of registrationManagers, so later settings and foreground changes no longer reach it.
        account.registrationManager?.onDelete()
        account.setRegistrationManager(null)
        mStateObservers.notifyObservers { it.onAccountRemoved(account) }
    }

    override fun shutdown() {
        // Takes a snapshot of the managers, asks each to shut down, then polls every 100 ms until
        // all report ready or 5 s pass; it returns either way without saying which.
        val managers = registrationManagers()
        AccountsLog.i(TAG, "Shutting down ${managers.size} registrations")
        managers.forEach { it.onShutdown() }
        val until = System.currentTimeMillis() + SHUTDOWN_TIMEOUT_MS
        while (managers.any { !it.isReadyToShutdown() } && System.currentTimeMillis() < until) {
            Thread.sleep(100)
        }
    }

    override fun attachStateObserver(observer: IAccountsStateObserver) {
        mStateObservers.attachWeakObserver(observer)
    }

    override fun detachStateObserver(observer: IAccountsStateObserver) {
        mStateObservers.detachObserver(observer)
    }

    /** Fails when an account with the same identifier exists. */
    private fun create(template: AccountTemplate, temporary: Boolean): AccountCreationResult {
        // The duplicate check, the id and the insert share one lock, so two concurrent creations
        // cannot both pass the check or take the same id.
        val account = synchronized(mAccounts) {
            val data = AccountData(mNextId, template.type, template.values)
            if (mAccounts.any { it.identifier == data.identifier }) {
                Log.w(TAG, "Not creating ${data.identifier}: it exists")
                return AccountCreationResult(null, "Account ${data.identifier} already exists")
            }
            // mNextId only moves on success. With nextId 3 and an existing SIP|alice|example.com,
            // creating it again returns the error and leaves nextId at 3; otherwise the account
            // gets id 3 and nextId becomes 4.
            mNextId++
            Account(data, temporary).also {
                mAccounts.add(it)
                if (!temporary) save()
            }
        }
        AccountsLog.i(TAG, "Created $account from $template")
        startRegistration(account)
        mStateObservers.notifyObservers { it.onAccountAdded(account) }
        return AccountCreationResult(account, null)
    }

    /** Makes the account's registration manager and creates its channels. */
    private fun startRegistration(account: Account) {
        // Only SIP and XMPP get a manager; any other type returns here, and its Account then
        // reports Unregistered because it has none.
        val manager = when (account.type) {
            EAccountType.Sip -> SipRegistrationManager(
                mContext, mSipPhoneAndroid, mRegistrationObserver, account.data, mIsAppInBackground)
            EAccountType.Xmpp -> XmppRegistrationManager(
                mContext, mSipPhoneAndroid, mRegistrationObserver, account.data, mIsAppInBackground, mSettings)
            else -> return
        }
        account.setRegistrationManager(manager)
        // Mapped before onCreate, so state callbacks the manager raises while creating its
        // channels already resolve to this account.
        mRegistrationAccounts[manager] = account
        manager.onCreate()
    }

    /**
     * Built from the current list, so managers of deleted accounts are not included.
     */
    private fun registrationManagers(): List<AbstractRegistrationManager> = getAccounts().mapNotNull { it.registrationManager }

    private fun accountOf(manager: AbstractRegistrationManager): Account? = mRegistrationAccounts[manager]

    /** Writes the accounts that are not temporary, and the next id. Called holding [mAccounts]. */
    private fun save() {
        // Only values the account has set are written, not defaults; an entry looks like
        // {"id":3,"type":"Sip","values":{"UserName":"alice"}}.
        val stored = JSONArray()
        for (account in mAccounts) {
            if (account.isTemporary) continue
            val data = account.data
            stored.put(
                JSONObject()
                    .put("id", data.id)
                    .put("type", data.type.name)
                    .put("values", JSONObject(data.values.mapKeys { it.key.name }))
            )
        }
        // apply() writes asynchronously; the next id is stored in the same edit as the accounts.
        mPrefs.edit().putString(KEY_ACCOUNTS, stored.toString()).putInt(KEY_NEXT_ID, mNextId).apply()
    }

    private fun load() {
        // A missing key reads as an empty list, and nextId then defaults to 1.
        val stored = JSONArray(mPrefs.getString(KEY_ACCOUNTS, null) ?: "[]")
        synchronized(mAccounts) {
            mNextId = mPrefs.getInt(KEY_NEXT_ID, 1)
            for (i in 0 until stored.length()) {
                val entry = stored.getJSONObject(i)
                val json = entry.getJSONObject("values")
                // Keys and the type are turned back into enum constants by name; a name with no
                // constant makes valueOf throw, and construction fails with it.
                val values = json.keys().asSequence().associate { EAccountSetting.valueOf(it) to json.getString(it) }
                val data = AccountData(entry.getInt("id"), EAccountType.valueOf(entry.getString("type")), values)
                mAccounts.add(Account(data, false))
            }
        }
        Log.d(TAG, "Loaded ${stored.length()} accounts")
    }
}
