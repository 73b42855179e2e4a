/*
 * Coordinates an XMPP account's two registration channels, a direct Xmpp channel and an XmppPush
 * channel, by queueing register, unregister, delete and destroy actions on them for lifecycle
 * events: create, enable, disable, delete, shutdown, background, foreground and settings changes.
 * Channel state changes come back through onChannelStateChanged, which hands the account between
 * the channels. Xmpp reaching Created creates the push channel from the Xmpp SDK objects, push
 * reaching Registered unregisters Xmpp, and Xmpp reaching Registered unregisters push. In the
 * background, a delayed daemon timer registers push later, and pushTimer is shared with that timer
 * thread under pushTimerSync. shutdownInProgress makes onShutdown act once and makes the timer
 * task do nothing afterwards.
 */
package com.lanvino.common.controller.accounts.core.registration

import android.content.Context
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push.EXmppPushRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push.XmppPushRegistrationChannelImpl
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.Log
import com.lanvino.common.util.internal.SetUtils
import com.lanvino.common.xmpp.XmppAccountSdkObjects
import com.counterpath.sdk.android.SipPhoneAndroid
import java.util.Timer
import java.util.TimerTask

/**
 * The constructor arguments except settings go to the base manager; settings is the global
 * settings reader that holds the push feature flags and ImPresence.
 */
class XmppRegistrationManager(context: Context, sipPhoneAndroid: SipPhoneAndroid, observer: IRegistrationManagerObserver, accountData: AccountData, isAppInBackground: Boolean, private val settings: ISettingsReader<ESetting>)
        : AbstractRegistrationManager(context, sipPhoneAndroid, observer, accountData, isAppInBackground) {

    companion object {
        private const val TAG = "XmppRegistrationManager"
        /**
         * Milliseconds between starting the push timer and its task running; it is converted to
         * Long when scheduled.
         */
        private const val BACKGROUND_DELAY_MS = 5000
    }

    /**
     * Reads the reference on every access; the !! throws NullPointerException if get() returns
     * null.
     */
    private val accountData: AccountData
        get() = mAccountDataRef.get()!!

    /**
     * The single pending background timer, or null when none is pending; it is read and written
     * only while holding pushTimerSync because the timer thread also clears it.
     */
    private var pushTimer: Timer? = null
    private val pushTimerSync = Object()

    /**
     * Set in onShutdown and never cleared in this class, so once true both a repeated onShutdown
     * and any later timer task return early.
     */
    private var shutdownInProgress = false

    /**
     * Only the Xmpp channel is created here; the push channel follows when Xmpp reports Created in
     * onChannelStateChanged.
     */
    override fun onCreate(): RegistrationRequestContext {
        val requestContext = super.onCreate()
        getChannel(ERegistrationChannel.Xmpp).create(requestContext)
        if (accountData.getBool(EAccountSetting.Enabled)) {
            getChannel(ERegistrationChannel.Xmpp).register(requestContext)
        }
        return requestContext
    }

    override fun onEnable(): RegistrationRequestContext {
        val requestContext = super.onEnable()
        if (accountData.getBool(EAccountSetting.Enabled)) {
            getChannel(ERegistrationChannel.Xmpp).register(requestContext)
        }
        return requestContext
    }

    /**
     * When push is in use, the push channel is unregistered before the Xmpp channel, on the same
     * request context.
     */
    override fun onDisable(): RegistrationRequestContext {
        val requestContext = super.onDisable()
        if (isPushEnabled) {
            getChannel(ERegistrationChannel.XmppPush).unregister(requestContext)
        }
        getChannel(ERegistrationChannel.Xmpp).unregister(requestContext)
        return requestContext
    }

    /**
     * The push channel is fully torn down first, then deleteXmppChannel does the same to Xmpp if
     * it exists.
     */
    override fun onDelete(): RegistrationRequestContext {
        val requestContext = super.onDelete()
        if (isPushEnabled) {
            getChannel(ERegistrationChannel.XmppPush).unregister(requestContext)
            getChannel(ERegistrationChannel.XmppPush).delete(requestContext)
            getChannel(ERegistrationChannel.XmppPush).destroy(requestContext)
        }
        deleteXmppChannel(requestContext)
        return requestContext
    }

    override fun onShutdown(): RegistrationRequestContext {
        AccountsLog.d(TAG, "onShutdown")
        val requestContext = super.onShutdown()
        if (shutdownInProgress) {
            // shutdown was already handled once, don't queue the actions again
            return requestContext
        }
        // With push on and the account enabled, push is registered so it can take over, and Xmpp
        // is unregistered once push reports Registered. A disabled account has its push channel
        // torn down. Without push, the Xmpp channel is torn down.
        shutdownInProgress = true
        if (isPushEnabled) {
            if (accountData.getBool(EAccountSetting.Enabled)) {
                AccountsLog.d(TAG, "Registering for xmpp push")
                getChannel(ERegistrationChannel.XmppPush).register(requestContext)
                // A failed push channel cannot take over, so Xmpp is unregistered as without push.
                if (getChannelState(ERegistrationChannel.XmppPush).state == ERegistrationState.RegistrationFailed) {
                    getChannel(ERegistrationChannel.Xmpp).unregister(requestContext)
                }
            } else {
                AccountsLog.d(TAG, "Account is disabled, not registering for xmpp push")
                if (channelExists(ERegistrationChannel.XmppPush)) {
                    getChannel(ERegistrationChannel.XmppPush).unregister(requestContext)
                    getChannel(ERegistrationChannel.XmppPush).delete(requestContext)
                    getChannel(ERegistrationChannel.XmppPush).destroy(requestContext)
                }
            }
        } else {
            deleteXmppChannel(requestContext)
        }
        return requestContext
    }

    /**
     * With push on and an enabled account that has a push channel, the result is true only once
     * push is Registered or RegistrationFailed and Xmpp is Unregistered. Without push, the result
     * is true when Xmpp is missing or Unregistered. Every other case falls through to true. The
     * casts throw ClassCastException if a channel reports another state type.
     */
    override fun isReadyToShutdown(): Boolean {
        if (isPushEnabled) {
            if (channelExists(ERegistrationChannel.XmppPush) && accountData.getBool(EAccountSetting.Enabled)) {
                val pushChannelState = getChannelState(ERegistrationChannel.XmppPush) as EXmppPushRegistrationState
                val xmppChannelState = getChannelState(ERegistrationChannel.Xmpp) as EXmppRegistrationState
                if (pushChannelState.state == ERegistrationState.Registered
                        || pushChannelState.state == ERegistrationState.RegistrationFailed) {
                    if (xmppChannelState.state == ERegistrationState.Unregistered) {
                        return true
                    } else {
                        return false
                    }
                } else {
                    return false
                }
            }
        } else {
            if (channelExists(ERegistrationChannel.Xmpp)) {
                val xmppChannelState = getChannelState(ERegistrationChannel.Xmpp) as EXmppRegistrationState
                if (xmppChannelState.state == ERegistrationState.Unregistered) {
                    return true
                } else {
                    return false
                }
            }
        }
        return true
    }

    /**
     * The timer starts whatever the settings are; the task checks push and the Enabled setting
     * only when it runs.
     */
    override fun onBackground(): RegistrationRequestContext {
        val requestContext = super.onBackground()
        startPushTimer()
        return requestContext
    }

    /**
     * Xmpp is re-registered only when push is in use, because push may have replaced it in the
     * background. A pending timer is not cancelled here; its task returns because
     * mIsAppInBackground is false.
     */
    override fun onForeground(): RegistrationRequestContext {
        val requestContext = super.onForeground()
        if (isPushEnabled && accountData.getBool(EAccountSetting.Enabled)) {
            getChannel(ERegistrationChannel.Xmpp).register(requestContext)
        }
        return requestContext
    }

    override fun onChannelStateChanged(channel: AbstractRegistrationChannel, requestContext: RegistrationRequestContext) {
        AccountsLog.d(TAG, "123asd onChannelStateChanged - channel: ${channel.channel.name} state: ${channel.state.name} request origin: ${requestContext.origin.name}")
        super.onChannelStateChanged(channel, requestContext)

        if (channel.channel == ERegistrationChannel.Xmpp) {

            // The cast assumes the Xmpp channel always reports an EXmppRegistrationState.
            when (channel.state as EXmppRegistrationState) {
                EXmppRegistrationState.Created -> {
                    createPushChannel(requestContext)
                }
                EXmppRegistrationState.Deleting -> {
                    destroyPushChannel(requestContext)
                }
                EXmppRegistrationState.Registered -> {
                    // Once direct Xmpp is up, the push channel is told the SDK account is enabled
                    // and is unregistered. The timer is then restarted so that, if the app is
                    // still in the background, push re-registers after the delay.
                    if (channelExists(ERegistrationChannel.XmppPush)) {
                        getChannel(ERegistrationChannel.XmppPush).handleExternalEvent(requestContext, XmppPushRegistrationChannelImpl.EVENT_SDK_ACC_ENABLED, null)
                        getChannel(ERegistrationChannel.XmppPush).unregister(requestContext)

                        startPushTimer()
                    }
                }
                EXmppRegistrationState.Unregistering -> {
                    if (channelExists(ERegistrationChannel.XmppPush)) {
                        // a pending delete of the xmpp channel also deletes and destroys the push channel
                        if (channel.peekNextAction() == ERegistrationAction.Delete) {
                            getChannel(ERegistrationChannel.XmppPush).delete(requestContext)
                            getChannel(ERegistrationChannel.XmppPush).destroy(requestContext)
                        }
                        // Sent after any delete and destroy were queued, so the push channel
                        // learns the SDK account is going down.
                        getChannel(ERegistrationChannel.XmppPush).handleExternalEvent(requestContext, XmppPushRegistrationChannelImpl.EVENT_SDK_ACC_DISABLED, null)
                    }
                }
                else -> {
                    // ignore
                }
            }
        } else if (channel.channel == ERegistrationChannel.XmppPush) {

            when (channel.state as EXmppPushRegistrationState) {
                // The push channel is created; in the background a delayed push registration is
                // scheduled, and in the foreground push is unregistered so direct Xmpp carries the
                // account.
                EXmppPushRegistrationState.Configured -> {
                    channel.create(requestContext)
                    if (mIsAppInBackground) {
                        startPushTimer()
                    } else {
                        getChannel(ERegistrationChannel.XmppPush).unregister(requestContext)
                    }
                }
                EXmppPushRegistrationState.Registered -> {
                    // Handover from Xmpp to push happens here, for both shutdown and the
                    // background timer.
                    getChannel(ERegistrationChannel.Xmpp).unregister(requestContext)
                }
                else -> {
                    // ignore
                }
            }
        }
    }

    /**
     * Does nothing when the Xmpp channel does not exist.
     */
    private fun deleteXmppChannel(requestContext: RegistrationRequestContext) {
        if (channelExists(ERegistrationChannel.Xmpp)) {
            getChannel(ERegistrationChannel.Xmpp).unregister(requestContext)
            getChannel(ERegistrationChannel.Xmpp).delete(requestContext)
            getChannel(ERegistrationChannel.Xmpp).destroy(requestContext)
        }
    }

    /**
     * The base is not called. Each channel with a non-null state whose account settings intersect
     * the changed set is rebuilt. An active channel (Registered, Registering or
     * RegistrationFailed) is unregistered, deleted, created and registered again; any other
     * channel is only deleted and created, so it stays unregistered. For example, changed {A, B}
     * and channel settings {B, C} give the intersection {B}, so the channel is rebuilt, while a
     * channel with only {C} is left alone.
     */
    override fun onUpdate(changedSettings: Set<EAccountSetting>): RegistrationRequestContext {
        val requestContext = RegistrationRequestContext(RegistrationRequestContext.EOrigin.OnUpdate)
        for (channelInterface in mChannels.values) {
            val state = channelInterface.state.state
            if (state != null) {
                val settings: Set<*> = SetUtils.intersection(changedSettings, channelInterface.getAccountSettings())
                if (!settings.isEmpty()) {
                    if (ERegistrationState.Registered == state || ERegistrationState.Registering == state || ERegistrationState.RegistrationFailed == state) {
                        channelInterface.unregister(requestContext)
                        channelInterface.delete(requestContext)
                        channelInterface.create(requestContext)
                        channelInterface.register(requestContext)
                    } else {
                        channelInterface.delete(requestContext)
                        channelInterface.create(requestContext)
                    }
                }
            }
        }
        return requestContext
    }

    /**
     * Only ImPresence turning true adds work beyond the base. The register goes to Xmpp in the
     * foreground or without push, and to XmppPush in the background with push. Using also queues
     * it on the base's request context after the base call has run.
     */
    override fun onSettingsChanged(changedSettings: Set<ESetting>): RegistrationRequestContext {
        Log.d(TAG, "Settings have changed.")
        if (changedSettings.contains(ESetting.ImPresence)) {
            Log.d(TAG, "ImPresence has changed.")
            if (settings.getBool(ESetting.ImPresence)) {
                Log.d(TAG, "ImPresence is true now.")
                return super.onSettingsChanged(changedSettings).also {
                    if (accountData.getBool(EAccountSetting.Enabled)) {
                        Log.d(TAG, "Account is enabled, put register action on queue.")
                        if (isPushEnabled) {
                            if (!mIsAppInBackground) {
                                getChannel(ERegistrationChannel.Xmpp).register(it)
                            } else {
                                getChannel(ERegistrationChannel.XmppPush).register(it)
                            }
                        } else {
                            getChannel(ERegistrationChannel.Xmpp).register(it)
                        }
                    }
                }
            } else {
                return super.onSettingsChanged(changedSettings)
            }
        } else {
            return super.onSettingsChanged(changedSettings)
        }
    }

    override fun haveCall(): Boolean {
        return false
    }

    /**
     * All three flags must be true, and they are read again on every access, so the result can
     * change between calls in one method.
     */
    private val isPushEnabled: Boolean
        get() = settings.getBool(ESetting.FeatureXmppPush) &&
                settings.getBool(ESetting.EnableXmppPush) &&
                accountData.getBool(EAccountSetting.UsePushNotifications)

    private fun createPushChannel(requestContext: RegistrationRequestContext) {
        if (isPushEnabled) {
            // The as? cast yields null for a missing or differently typed value, in which case
            // only an error is logged and no push channel is created.
            val sdkObjects = getChannelData(ERegistrationChannel.Xmpp, "").get(ERegistrationChannelData.XmppSdkObjects) as? XmppAccountSdkObjects
            if (sdkObjects != null) {
                getChannel(ERegistrationChannel.XmppPush).handleExternalEvent(requestContext, XmppPushRegistrationChannelImpl.EVENT_SDK_ACC_CREATED, sdkObjects)
            } else {
                Log.e(TAG, "createPushChannel - SDK objects are not created")
            }
        }
    }

    private fun destroyPushChannel(requestContext: RegistrationRequestContext) {
        if (channelExists(ERegistrationChannel.XmppPush)) {
            // Only signals the SDK event; the push channel itself handles the teardown.
            getChannel(ERegistrationChannel.XmppPush).handleExternalEvent(requestContext, XmppPushRegistrationChannelImpl.EVENT_SDK_ACC_BEING_DESTROYED, null)
        }
    }

    /**
     * Holds its own Timer so that run can tell whether pushTimer still refers to it or has been
     * replaced by a restart.
     */
    inner class PushTimerTask(private val timer: Timer) : TimerTask() {
        override fun run() {
            // Only this task's own timer is forgotten, and its thread ends; a restarted one stays.
            synchronized(pushTimerSync) {
                if (pushTimer === timer) pushTimer = null
            }
            timer.cancel()
            // Checked after the timer is released, so a shutdown leaves no timer thread behind.
            if (shutdownInProgress) {
                AccountsLog.d(TAG, "Shutdown in progress, ignoring background action")
                return
            }
            if (!mIsAppInBackground) {
                AccountsLog.d(TAG, "App is not in the background")
                return
            }
            // A fresh context whose origin names this task.
            val requestContext = RegistrationRequestContext(RegistrationRequestContext.Origin("PushTimerTask"))
            if (isPushEnabled && accountData.getBool(EAccountSetting.Enabled)) {
                getChannel(ERegistrationChannel.XmppPush).register(requestContext)
            }
        }
    }

    private fun startPushTimer() {
        // Cancelling first keeps at most one pending timer, so repeated calls postpone the
        // registration rather than stacking tasks.
        cancelPushTimer()
        synchronized(pushTimerSync) {
            // A daemon Timer does not keep the process alive, and each Timer owns one thread that
            // ends when it is cancelled, as its task does once it runs.
            pushTimer = Timer(true).apply {
                schedule(PushTimerTask(this), BACKGROUND_DELAY_MS.toLong())
            }
            AccountsLog.i(TAG, "Starting push timer with delay $BACKGROUND_DELAY_MS")
        }
    }

    /**
     * Returns true if a pending timer was cancelled and cleared, false if there was none.
     */
    private fun cancelPushTimer() : Boolean {
        synchronized(pushTimerSync) {
            // run is inline, so the return true inside it returns from cancelPushTimer itself.
            pushTimer?.run {
                cancel()
                pushTimer = null
                AccountsLog.i(TAG, "Canceling push timer")
                return true
            }
            return false
        }
    }

}
