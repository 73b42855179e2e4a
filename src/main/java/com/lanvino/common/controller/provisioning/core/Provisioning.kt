/*
 * Runs one login at a time. logIn raises mLoggingIn and notifies observers, then
 * fetchConfiguration downloads the text on an IO thread. Back on the main thread,
 * applyConfiguration writes each recognised line into the settings before the owner is stored. On
 * failure, observers get onProvisioningError and then the final state change. loginState is worked
 * out from mLoggingIn and the settings owner rather than stored.
 */
package com.lanvino.common.controller.provisioning.core

import android.util.Base64
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The login to the provisioning server. [logIn] fetches the user's configuration (one
 * `ESettingName=value` per line) with HTTP Basic auth and applies it to the settings; the user then
 * owns the settings ([Settings.setOwner]), which is what [loginState] reads, so a login lasts
 * until the owner is cleared.
 */
class Provisioning(private val settings: Settings) {
    companion object {
        private const val TAG = "Provisioning"
    }

    private val mObservers = SyncObservableDelegate<IProvisioningObserver>()
    /**
     * Volatile so that loginState, read on another thread, sees the flag written by logIn and by
     * the result callbacks.
     */
    @Volatile
    private var mLoggingIn = false
    private var mLoginDisposable: Disposable? = null

    /**
     * Checked in order: a running login reports LoggingIn even while an owner from an earlier
     * login is still stored.
     */
    val loginState: EProvisioningState
        get() = when {
            mLoggingIn -> EProvisioningState.LoggingIn
            settings.getOwner() != null -> EProvisioningState.LoggedIn
            else -> EProvisioningState.LoggedOut
        }

    /** Held weakly: the caller keeps [observer] in a field. */
    fun attachObserver(observer: IProvisioningObserver) {
        mObservers.attachWeakObserver(observer)
    }

    fun detachObserver(observer: IProvisioningObserver) {
        mObservers.detachObserver(observer)
    }

    /**
     * Logs [username] in at [serverUrl]. With [rememberCredentials] the three values are stored,
     * so the next start can log in with them again. The result comes on the main thread.
     */
    fun logIn(username: String?, password: String?, serverUrl: String?, rememberCredentials: Boolean) {
        if (mLoggingIn) {
            Log.w(TAG, "logIn: a login is already running")
            return
        }
        Log.i(TAG, "logIn: $username at $serverUrl")
        mLoggingIn = true
        mObservers.notifyObservers { it.onProvisioningStateChanged() }
        // Null arguments become empty strings. An empty serverUrl makes URL throw, and that
        // arrives in the error branch with its message.
        mLoginDisposable = Single.fromCallable { fetchConfiguration(username.orEmpty(), password.orEmpty(), serverUrl.orEmpty()) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ configuration ->
                applyConfiguration(configuration)
                if (rememberCredentials) {
                    settings.set(ESetting.ProvisioningUsername, username)
                    settings.set(ESetting.ProvisioningPassword, password)
                    settings.set(ESetting.ProvisioningServerUrl, serverUrl)
                }
                // Cleared before the final notification, so observers read LoggedIn rather than
                // LoggingIn.
                mLoggingIn = false
                settings.setOwner(username)
                Log.i(TAG, "logIn: logged in")
                mObservers.notifyObservers { it.onProvisioningStateChanged() }
            }, { e ->
                Log.w(TAG, "logIn failed: ${e.message}")
                mLoggingIn = false
                val error = ProvisioningError(e.message ?: e.javaClass.simpleName)
                // The error goes out first, so onProvisioningError already reads LoggedOut, or
                // LoggedIn if an earlier owner remains.
                mObservers.notifyObservers { it.onProvisioningError(error) }
                mObservers.notifyObservers { it.onProvisioningStateChanged() }
            })
    }

    private fun fetchConfiguration(username: String, password: String, serverUrl: String): String {
        val connection = URL(serverUrl).openConnection() as HttpURLConnection
        try {
            // NO_WRAP keeps the Base64 text on one line; a line break would split the header
            // value.
            val credentials = Base64.encodeToString("$username:$password".toByteArray(), Base64.NO_WRAP)
            connection.setRequestProperty("Authorization", "Basic $credentials")
            val code = connection.responseCode
            // Any status but 200, other 2xx codes included, fails. The trimmed error body becomes
            // the message, or "HTTP 401"-style text when the body is blank or absent.
            if (code != HttpURLConnection.HTTP_OK) {
                val reason = connection.errorStream?.bufferedReader()?.use { it.readText() }
                throw IOException(if (reason.isNullOrBlank()) "HTTP $code" else reason.trim())
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun applyConfiguration(configuration: String) {
        for (line in configuration.lines()) {
            val separator = line.indexOf('=')
            // Skips lines without '=' and lines that start with it: "=x" has separator 0 and is
            // dropped, while "Sms=" sets Sms to an empty string.
            if (separator <= 0) continue
            val name = line.substring(0, separator).trim()
            // The trimmed name must match an ESetting exactly, case included. A later line with
            // the same name overwrites an earlier one.
            val key = ESetting.values().firstOrNull { it.name == name }
            if (key == null) {
                Log.w(TAG, "Unknown setting in the configuration: $name")
                continue
            }
            settings.set(key, line.substring(separator + 1).trim())
        }
    }
}
