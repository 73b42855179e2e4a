/*
 * Drives push-notification registration for one XMPP account through the SDK's push API and tracks
 * the result as a channel state, from Deleted through Creating, Configured, Registered and back.
 * The account owner sends external events that say when the SDK account exists and whether it is
 * enabled. When the account is created, a push handler is attached, and its callbacks report
 * configuration, registration and unregistration results later by calling setState. The create,
 * delete, register and unregister actions run only when the account is created, enabled and push
 * is configured; otherwise they log the three flags and do nothing. The push token read in
 * createAction is kept and reused for every later unregister.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_push

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.lanvino.common.xmpp.XmppAccountSdkObjects
import com.counterpath.sdk.XmppApiPush
import com.counterpath.sdk.XmppPush
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.handler.XmppPushHandler
import com.counterpath.sdk.pb.Xmpppush
import java.util.EnumSet

/**
 * mSettings is read only for the ImPresence check in registerAction, while the push token is read
 * from Settings.get(context) in createAction.
 */
class XmppPushRegistrationChannelImpl(
    private val context: Context,
    sipPhoneAndroid: SipPhoneAndroid,
    accountData: AccountData,
    observer: IRegistrationChannelObserver,
    id: String,
    private val mSettings: ISettingsReader<ESetting>
) : AbstractRegistrationChannel(context, sipPhoneAndroid, accountData, observer, id) {
    /**
     * Set when EVENT_SDK_ACC_CREATED delivers an account and cleared when destruction starts;
     * onPushUnregistered reads it to decide whether to release the handler.
     */
    private var sdkAccountCreated = false
    /**
     * Changed only by the enabled and disabled events; it starts false, so no action can run until
     * an explicit enabled event arrives.
     */
    private var sdkAccountEnabled = false
    /**
     * Set true only by the onPushConfigured callback and cleared on destruction, so all four
     * actions stay blocked until the server confirms configuration.
     */
    private var pushConfigured = false
    /**
     * Overwritten on each createAction; deleteAction and destruction send whatever value was last
     * stored, which is the initial value if create never ran.
     */
    private var pushToken: String? = ""

    /**
     * Taken from the SDK account on creation and kept so the same handler can be removed from it
     * later.
     */
    private var xmppApiPush: XmppApiPush? = null
    /**
     * Bundle passed with the creation event; its xmppPush receives every push call and is exposed
     * through getData.
     */
    private var xmppSdkObjects: XmppAccountSdkObjects? = null

    /**
     * Each callback turns one SDK event into a state change whose origin names the callback, so
     * logs show which event caused it.
     */
    private val xmppPushHandler: XmppPushHandler = object : XmppPushHandler.XmppPushHandlerAdapter() {
        override fun onPushConfigured(xmppPush: XmppPush?, event: Xmpppush.XmppPushEvents.PushConfiguredEvent?) {
            // Falls back to an empty string so the log line does not print null when the event is
            // missing.
            val pushNotificationsComponent = event?.pushNotificationsComponent ?: ""
            Log.d(TAG, "123asd onPushConfigured - push notifications component:$pushNotificationsComponent")
            pushConfigured = true
            setState(
                EXmppPushRegistrationState.Configured,
                null,
                RegistrationRequestContext(
                    RegistrationRequestContext.Origin(
                        "SDKCallback - XmppPushHandlerAdapter::onPushConfigured"
                    )
                )
            )
        }

        override fun onPushConfigError(xmppPush: XmppPush?, event: Xmpppush.XmppPushEvents.PushConfigErrorEvent?) {
            Log.d(TAG, "123asd onPushConfigError - code: ${event?.errorCode ?: ""} message: ${event?.errorText}")
            // A missing event still yields an error, with code -1 and a generic message.
            setState(
                EXmppPushRegistrationState.RegistrationFailed,
                RegistrationChannelError(
                    ERegistrationChannel.XmppPush,
                    event?.errorCode ?: -1,
                    event?.errorText ?: "XMPP Push Error"
                ),
                RegistrationRequestContext(
                    RegistrationRequestContext.Origin(
                        "SDKCallback - XmppPushHandlerAdapter::onPushConfigError"
                    )
                )
            )
        }

        override fun onPushRegistered(xmppPush: XmppPush?, event: Xmpppush.XmppPushEvents.PushRegisteredEvent?) {
            Log.d(TAG, "123asd onPushRegistered")
            // A confirmed push registration moves the channel to Created, completing the Creating
            // state set in createAction.
            setState(
                EXmppPushRegistrationState.Created,
                null,
                RegistrationRequestContext(
                    RegistrationRequestContext.Origin(
                        "SDKCallback - XmppPushHandlerAdapter::onPushRegistered"
                    )
                )
            )
        }

        override fun onPushUnregistered(xmppPush: XmppPush?, event: Xmpppush.XmppPushEvents.PushUnregisteredEvent?) {
            Log.d(TAG, "123asd onPushUnregistered")
            val requestContext = RegistrationRequestContext(
                RegistrationRequestContext.Origin(
                    "SDKCallback - XmppPushHandlerAdapter::onPushUnregistered"
                )
            )
            setState(
                EXmppPushRegistrationState.Deleted,
                null,
                requestContext
            )
            // During destruction sdkAccountCreated was cleared before the unregister was sent, so
            // the handler and API are released here. After a plain deleteAction the account still
            // exists and the handler stays attached for a later create.
            if (!sdkAccountCreated) {
                xmppApiPush!!.removeHandler(this)
                xmppApiPush = null
            }
        }

        override fun onMucRegistrationResult(xmppPush: XmppPush?, event: Xmpppush.XmppPushEvents.MucRegistrationResultEvent?) {
            Log.d(
                TAG,
                "onMucRegistrationResult: registration result; room: ${event?.roomJid} isSuccess: ${event?.success} errorText: ${event?.errorText}"
            )
            // Only logs the result, then leaves the rest to the adapter's default.
            super.onMucRegistrationResult(xmppPush, event)
        }
    }

    init {
        // The channel starts in Deleted, the same state it reaches after a completed unregister.
        mState = EXmppPushRegistrationState.Deleted
    }

    /**
     * All three flags must hold. For example, an account that is created and enabled but still
     * waiting for onPushConfigured gives false, and the action is logged and dropped, not queued.
     */
    private val canExecuteActions: Boolean get() = (sdkAccountCreated && sdkAccountEnabled && pushConfigured)

    override fun getChannel() = ERegistrationChannel.XmppPush
    /**
     * Adds the SDK objects and the configured flag to the base data; before creation the three SDK
     * entries are null.
     */
    override fun getData(): MutableMap<ERegistrationChannelData, Any?> {
        val data = super.getData()
        data[ERegistrationChannelData.SdkAccount] = xmppSdkObjects?.xmppAccount
        data[ERegistrationChannelData.XmppSdkObjects] = xmppSdkObjects
        data[ERegistrationChannelData.XmppPush] = xmppSdkObjects?.xmppPush
        data[ERegistrationChannelData.XmppPushConfigured] = pushConfigured
        return data
    }

    /**
     * Both settings are read in createAction and copied into the push settings sent to the server.
     */
    override fun getAccountSettings() = EnumSet.of(
        EAccountSetting.XmppPushIgnoreUnknownSender,
        EAccountSetting.XmppPushSendNotificationsWhileAway
    )

    /**
     * Lists only the registration id, while the companion's globalSettingsSet also includes
     * ImPresence, which registerAction reads.
     */
    override fun getGlobalSettings() = EnumSet.of(ESetting.GcmRegistrationId)

    override fun handleExternalEvent(
        requestContext: RegistrationRequestContext?,
        event: String?,
        data: Any?
    ) {
        Log.d(TAG, "123asd handleExternalEvent: $event")
        // Event strings that match none of the four constants are ignored.
        when (event) {
            EVENT_SDK_ACC_CREATED -> {
                // A wrong data type and a missing account are handled alike: the state goes to
                // Deleted with error -1 and no handler is attached.
                val sdkObjects = data as? XmppAccountSdkObjects
                val internalXmppAccount = sdkObjects?.xmppAccount
                if (internalXmppAccount == null) {
                    setState(
                        EXmppPushRegistrationState.Deleted,
                        RegistrationChannelError(
                            ERegistrationChannel.XmppPush,
                            -1,
                            "SDK account not available"
                        ),
                        requestContext
                    )
                    return
                }
                // sdkAccountCreated is set last, after the API and objects are stored, so
                // canExecuteActions cannot pass while they are still null.
                xmppApiPush = XmppApiPush.get(internalXmppAccount)
                xmppSdkObjects = sdkObjects
                xmppApiPush!!.addHandler(xmppPushHandler)
                sdkAccountCreated = true
            }

            EVENT_SDK_ACC_BEING_DESTROYED -> {
                // Both flags are cleared before pushUnregister is called. That way
                // onPushUnregistered finds sdkAccountCreated false and releases the handler. The
                // unregister is sent only while the account is enabled; otherwise no answer comes,
                // so the handler is released here. The observer is told of destruction either way.
                if (sdkAccountCreated) {
                    sdkAccountCreated = false
                    pushConfigured = false
                    if (sdkAccountEnabled) {
                        setState(
                            EXmppPushRegistrationState.Deleting,
                            null,
                            requestContext
                        )
                        xmppSdkObjects!!.xmppPush!!.pushUnregister(pushToken)
                    } else {
                        xmppApiPush?.removeHandler(xmppPushHandler)
                        xmppApiPush = null
                    }
                    mObserver.onDestroyed(this, requestContext)
                }
            }

            EVENT_SDK_ACC_DISABLED -> {
                // Only the flag changes, with no state change, so a channel that is already
                // Registered keeps that state after a disable.
                sdkAccountEnabled = false
            }

            EVENT_SDK_ACC_ENABLED -> {
                sdkAccountEnabled = true
            }
        }
    }

    /**
     * The push settings are sent and applied before the token is checked, so a failed token lookup
     * still leaves the new settings applied.
     */
    override fun createAction(action: RegistrationAction) {
        Log.d(TAG, "123asd createAction - origin: ${action.requestContext!!.origin.name}")
        if (canExecuteActions) {
            val pushSettings = Xmpppush.XmppPushSettings().also {
                it.ignoreUnknownSender = mAccountDataRef.get()!!
                    .getBool(EAccountSetting.XmppPushIgnoreUnknownSender)
                it.sendNotificationsWhileAway = mAccountDataRef.get()!!
                    .getBool(EAccountSetting.XmppPushSendNotificationsWhileAway)
            }
            xmppSdkObjects!!.xmppPush!!.configurePushSettings(pushSettings)
            xmppSdkObjects!!.xmppPush!!.applySettings()

            // The token is read again on every create; TextUtils.isEmpty rejects both null and an
            // empty string.
            pushToken = Settings.get(context).getStr(ESetting.GcmRegistrationId)
            if (TextUtils.isEmpty(pushToken)) {
                Log.w(TAG, "123asd createAction - push token is null or empty")
                setState(
                    EXmppPushRegistrationState.RegistrationFailed,
                    RegistrationChannelError(
                        ERegistrationChannel.XmppPush,
                        -1,
                        "Push token is null or empty"
                    ),
                    action.requestContext
                )
            } else {
                setState(
                    EXmppPushRegistrationState.Creating,
                    null,
                    action.requestContext
                )

                // The outcome arrives asynchronously; onPushRegistered then moves the state from
                // Creating to Created.
                xmppSdkObjects!!.xmppPush!!.pushRegister(pushToken)
            }
        } else {
            Log.w(
                TAG,
                "123asd createAction - can not execute"
                        + " - sdkAccountCreated:" + sdkAccountCreated
                        + " sdkAccountEnabled:" + sdkAccountEnabled
                        + " pushConfigured:" + pushConfigured
            )
        }
    }

    /**
     * Sends the unregister with the stored token; the move from Deleting to Deleted comes later
     * from onPushUnregistered.
     */
    override fun deleteAction(action: RegistrationAction) {
        Log.d(TAG, "123asd deleteAction - origin: ${action.requestContext!!.origin.name}")
        if (canExecuteActions) {
            setState(
                EXmppPushRegistrationState.Deleting,
                null,
                action.requestContext
            )
            xmppSdkObjects!!.xmppPush!!.pushUnregister(pushToken)
        } else {
            Log.w(
                TAG,
                "123asd deleteAction - can not execute"
                        + " - sdkAccountCreated:" + sdkAccountCreated
                        + " sdkAccountEnabled:" + sdkAccountEnabled
                        + " pushConfigured:" + pushConfigured
            )
        }
    }

    override fun destroyAction(action: RegistrationAction) {
        Log.d(TAG, "123asd destroyAction - origin: ${action.requestContext!!.origin.name}")
        // Wait until a pending push unregistration has finished
        while (mState === EXmppPushRegistrationState.Deleting) {
            // Polls every 100 ms on the calling thread; mState leaves Deleting only when a
            // callback such as onPushUnregistered sets a new state.
            Thread.sleep(100)
        }
        super.destroyAction(action)
    }

    override fun registerAction(action: RegistrationAction) {
        Log.d(TAG, "123asd registerAction - origin: ${action.requestContext!!.origin.name}")
        if (canExecuteActions) {
            // With IM presence turned off, the state goes to Unregistered with an Xmpp-channel
            // error and a localized message, and the SDK is not called.
            if (!mSettings.getBool(ESetting.ImPresence)) {
                setState(
                    EXmppPushRegistrationState.Unregistered,
                    RegistrationChannelError(
                        ERegistrationChannel.Xmpp,
                        -1,
                        context.getString(R.string.tIMDisabled)
                    ),
                    action.requestContext
                )
            } else {
                // Registration is synchronous here: no callback is awaited between Registering and
                // Registered, around the enableNotifications call.
                setState(
                    EXmppPushRegistrationState.Registering,
                    null,
                    action.requestContext
                )
                xmppSdkObjects!!.xmppPush!!.enableNotifications()
                setState(
                    EXmppPushRegistrationState.Registered,
                    null,
                    action.requestContext
                )
            }
        } else {
            Log.w(
                TAG,
                ("123asd registerAction - can not execute"
                        + " - sdkAccountCreated:" + sdkAccountCreated
                        + " sdkAccountEnabled:" + sdkAccountEnabled
                        + " pushConfigured:" + pushConfigured)
            )
        }
    }

    override fun unregisterAction(action: RegistrationAction) {
        Log.d(TAG, "123asd unregisterAction - origin: ${action.requestContext!!.origin.name}")
        if (canExecuteActions) {
            // Mirrors registerAction: Unregistering and Unregistered are set directly around
            // disableNotifications.
            setState(
                EXmppPushRegistrationState.Unregistering,
                null,
                action.requestContext
            )

            xmppSdkObjects!!.xmppPush!!.disableNotifications()

            setState(
                EXmppPushRegistrationState.Unregistered,
                null,
                action.requestContext
            )
        } else {
            Log.w(
                TAG,
                "123asd unregisterAction - can not execute"
                        + " - sdkAccountCreated:" + sdkAccountCreated
                        + " sdkAccountEnabled:" + sdkAccountEnabled
                        + " pushConfigured:" + pushConfigured
            )
        }
    }

    /**
     * State-change actions and timeouts need no work in this channel.
     */
    override fun stateChangeAction(action: RegistrationAction) {}
    override fun stateChangeTimeout() {}

    companion object {
        /**
         * Unlike getGlobalSettings, this set also includes ImPresence, the setting registerAction
         * checks.
         */
        val globalSettingsSet: Set<ESetting> = EnumSet.of(ESetting.ImPresence, ESetting.GcmRegistrationId)

        private const val TAG: String = "XmppPushRegistrationChannelImpl"

        /**
         * These strings are the event keys that handleExternalEvent matches; callers pass one of
         * them as event.
         */
        const val EVENT_SDK_ACC_CREATED: String = "event_sdk_acc_created"
        const val EVENT_SDK_ACC_BEING_DESTROYED: String = "event_sdk_acc_being_destroyed"
        const val EVENT_SDK_ACC_ENABLED: String = "event_sdk_acc_enabled"
        const val EVENT_SDK_ACC_DISABLED: String = "event_sdk_acc_disabled"
    }
}
