/*
 * Keeps one account's registration channels in a map keyed by channel kind and id, making each
 * lazily on first use, and folds their states into one account state. Channels report back through
 * onChannelStateChanged, which forwards the channel's state to the manager observer, recomputes
 * the account state and reports it only when it changed. onDestroyed drops a channel from the map.
 * Subclasses drive the channels from the lifecycle hooks, which here only record the background
 * flag and return a request context naming the origin. Global setting changes rebuild only the
 * channels that use one of the changed settings.
 */
package com.lanvino.common.controller.accounts.core.registration

import android.content.Context
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.remote_sync.RemoteSyncRegistrationChannelImpl
import com.lanvino.common.controller.accounts.core.registration.channels.sip.SipRegistrationChannelImpl
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.XmppRegistrationChannelImpl
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push.XmppPushRegistrationChannelImpl
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Registers one account through its channels, made on first use. The account's
 * state follows its channels: Registered if one is, else Registering, else RegistrationFailed, else
 * Unregistered. Called from the app, the channels' threads, the engine's thread and timers.
 */
abstract class AbstractRegistrationManager(
    context: Context,
    protected val mSipPhoneAndroid: SipPhoneAndroid,
    private val mObserver: IRegistrationManagerObserver,
    accountData: AccountData,
    isAppInBackground: Boolean
) : IRegistrationChannelObserver {

    companion object {
        private const val TAG = "AbstractRegistrationManager"
    }

    /**
     * Map key for a channel; the id separates several channels of one kind, and the empty id is
     * the default used by the public lookups.
     */
    data class RegistrationChannelId(val channel: ERegistrationChannel, val id: String)

    /**
     * Held weakly; createChannel dereferences both with !!, so creating a channel after the
     * context or the account data is collected throws.
     */
    protected val mContextRef = WeakReference(context)
    protected val mAccountDataRef = WeakReference(accountData)
    @Volatile
    protected var mIsAppInBackground = isAppInBackground
    /**
     * Concurrent, so lookups need no lock; only channel creation takes the map's monitor.
     */
    protected val mChannels: MutableMap<RegistrationChannelId, AbstractRegistrationChannel> = ConcurrentHashMap()

    @Volatile
    var state = ERegistrationState.Unregistered
        private set

    /** Makes the channel [channel] with this manager as its observer. */
    private fun createChannel(channel: ERegistrationChannel, id: String): AbstractRegistrationChannel {
        val context = mContextRef.get()!!
        val accountData = mAccountDataRef.get()!!
        // Every channel gets this manager as its observer; the XMPP, push and remote-sync channels
        // also take the global settings, and remote sync also takes the network receiver and IM
        // data from the graph.
        return when (channel) {
            ERegistrationChannel.Sip -> SipRegistrationChannelImpl(context, mSipPhoneAndroid, accountData, this, id)
            ERegistrationChannel.Xmpp ->
                XmppRegistrationChannelImpl(context, mSipPhoneAndroid, accountData, this, id, Settings.get(context))
            ERegistrationChannel.XmppPush ->
                XmppPushRegistrationChannelImpl(context, mSipPhoneAndroid, accountData, this, id, Settings.get(context))
            ERegistrationChannel.RemoteSync -> RemoteSyncRegistrationChannelImpl(context, mSipPhoneAndroid, accountData, this, id,
                Settings.get(context), BriaGraph.networkStateReceiver, BriaGraph.imData)
        }
    }

    abstract fun isReadyToShutdown(): Boolean

    abstract fun onUpdate(changedSettings: Set<EAccountSetting>): RegistrationRequestContext

    abstract fun haveCall(): Boolean

    protected fun getChannel(channel: ERegistrationChannel, id: String = ""): AbstractRegistrationChannel {
        val channelId = RegistrationChannelId(channel, id)
        // Double-checked: the lock-free read serves existing channels, and the second read under
        // the lock stops two threads from each creating a channel for the same id.
        return mChannels[channelId] ?: synchronized(mChannels) {
            mChannels[channelId] ?: createChannel(channel, id).also { mChannels[channelId] = it }
        }
    }

    /**
     * Unlike getChannel and the state and data getters below, this never creates the channel.
     */
    protected fun channelExists(channel: ERegistrationChannel, id: String = ""): Boolean =
        mChannels.containsKey(RegistrationChannelId(channel, id))

    protected fun getChannelState(channel: ERegistrationChannel, id: String = ""): IRegistrationChannelState =
        getChannel(channel, id).state

    protected fun getChannelData(channel: ERegistrationChannel, id: String): Map<ERegistrationChannelData, Any?> =
        getChannel(channel, id).data

    /** Whether the account's XMPP push channel is registered, so pushes stand for the account. */
    fun isPushRegistered(): Boolean =
        mChannels[RegistrationChannelId(ERegistrationChannel.XmppPush, "")]?.state?.state == ERegistrationState.Registered

    /** The engine's account behind the channel [channel], while that channel has one. */
    fun getSdkAccount(channel: ERegistrationChannel): Any? =
        mChannels[RegistrationChannelId(channel, "")]?.data?.get(ERegistrationChannelData.SdkAccount)

    /**
     * The base hooks do no registration work themselves; they return a context naming their origin
     * for an override to pass to its channels.
     */
    open fun onCreate() = RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnCreate)

    open fun onEnable() = RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnEnable)

    open fun onDisable() = RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnDisable)

    open fun onDelete() = RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnDelete)

    open fun onShutdown() = RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnShutdown)

    open fun onBackground(): RegistrationRequestContext {
        mIsAppInBackground = true
        return RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnBackground)
    }

    open fun onForeground(): RegistrationRequestContext {
        mIsAppInBackground = false
        return RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnForeground)
    }

    /** Brings the connection up as [onForeground] does, leaving the app's background state as it is. */
    fun forceForeground(): RegistrationRequestContext {
        // onForeground is open, so a subclass's foreground work runs; the saved flag is then put
        // back, so in background it ends true again, not false.
        val inBackground = mIsAppInBackground
        return onForeground().also { mIsAppInBackground = inBackground }
    }

    /** Rebuilds the channels that use one of [changedSettings]. */
    open fun onSettingsChanged(changedSettings: Set<ESetting>): RegistrationRequestContext {
        // A channel is rebuilt when any global setting it lists is among the changed ones; for
        // example, a change to ImPresence rebuilds only channels listing ImPresence.
        val requestContext = RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnSettingsChanged)
        rebuildChannels(requestContext) { it.globalSettings.any { setting -> setting in changedSettings } }
        return requestContext
    }

    /**
     * Deletes and creates again each set-up channel [uses] accepts; one that was registered, or
     * trying to be, is unregistered first and registered again after.
     */
    protected fun rebuildChannels(requestContext: RegistrationRequestContext, uses: (AbstractRegistrationChannel) -> Boolean) {
        for (channel in mChannels.values) {
            // A channel with no state yet counts as not set up and is left alone.
            val channelState = channel.state.state ?: continue
            if (!uses(channel)) continue
            // Registering and RegistrationFailed count as up too, so a failed channel is
            // registered again after the rebuild.
            val wasUp = channelState != ERegistrationState.Unregistered
            if (wasUp) channel.unregister(requestContext)
            channel.delete(requestContext)
            channel.create(requestContext)
            if (wasUp) channel.register(requestContext)
        }
    }

    override fun onChannelStateChanged(channel: AbstractRegistrationChannel, requestContext: RegistrationRequestContext) {
        // The channel's own state goes to the observer first, on every call, even when the account
        // state does not change.
        mObserver.onChannelStateChanged(this, RegistrationChannelId(channel.channel, channel.id), channel.state)
        // For example, states [RegistrationFailed, Registering, null] give Registering; a null
        // state matches none of the checks, and no channels at all give Unregistered.
        val states = mChannels.values.map { it.state.state }
        val newState = when {
            ERegistrationState.Registered in states -> ERegistrationState.Registered
            ERegistrationState.Registering in states -> ERegistrationState.Registering
            ERegistrationState.RegistrationFailed in states -> ERegistrationState.RegistrationFailed
            else -> ERegistrationState.Unregistered
        }
        // The compare and the store happen under one lock, so two channel threads reporting
        // together cannot both announce the same change; the observer is called outside the lock.
        val changed = synchronized(this) { (state != newState).also { state = newState } }
        if (changed) {
            AccountsLog.d(TAG, "Account state: $newState")
            mObserver.onStateChanged(this, newState)
        }
    }

    override fun onDestroyed(channel: AbstractRegistrationChannel, requestContext: RegistrationRequestContext?) {
        // The two-argument remove drops the entry only if it still maps to this channel object, so
        // a newer channel stored under the same id survives.
        mChannels.remove(RegistrationChannelId(channel.channel, channel.id), channel)
    }
}
