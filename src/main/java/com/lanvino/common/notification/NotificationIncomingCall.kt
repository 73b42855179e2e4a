/*
 * Posts, updates and cancels the notification for a ringing incoming call and handles its answer
 * and decline buttons. At construction it creates four notification channels: ringing and silent,
 * each with and without heads-up. Once CallsApiExistenceNotifier delivers a CallsApiImpl, this
 * object registers as its listener. For each incoming call it picks a channel from shared per-call
 * state: the quick-response, screen-off and flip-to-shush call ids, auto-answer, and whether
 * another call is active. The ringing channel ids live in settings and are replaced whenever the
 * ringtone changes, because an existing channel keeps the sound it was created with. destroy
 * releases the listener, receiver and subscriptions.
 */
package com.lanvino.common.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiExistenceNotifier
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults
import com.lanvino.common.javashims.JavaFunction1
import com.lanvino.common.metrics.PerfLog
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.helpers.CallUiActive
import com.lanvino.common.uiframework.helpers.QuickRensponseActive
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.DeviceOrientationSensor
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils

import io.reactivex.disposables.Disposable

import java.util.EnumSet

/**
 * mFindContactByNumber turns a call's search data into a contact match, used for the caller's name
 * and avatar. notificationChannelGroups is only read in init to put every channel into the
 * incoming-calls group.
 */
class NotificationIncomingCall(
    private val mAppContext: Context,
    private val mNotificationManager: NotificationManagerCompat,
    notificationChannelGroups: NotificationChannelGroups,
    private val mPhoneC: PhoneController,
    private val mFindContactByNumber: JavaFunction1<String, FindContactResult>,
    private val mBranding: Branding,
    private val mSystemServices: SystemServices
) : ICallsApiListener {
    private val TAG = "NotificationIncomingCall"
    /**
     * Latest value emitted by CallUiActive, or null before any emission; onNewCall reads it to
     * decide whether a contact match may rename the call.
     */
    private var mIsCallUIActive: Boolean? = null
    private var mSettings = Settings.get(
        mAppContext
    )
    /**
     * Last orientation seen from the gravity sensor. A shush is recognised only on a change from
     * FaceUp to FaceDown. onCallEnded resets it to None.
     */
    private var mCurrentFacing: ESensorDevice? = null
    /**
     * These three ids start at -1, which matches no call. Each holds the id of at most one call
     * that should stop ringing aloud. getNotificationType compares the call's id against them in
     * this order: quick response, then silenced, then shushed.
     */
    private var mQuickResponseChosenForCallId = -1
    private var mSilencedCallId = -1
    private var mShushedCallId = -1

    /**
     * Extra keys written into the decline and answer intents by addActionButtons and
     * addActionButtonsForAndroidS, and read back in handleAction.
     */
    private val NOTIFICATION_DECLINE_CALL_ID_EXTRA = "NOTIFICATION_DECLINE_CALL_ID_EXTRA"
    private val NOTIFICATION_ANSWER_CALL_ID_EXTRA = "NOTIFICATION_ANSWER_CALL_ID_EXTRA"
    /**
     * Set by the CallsApiExistenceNotifier subscription in init. Every method that reaches
     * callsApiImpl!! assumes an instance has already been delivered.
     */
    private var callsApiImpl: CallsApiImpl?=null
    /**
     * Registered for screen off, screen on and user present, but it acts only on ACTION_SCREEN_OFF
     * while a call is ringing. It records that call as silenced and posts the notification again.
     * getNotificationType then picks IncomingCallSilent, unless the call is auto-answered or had a
     * quick response, which are checked first.
     */
    private val mScreenOff: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val incomingCall: CallInfo? = callsApiImpl!!.getIncomingCall()

            if (incomingCall != null && Intent.ACTION_SCREEN_OFF == intent.action) {
                //user has pressed power button while a call is ringing
                Log.d(TAG, "onReceive: ACTION_SCREEN_OFF")
                mSilencedCallId = incomingCall.getCallId()
                Log.d(TAG, "Incoming call id: $mSilencedCallId")
                // The notification id comes from the call id, so this post replaces the ringing
                // notification instead of adding a second one.
                updateIncomingPhoneNotification(incomingCall, getContactAvatar(incomingCall))
            }
        }
    }

    /**
     * Used only for the gravity sensor. The listener is registered in onNewCall and removed on
     * answer, decline or call end.
     */
    private val mSensorManager: SensorManager?
    private val callsApiDisposable: Disposable
    /**
     * Held in a field so the observer lives as long as this object; it is handed to
     * attachWeakObserver further down.
     */
    private var mSettingsRingtoneObserver: ISettingsObserver
    private val mCallUIActive: Disposable
    private val mQuickResponseActive: Disposable
    private val mSensorListener: SensorEventListener

    init {
        // Each CallsApiImpl emitted replaces the previous one and gets this object as a listener.
        // Errors are only logged, so callsApiImpl stays null until a value arrives.
        callsApiDisposable =
            CallsApiExistenceNotifier.getFlowable().subscribe(
                { impl: CallsApiImpl? ->
                    callsApiImpl = impl
                    callsApiImpl!!.addListener(this)
                    Log.d(TAG, "added calls api listener")
                },
                { e: Throwable? ->
                    Log.fail(
                        TAG,
                        e
                    )
                })

        mSensorManager = mAppContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The receiver is registered here and unregistered only in destroy.
        listenForScreenTurningOff()
        // Must run before the channels are built, because the non-Chromebook ringing channels take
        // their sound from ESetting.Ringtone.
        checkAndCorrectRingtoneSetting()
        //delete old channels
        mNotificationManager.deleteNotificationChannel("incoming_calls_channel_id")
        mNotificationManager.deleteNotificationChannel("incoming_calls_channel_id_updated")

        //create incoming channel
        val incomingCallPushChannelTitle: String = mAppContext.getString(R.string.tNotificationChannelIncomingCallsTitle)
            //set up incoming channel
            var channelId= mSettings.getInt(ESetting.IncomingCallChannelId).toString()
            Log.d(TAG,"NotificationIncomingCall: " +
                        "creating new channel with id: $channelId")
            // IMPORTANCE_HIGH is the importance at which Android shows the notification as a
            // heads-up.
            var mChannelIncoming = NotificationChannel(
                    channelId,
                    incomingCallPushChannelTitle,
                    NotificationManager.IMPORTANCE_HIGH
            )
            mChannelIncoming.enableVibration(true)
            // Android reads this array as an initial wait of 0 ms followed by alternating vibrate
            // and pause durations. The 16 values of 1000 give eight one-second buzzes separated by
            // one-second pauses.
            mChannelIncoming.vibrationPattern = longArrayOf(
                    0,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000
            )
            mChannelIncoming.enableLights(true)

            //user-defined ringtone
            val audioAttr = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build()
            var ringtoneUri: Uri
            // On a Chromebook the app's own ringtone URI is used and the setting is ignored.
            // ringtoneUri is reused for the without-heads-up channel below, so both ringing
            // channels start with the same sound.
            if(Utils.System.isChromebook(mAppContext)){
                ringtoneUri = Uri.parse(Utils.getAppRingtoneUriStr(mAppContext))
                mChannelIncoming.setSound(ringtoneUri, audioAttr)
            }else{
                ringtoneUri = Uri.parse(mSettings.getStr(ESetting.Ringtone))
                mChannelIncoming.setSound(ringtoneUri, audioAttr)
                Log.d(TAG, "NotificationIncomingCall: " +
                        "ringtone settings: " + mSettings.getStr(ESetting.Ringtone))
            }
            mChannelIncoming.group = notificationChannelGroups.getIncomingCalls().groupId
            Log.d(TAG,"NotificationIncomingCall: " +
                        "create channel : " + mChannelIncoming.id + " ," +
                        "ringtone settings: " + mSettings.getStr(ESetting.Ringtone))
            // Creating a channel whose id already exists leaves its sound and vibration as they
            // were first set. That is why a ringtone change has to go through a new id instead of
            // calling this again.
            mNotificationManager.createNotificationChannel(mChannelIncoming)

            //create incoming channel without headsup
            //delete old channels
            mNotificationManager.deleteNotificationChannel("incoming_calls_without_headsup_channel_id")
            mNotificationManager.deleteNotificationChannel("incoming_calls_without_headsup_channel_id_updated")
            val incomingCallPushChannelTitleWithoutHeadsUp: String = mAppContext.getString(R.string.tNotificationChannelIncomingCallsWithoutHeadsUpTitle)
            //set up channel
            channelId= mSettings.getStr(ESetting.WithoutHeadsUpChannelId)!!
            Log.d(TAG,"NotificationIncomingCall: " +
                    "creating new channel without headsUp with id: $channelId")
            // IMPORTANCE_DEFAULT still plays the sound and vibration, but the notification does
            // not pop up as a heads-up.
            mChannelIncoming = NotificationChannel(
                    channelId,
                    incomingCallPushChannelTitleWithoutHeadsUp,
                    NotificationManager.IMPORTANCE_DEFAULT
            )
            mChannelIncoming.enableVibration(true)
            mChannelIncoming.enableLights(true)
            mChannelIncoming.setShowBadge(false)
            mChannelIncoming.vibrationPattern = longArrayOf(
                    0,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000,
                    1000
            )
            //user-defined ringtone
            mChannelIncoming.setSound(ringtoneUri, audioAttr)
            mChannelIncoming.group = notificationChannelGroups.getIncomingCalls().groupId
            mNotificationManager.createNotificationChannel(mChannelIncoming)

        // Runs when Ringtone or NotificationsUseHeadsUp changes. The ringing channel is rebuilt if
        // it has no sound or its sound string differs from the setting. Example: the setting moves
        // from ringtone A to B while channel "5" still plays A, so channel "6" is created with B.
        // The without-heads-up channel is checked only while heads-up is off. If heads-up is on,
        // that channel keeps the old sound until heads-up is switched off, which fires this
        // observer again.
        mSettingsRingtoneObserver = ISettingsObserver { changedSettings ->
            if (changedSettings.contains(ESetting.Ringtone)
                || changedSettings.contains(ESetting.NotificationsUseHeadsUp)
            ) {
                Log.d(TAG, "onSettingsChanged: ringtone : ${mSettings.getStr(ESetting.Ringtone)} NotificationsUseHeadsUp: ${mSettings.getBool(ESetting.NotificationsUseHeadsUp)}")
                //ringtone has changed, update channel
                val notificationChannelId: String = mSettings.getInt(ESetting.IncomingCallChannelId).toString()
                val notificationChannel = mNotificationManager.getNotificationChannel(notificationChannelId)
                Log.d(TAG, "Current incoming notificationChannel id: $notificationChannelId")
                if (notificationChannel == null) {
                    Log.d(TAG, "Current incoming NotificationChannel is null, id: $notificationChannelId")
                    // This return leaves the whole observer, so the without-heads-up check below
                    // is skipped as well.
                    return@ISettingsObserver
                }
                //check if settings has been changed
                if (notificationChannel.sound == null || notificationChannel.sound.toString() != mSettings.getStr(ESetting.Ringtone)) {
                    Log.d(TAG,"NotificationIncomingCall: deleteOldAndCreateNewChannel for incoming channel")
                    deleteOldAndCreateNewChannel(notificationChannelId, false)
                }

                if(!mSettings.getBool(ESetting.NotificationsUseHeadsUp)) {
                    //rebuild the channel without headsUp if NotificationsUseHeadsUp setting is off
                    Log.d(TAG, "onSettingsChanged: NotificationsUseHeadsUp : ${mSettings.getStr(ESetting.NotificationsUseHeadsUp)}")
                    val notificationChannelId2: String =
                        mSettings.getStr(ESetting.WithoutHeadsUpChannelId)!!
                    val notificationChannelWithoutHeadsUp =
                        mNotificationManager.getNotificationChannel(notificationChannelId2)
                    Log.d(
                        TAG,
                        "without headsUp notificationChannel id: $notificationChannelId2"
                    )
                    if (notificationChannelWithoutHeadsUp == null) {
                        Log.d(
                            TAG,
                            "without headsUp notificationChannel is null, id: $notificationChannelId2"
                        )
                        return@ISettingsObserver
                    }
                    //check if sound and ringtone setting has been changed
                    if (notificationChannelWithoutHeadsUp.sound != null && notificationChannelWithoutHeadsUp.sound.toString() == mSettings.getStr(
                            ESetting.Ringtone
                        )
                    ) {
                        Log.d(TAG,"WithOut HeadsUp Channel sound and ringtone setting are same, no need to update channel")
                        return@ISettingsObserver
                    }
                    Log.d(
                        TAG,
                        "without headsUp NotificationChannel: $notificationChannelWithoutHeadsUp"
                    )
                    deleteOldAndCreateNewChannel(notificationChannelId2, true)
                }
            }
        }

        // The observer is attached only for these two settings; changes to any other setting do
        // not reach it.
        mSettings.attachWeakObserver(
            mSettingsRingtoneObserver,
            EnumSet.of(ESetting.Ringtone, ESetting.NotificationsUseHeadsUp)
        )

        //create channel silent
        val silentIncomingCallPushChannelTitle: String = mAppContext.getString(R.string.tNotificationChannelSilentIncomingCallsTitle)
            // The silent channels have fixed ids because their sound is always off and never needs
            // replacing. Creating them again on each construction keeps the same channel.
            val mChannelSilent = NotificationChannel(
                    SILENCE_INCOMING_PUSH_NOTIFICATION_CHANNEL_ID,
                    silentIncomingCallPushChannelTitle,
                    NotificationManager.IMPORTANCE_HIGH
            )
            mChannelSilent.enableVibration(false)
            mChannelSilent.enableLights(false)
            // A null sound turns off the channel's sound; vibration and lights are already
            // disabled above.
            mChannelSilent.setSound(null, mChannelSilent.audioAttributes)
            mChannelSilent.group = notificationChannelGroups.getIncomingCalls().groupId
            mNotificationManager.createNotificationChannel(mChannelSilent)

            //create channel silent without headsUp
            val silentIncomingCallPushChannelTitleWithoutHeadsUp: String = mAppContext.getString(R.string.tNotificationChannelSilenceIncomingCallsWithoutHeadsUpTitle)
            // Silent channel without heads-up. getNotificationType uses it for quick responses,
            // auto-answer with a zero timer, and shushed calls when heads-up cannot be used.
            val mChannelSilenceWithoutHeadsUp = NotificationChannel(
                    SILENCE_INCOMING_PUSH_NOTIFICATION_CHANNEL_ID_analogous_to_heads_up_off,
                    silentIncomingCallPushChannelTitleWithoutHeadsUp,
                    NotificationManager.IMPORTANCE_DEFAULT
            )
            mChannelSilenceWithoutHeadsUp.enableVibration(false)
            mChannelSilenceWithoutHeadsUp.enableLights(false)
            mChannelSilenceWithoutHeadsUp.setShowBadge(false)
            mChannelSilenceWithoutHeadsUp.setSound(null, audioAttr)
            mChannelSilenceWithoutHeadsUp.group = notificationChannelGroups.getIncomingCalls().groupId
            mNotificationManager.createNotificationChannel(mChannelSilenceWithoutHeadsUp)
        // Caches whether the call UI is active, for onNewCall. Errors are only logged.
        mCallUIActive =  CallUiActive.getObservable().subscribe(
            { active: Boolean? -> mIsCallUIActive = active },
            { e: Throwable? ->
                Log.fail(
                    TAG,
                    e
                )
            })

    // Any emission means a quick-response button closed the call screen. The current incoming call
    // is recorded and posted again. That call id now maps to IncomingCallSilentWithoutHeadsUp, and
    // no avatar is passed.
    mQuickResponseActive = QuickRensponseActive.getObservable().subscribe(
        { _: Any? ->
            Log.d(TAG, "Quick response chosen.")
            val callsApiImpl = callsApiImpl!!
            val incomingCall = callsApiImpl.getIncomingCall()
            // If no call is ringing, the emission is ignored and no call id is recorded.
            if (incomingCall == null) {
                Log.w(TAG, "No call.")
                return@subscribe
            }
            //The activity was just finished, and its finish was triggered by a quick response button click
            mQuickResponseChosenForCallId = incomingCall.getCallId()
            Log.d(TAG, "Call id: $mQuickResponseChosenForCallId")
            updateIncomingPhoneNotification(incomingCall, null)
        },
        { e: Throwable? ->
            Log.fail(
                TAG,
                e
            )
        }
    )
    // Watches gravity so that turning the phone face down during ringing counts as a shush
    // gesture.
    mSensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Only events from the default gravity sensor are handled; the registration in
            // onNewCall also uses that sensor.
            if (event.sensor == mSensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY)) {
                // values[2] is gravity along the axis out of the screen. A value below
                // DeviceOrientationSensor.FACE_DOWN_GRAVITY is treated as screen down.
                if (event.values[2] < DeviceOrientationSensor.FACE_DOWN_GRAVITY) {
                    //In this case, the device is flipped so that the screen is facing downwards
                    if (mCurrentFacing == ESensorDevice.FaceUp) {
                        //If it was just flipped from facing up, consider this a "shush" gesture
                        Log.d(TAG, "Shush gesture.")
                        val incomingCall = callsApiImpl!!.getIncomingCall()
                        if(incomingCall != null) {
                            //update notification to be silenced
                            mShushedCallId = incomingCall.getCallId()
                            Log.d(TAG,"onSensorChanged: turn off the sound and vibration")
                            if (mSettings.getBool(ESetting.FlipToSilence)) {
                                // The re-post runs on the main looper one second later. It looks
                                // up the contact avatar again at that point through
                                // getContactAvatar.
                                Handler(Looper.getMainLooper()).postDelayed(
                                    {
                                        updateIncomingPhoneNotification(incomingCall, getContactAvatar(incomingCall))
                                    },
                                    1000
                                )
                            } else {
                                Log.d(TAG, "onSensorChanged: Flip to silence is turned off, don't silence ringing")
                            }
                        }
                    }
                    // The state is written only when it changes, so repeated events do not log
                    // again.
                    if (mCurrentFacing != ESensorDevice.FaceDown) {
                        Log.i(TAG, "DOWN")
                        mCurrentFacing = ESensorDevice.FaceDown
                    }
                } else {
                    if (mCurrentFacing != ESensorDevice.FaceUp) {
                        Log.i(TAG, "UP")
                        mCurrentFacing = ESensorDevice.FaceUp
                    }
                }
            }
        }

        override fun onAccuracyChanged(
            sensor: Sensor,
            accuracy: Int
        ) {
        }
    }
    }

    /**
     * Rebuilds a channel with a new id, because the sound of an existing channel is fixed. The old
     * channel is read before it is deleted so its title, importance, vibration, lights, Do Not
     * Disturb bypass, badge and group can be copied. Both cases take IncomingCallChannelId + 1,
     * but only the ringing case saves that number. Example: with the setting at 5, the ringing
     * rebuild gives "6" and saves 6, while the without-heads-up rebuild gives "withoutHeadsUpId6"
     * and leaves 5. The setting is written before the channel is created, so getChannelId already
     * returns the new id.
     */
    private fun deleteOldAndCreateNewChannel(notificationChannelId: String, withoutHeadsUp: Boolean) {
        val notificationChannel = mNotificationManager.getNotificationChannel(notificationChannelId)
        Log.d(TAG, "Recreate notificationChannel id: $notificationChannelId")
        if (notificationChannel == null) {
            Log.d(TAG, "Recreate notificationChannel is null, id: $notificationChannelId")
            // If no channel has this id, nothing is deleted or saved and the settings keep their
            // ids.
            return
        }
        mNotificationManager.deleteNotificationChannel(notificationChannelId)
        val channelTitle = notificationChannel.name.toString()
        var channelId = mSettings.getInt(ESetting.IncomingCallChannelId)
        channelId++
        var newChannelId: String
        if (!withoutHeadsUp) {
            mSettings.set(ESetting.IncomingCallChannelId, channelId)
            newChannelId = channelId.toString()
        } else {
            newChannelId = "withoutHeadsUpId${channelId}"
            mSettings.set(ESetting.WithoutHeadsUpChannelId, newChannelId)
        }
        Log.d(TAG, "deleteOldAndCreateNewChannel: newChannelID: $newChannelId")
        val mChannelIncoming = NotificationChannel(
            newChannelId,
            channelTitle,
            notificationChannel.importance
        )
        mChannelIncoming.vibrationPattern = notificationChannel.vibrationPattern
        mChannelIncoming.enableVibration(notificationChannel.shouldVibrate())
        mChannelIncoming.enableLights(notificationChannel.shouldShowLights())
        //user-defined customRingtoneUri
        val customRingtoneUri: Uri? = if (mSettings.getStr(ESetting.Ringtone).isNullOrEmpty()) {
            null
        } else {
            Uri.parse(mSettings.getStr(ESetting.Ringtone))
        }
        Log.d(TAG, "onSettingsChanged: customRingtoneUri: $customRingtoneUri")
        mChannelIncoming.setSound(customRingtoneUri, notificationChannel.audioAttributes)
        mChannelIncoming.setBypassDnd(notificationChannel.canBypassDnd())
        mChannelIncoming.setShowBadge(notificationChannel.canShowBadge())
        mChannelIncoming.group = notificationChannel.group
        Log.d(TAG, "new Channel: $mChannelIncoming")
        mNotificationManager.createNotificationChannel(mChannelIncoming)
        Log.d(TAG, "onSettingsChanged: old incoming channel deleted and new is created with id: ${mChannelIncoming.id}")
    }

    /**
     * Any stored ringtone ending in "chromebook_ringtone" is replaced by the default from
     * SettingDefaults. The Chromebook channel does not read this setting, so such a value would
     * otherwise reach the ringing channels on other devices.
     */
    private fun checkAndCorrectRingtoneSetting() {
        //check and correct ringtone settings
        Log.d(TAG, "checkAndCorrectRingtoneSetting: current Ringtone settings: ${mSettings.getStr(ESetting.Ringtone)}")
        if (mSettings.getStr(ESetting.Ringtone) != null &&
            mSettings.getStr(ESetting.Ringtone)!!.endsWith("chromebook_ringtone")
        ) {
            Log.d(TAG, "checkAndCorrectRingtoneSetting: set correct ringtone: ${SettingDefaults.get(mAppContext).getStr(ESetting.Ringtone)}")
            mSettings
                    .set(ESetting.Ringtone, SettingDefaults.get(mAppContext).getStr(ESetting.Ringtone))
        }
    }

    /**
     * Call once, after the CallsApiImpl has arrived. A second call reaches unregisterReceiver for
     * a receiver that is no longer registered, which Android rejects with an
     * IllegalArgumentException.
     */
    fun destroy() {
        val callsApiImpl = callsApiImpl!!
        callsApiImpl.removeListener(this)
        mAppContext.unregisterReceiver(mScreenOff)
        mQuickResponseActive?.dispose()
        mCallUIActive?.dispose()
        callsApiDisposable?.dispose()
    }

    /**
     * Runs the actions from the notification buttons, which are delivered to the service class.
     * Unknown or missing actions are ignored. A missing call id extra reads as 0.
     */
    fun handleAction(intent: Intent?) {
        if(intent == null || intent.action == null) return
        when (intent.action) {
            "NOTIFICATION_DECLINE_CALL" -> {
                // For a decline, the notification is cancelled and the sensor stopped before
                // PhoneController is told, so no shush re-post can follow.
                val callId = intent.getIntExtra(NOTIFICATION_DECLINE_CALL_ID_EXTRA, 0)
                cancelIncomingNotification(callId)
                mSensorManager?.unregisterListener(mSensorListener)
                mPhoneC.incomingVoipCallDeclined(callId)
            }

            "NOTIFICATION_ANSWER_CALL" -> {
                val callIdAnswer = intent.getIntExtra(NOTIFICATION_ANSWER_CALL_ID_EXTRA, 0)
                cancelIncomingNotification(callIdAnswer)
                mSensorManager?.unregisterListener(mSensorListener)
                val callsApiImpl = callsApiImpl!!
                // answer() takes no id, so it answers whichever call the calls API treats as
                // current, not necessarily callIdAnswer.
                callsApiImpl.answer()
                if (!BriaGraph.settings.getBool(ESetting.SuppressCallUI)) {
                    // The call screen is opened only when SuppressCallUI is off.
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
                    // context.
                    val voipCallIntent: Intent = Intent(
                            mAppContext,
                            ModuleClassFinder.instance.getCallActivityClass()
                    ).setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                    voipCallIntent.action = Intent.ACTION_VIEW
                    voipCallIntent.putExtra("AVOID_WIZARD", true)

                    try {
                        Log.d(TAG, "Starting activity: $voipCallIntent")
                        mAppContext.startActivity(voipCallIntent)
                    } catch (e: Exception) {
                        // A failure to start the activity is only logged; the call has already
                        // been answered.
                        Log.fail(TAG,"",e)
                    }
                }
            }
        }
    }

    /**
     * Builds the caller text. A display name of exactly "Anonymous" is replaced by the localised
     * string. With ShowNumberInNotification on, the number is put in front of the name. Example:
     * name "Alice" with number "1234" gives "1234 Alice". With ShowUriDomain on, the form that
     * keeps the domain is used instead. The check for whether the name already contains the number
     * always uses the form without the domain.
     */
    private fun getContentText(callInfo: CallInfo): String {
        val remoteDisplayName: String = if (callInfo.getRemoteDisplayName() != null &&
                "Anonymous" == callInfo.getRemoteDisplayName()
        ) {
            mAppContext.getString(R.string.tAnonymous)
        } else {
            callInfo.getRemoteDisplayName()
        }

        //append the caller's number if the settings say so
        val showNumber = mSettings.getBool(ESetting.ShowNumberInNotification)
        var contentText: String = remoteDisplayName
        if (showNumber == true) {
            val number = SipAddressUtils.unSipify(callInfo.getRemoteUri())
            val numberNoDomain = SipAddressUtils.removeDomain(number)
            val showDomain = mSettings.getBool(ESetting.ShowUriDomain)
            var numberDomain = numberNoDomain

            //if show domain is turned on, we want to use the remote uri with the domain
            if (showDomain == true) {
                numberDomain = number
            }
            if (!contentText.contains(numberNoDomain)) {
                contentText = "$numberDomain $contentText"
            }
        }
        // If the result is still empty, the un-sipified remote URI is used and the case is logged
        // as a bug.
        if (contentText.isEmpty()) {
            contentText = SipAddressUtils.unSipify(callInfo.getRemoteUri())
            Log.bug(TAG, "contentText: $contentText")
        }
        Log.d(TAG, "updateIncomingPhoneNotification: contentText: $contentText")
        return contentText
    }

    /**
     * Uses the video title only when the call carries video and VideoEnabled is true; otherwise
     * the audio title. With NotificationsShowAccount on, the account name is added in parentheses,
     * as "<title> (<AccountName>)".
     */
    private fun getContentTitle(callInfo: CallInfo): String {
        val videoSupported = mSettings.getBool(ESetting.VideoEnabled) === true
        var contentTitle =
            if (callInfo.isIncomingVideoCall() && videoSupported) {
                mAppContext.getString(R.string.tIncomingVideoCall)
            } else {
                mAppContext.getString(R.string.tIncomingAudioCall)
            }
        if (mSettings.getBool(ESetting.NotificationsShowAccount) == true) {
            val account = callInfo.getAccount()
            if (account != null) {
                contentTitle = contentTitle + " (" + account.getStr(EAccountSetting.AccountName) + ")"
            }
        }
        return contentTitle
    }

    /**
     * Picks the notification type from the first rule that matches. Auto-answer uses a silent type
     * only when AutoAnswerTimer is 0. A shushed call keeps heads-up only while heads-up is enabled
     * and the call screen is not in focus. Example: an ordinary call with heads-up off, on Android
     * 10 or later, with the app in the background and no overlay permission, stays IncomingCall
     * because mustUseHeadsUp is true.
     */
    private fun getNotificationType(callInfo: CallInfo, callFocusedAndShushed: Boolean): ENotificationType {
        var notificationType = ENotificationType.IncomingCall
        //mustUseHeadsUp - on Android 10 when the app is in background and "Allow display over other apps" is disabled,
        // incoming calls notifications should always use headsUp
        //callFocusedAndShushed - do not try to use headsUp when call ui is focused
        if (callInfo.isAutoAnswer()) {
            notificationType = if (mSettings.getLong(ESetting.AutoAnswerTimer) == 0L) {
                ENotificationType.IncomingCallSilentWithoutHeadsUp
            } else {
                ENotificationType.IncomingCallWithoutHeadsUp
            }
        } else if (callInfo.getCallId() == mQuickResponseChosenForCallId) {
            notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp
        } else if (callInfo.getCallId() == mSilencedCallId) {
            //ring silently
            notificationType = ENotificationType.IncomingCallSilent
        } else if (callInfo.getCallId() == mShushedCallId) {
            if (mSettings.getBool(ESetting.NotificationsUseHeadsUp) == true && !callFocusedAndShushed) {
                notificationType = ENotificationType.IncomingCallSilent
            } else {
                //heads-up off but flip to silence was triggered - play silent sound
                notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp
            }
        } else {
            if (!mSettings.getBool(ESetting.NotificationsUseHeadsUp) && !mustUseHeadsUp()) {
                notificationType = ENotificationType.IncomingCallWithoutHeadsUp
            }
        }
        Log.d(TAG, "Selected notification type: $notificationType")
        val callsApiImpl = callsApiImpl!!
        // While another call is active, the two ringing types are turned into their silent forms.
        // Example: IncomingCallWithoutHeadsUp becomes IncomingCallSilentWithoutHeadsUp. Types that
        // are already silent are unchanged.
        if(callsApiImpl.getActiveCall() != null){
            Log.d(TAG,"updateIncomingPhoneNotification: if there is an active call, do not sound and vibrate")
            if (notificationType == ENotificationType.IncomingCall) {
                notificationType = ENotificationType.IncomingCallSilent
            }
            if (notificationType == ENotificationType.IncomingCallWithoutHeadsUp) {
                notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp
            }
            Log.d(TAG,"updateIncomingPhoneNotification: notificationType = $notificationType")
        }
        return notificationType
    }

    /**
     * Maps each type to its channel. The ringing ids are read from settings on every call, so a
     * rebuilt channel is picked up at once. Any other enum value is logged as a bug and falls back
     * to the ringing channel.
     */
    private fun getChannelId(notificationType: ENotificationType): String {
        return when (notificationType) {
            ENotificationType.IncomingCall -> mSettings.getInt(ESetting.IncomingCallChannelId).toString()
            ENotificationType.IncomingCallWithoutHeadsUp -> mSettings.getStr(ESetting.WithoutHeadsUpChannelId)!!
            ENotificationType.IncomingCallSilent -> SILENCE_INCOMING_PUSH_NOTIFICATION_CHANNEL_ID
            ENotificationType.IncomingCallSilentWithoutHeadsUp -> SILENCE_INCOMING_PUSH_NOTIFICATION_CHANNEL_ID_analogous_to_heads_up_off
            else -> {
                Log.bug(TAG, "Unexpected type: $notificationType")
                mSettings.getInt(ESetting.IncomingCallChannelId).toString()
            }
        }
    }

    /**
     * Builds the call notification on the channel chosen for notificationType. notificationID is
     * used as the request code of every PendingIntent, so each call gets its own intents.
     * FLAG_CANCEL_CURRENT replaces an older content intent for the same call. Only the two
     * heads-up types get a full-screen intent, a Person and action buttons. The without-heads-up
     * types skip that block, so they carry no buttons and no content text or title.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun getNotificationForAndroidOAndAbove(
        callInfo: CallInfo,
        notificationType: ENotificationType,
        notificationID: Int,
        avatar: Avatar?
    ): Notification {
        val channelId: String = getChannelId(notificationType)
        val builder: Notification.Builder = Notification.Builder(mAppContext, channelId)

        builder.setShowWhen(false)

        //Android WearOS, you cannot swipe ongoing notification
        if(BriaGraph.settings.getBool(ESetting.NotificationsWearOS)){
            //do nothing
        }else{
            // An ongoing notification cannot be dismissed by the user, so the WearOS setting is
            // what keeps it swipeable.
            builder.setOngoing(true)
        }

        builder.setSmallIcon(R.drawable.ic_stat_notify_incall)
        val voipCallActivityIntent =
            Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass())
        //Make notification a different color for Bria
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Tints and colourises the notification with the brand colour.
            builder.setColor(mBranding.getColorBrandTint().value)
            builder.setColorized(true)
        }
        // The content intent opens the call activity with this action when the notification body
        // is tapped.
        voipCallActivityIntent.action = "com.lanvino.voip.action.ACTIVE_CALL"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            val pendingIntent = PendingIntent.getActivity(
                    mAppContext, notificationID,
                    voipCallActivityIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.setContentIntent(pendingIntent)
        }
        builder.setCategory(Notification.CATEGORY_CALL)
        if (notificationType == ENotificationType.IncomingCall ||
                notificationType == ENotificationType.IncomingCallSilent
        ) {
            //check is screen interactive
            val isScreenInteractive = mSystemServices.powerManager.isInteractive
            Log.d(TAG, "updateIncomingPhoneNotification: isInteractive $isScreenInteractive")
            //create intent to start call screen
            val fullScreenIntent =
                if (isScreenInteractive == false && !BriaGraph.settings.getBool(ESetting.SuppressCallUI))
                    Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass())
                else
                    Intent()

            val fullScreenPendingIntent = PendingIntent.getActivity(
                mAppContext,
                notificationID,
                fullScreenIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
            builder.setFullScreenIntent(fullScreenPendingIntent, true)
            //for android 12 and above show different buttons
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                addActionButtonsForAndroidS(callInfo, notificationID, builder, avatar)
            } else {
                //for android before 12
                addActionButtons(callInfo, notificationID, builder, avatar)
            }
        }

        return builder.build()
    }

    //for android 12 and above
    @RequiresApi(Build.VERSION_CODES.S)
    private fun addActionButtonsForAndroidS(
        callInfo: CallInfo,
        notificationID: Int,
        builder: Notification.Builder,
        avatar: Avatar?
    ) {
        //set "decline" action
        //create intent to decline call
        //Need unique intent creator
        val pendingIntentDecline: PendingIntent
        val mDeclineCallIntent = Intent(
                mAppContext,
                ModuleClassFinder.instance.getServiceClass()
        )
        mDeclineCallIntent.action = "NOTIFICATION_DECLINE_CALL"
        mDeclineCallIntent.putExtra(NOTIFICATION_DECLINE_CALL_ID_EXTRA, callInfo.getCallId())
        pendingIntentDecline = PendingIntent.getService(
            mAppContext,
            notificationID,
            mDeclineCallIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        //set "answer" action
        //create intent to answer call
        //Need unique intent creator
        val pendingIntentAnswer: PendingIntent
        val mAnswerCallIntent = Intent(
                mAppContext,
                ModuleClassFinder.instance.getServiceClass()
        )
        mAnswerCallIntent.action = "NOTIFICATION_ANSWER_CALL"
        mAnswerCallIntent.putExtra(NOTIFICATION_ANSWER_CALL_ID_EXTRA, callInfo.getCallId())
        // AVOID_WIZARD is set only on the answer intent; handleAction puts it again on the
        // activity intent it starts.
        mAnswerCallIntent.putExtra("AVOID_WIZARD", true)
        pendingIntentAnswer = PendingIntent.getService(
            mAppContext,
            notificationID,
            mAnswerCallIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val person: Person = Person.Builder()
            .setName(getContentText(callInfo))
            .setImportant(true)
            .apply {
                // The avatar is used only if it yields a bitmap, which is drawn as a circle.
                // Otherwise the Person has no icon.
                if (avatar != null) {
                    val bitmap: Bitmap? = NotificationHelper.getBitmap(avatar)
                    if (bitmap != null) {
                        setIcon(
                            Icon.createWithBitmap(
                                NotificationHelper.prepareCirclePhoto(
                                    bitmap,
                                    mAppContext
                                )
                            )
                        )
                    }
                }
            }
            .build()
        builder.addPerson(person)
        builder.setContentText(getContentTitle(callInfo))
        builder.setStyle(
            android.app.Notification.CallStyle.forIncomingCall(
                person,
                pendingIntentDecline,
                pendingIntentAnswer
            )
        )
    }

    /**
     * Used below Android 12. Decline is added before answer, and actions appear in the order they
     * are added. Unlike the CallStyle version, this sets the caller text as content text, the call
     * type as title, and the avatar as the large icon.
     */
    private fun addActionButtons(
        callInfo: CallInfo,
        notificationID: Int,
        builder: Notification.Builder,
        avatar: Avatar?
    ) {
        //set "decline" action
        //create intent to decline call
        //Need unique intent creator
        val pendingIntentDecline: PendingIntent
        val mDeclineCallIntent = Intent(
                mAppContext,
                ModuleClassFinder.instance.getServiceClass()
        )
        mDeclineCallIntent.action = "NOTIFICATION_DECLINE_CALL"
        mDeclineCallIntent.putExtra(NOTIFICATION_DECLINE_CALL_ID_EXTRA, callInfo.getCallId())
        pendingIntentDecline = PendingIntent.getService(
                mAppContext,
                notificationID,
                mDeclineCallIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val declineCallAction = Notification.Action.Builder(
                Icon.createWithResource(
                    mAppContext,
                    R.drawable.ic_notification_dissmis
                ),
                mAppContext.getString(R.string.tDecline),
                pendingIntentDecline
        ).build()
        builder.addAction(declineCallAction)

        //set "answer" action
        //create intent to answer call
        //Need unique intent creator
        val pendingIntentAnswer: PendingIntent
        val mAnswerCallIntent = Intent(
            mAppContext,
            ModuleClassFinder.instance.getServiceClass()
        )
        mAnswerCallIntent.action = "NOTIFICATION_ANSWER_CALL"
        mAnswerCallIntent.putExtra(NOTIFICATION_ANSWER_CALL_ID_EXTRA, callInfo.getCallId())
        pendingIntentAnswer = PendingIntent.getService(
                mAppContext,
                notificationID,
                mAnswerCallIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val answerCallAction = Notification.Action.Builder(
                Icon.createWithResource(
                    mAppContext,
                    R.drawable.ic_notification_answer
                ),
                mAppContext.getString(R.string.tAnswer),
                pendingIntentAnswer
        ).build()
        builder.addAction(answerCallAction)
        // The Person icon comes from the avatar's IconCompat, while the large icon below comes
        // from its circular bitmap. Both are skipped when no avatar is given.
        val person: Person = Person.Builder()
                .setName(getContentText(callInfo))
                .setImportant(true)
                .setIcon(avatar?.toIconCompat(mAppContext)?.toIcon(mAppContext))
                .build()
        if (avatar != null) {
            val bitmap: Bitmap? = NotificationHelper.getBitmap(avatar)
            if (bitmap != null) {
                builder.setLargeIcon(
                        Icon.createWithBitmap(
                                NotificationHelper.prepareCirclePhoto(
                                        bitmap,
                                        mAppContext
                                )
                        )
                )
            }
        }
        builder.addPerson(person)
        builder.setContentText(getContentText(callInfo))
        builder.setContentTitle(getContentTitle(callInfo))

    }

    /**
     * Every post goes through here: new calls, screen off, quick response and shush. While the
     * call activity is focused and not in picture-in-picture, nothing is posted unless this call
     * was shushed. In that case callFocusedAndShushed forces the silent type without heads-up. The
     * id comes from the call id, so each post replaces the previous one for the same call.
     */
    private fun updateIncomingPhoneNotification(callInfo: CallInfo?, avatar: Avatar?) {
        if (callInfo == null) {
            Log.e(TAG, "No call info.")
            return
        }
        Log.d(
                TAG,
                "updateIncomingPhoneNotification for call id: " + callInfo.getCallId()
        )
        var callFocusedAndShushed = false
        val topActivity = AbstractActivity.getFocusedActivity()
        if (topActivity != null) {
            if (!AndroidUtils.isInPictureInPictureMode(topActivity)) {
                if (topActivity.javaClass == ModuleClassFinder.instance.getCallActivityClass()) {
                    //Call activity is focused: skip the notification unless the call has been shushed
                    if (callInfo.getCallId() != mShushedCallId) {
                        Log.d(TAG, "Call activity is shown, skipping notification.")
                        return
                    }
                    callFocusedAndShushed = true
                }
            }
        }

        val notificationType = getNotificationType(callInfo, callFocusedAndShushed)
        val notificationID =
                NotificationHelper.generateIncomingCallNotificationId(callInfo.getCallId())
        Log.d(
                TAG,
                "updateIncomingPhoneNotification: call status: " + callInfo.getState() +
                        " notificationID = " + notificationID
        )

          val notification = getNotificationForAndroidOAndAbove(
              callInfo,
              notificationType,
              notificationID,
              avatar
          )

        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or the user
        // acts on it. This is why it has to be cancelled when the call is answered or ends.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT
        NotificationHelper.postNotification(notificationID, notification, mNotificationManager)
        // The type posted last is recorded under this id in NotificationHelper.
        NotificationHelper.addToActiveMap(notificationType, notificationID)
    }

    /**
     * True only on Android 10 or later, while the app is in the background and lacks the overlay
     * permission. It is consulted only for calls that no other rule in getNotificationType has
     * already matched.
     */
    private fun mustUseHeadsUp(): Boolean {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && BriaGraph.backgroundOrForegroundObservable.getCurrentState() === BackgroundOrForegroundState.Background
                && !BriaGraph.permissionChecker.getSpecialPermissions().canDrawOverlays())
    }

    /**
     * Looks up the contact synchronously on the caller's thread. Returns null when
     * CallerIdContactsMatching is off or no contact matches. The screen-off receiver and the
     * delayed shush re-post use it.
     */
    fun getContactAvatar(callInfo: CallInfo): Avatar?{
        var avatar: Avatar? = null
        //If the user wants, match with contact profiles
        if (mSettings.getBool(ESetting.CallerIdContactsMatching) == true) {
            //Contact matching can theoretically be computationally intensive
            val result = mFindContactByNumber.apply(callInfo.getSearchData())
            if (result != null) {
                avatar = result.getAvatar()
            }
        }
        return avatar
    }

    /**
     * Only incoming calls are handled. A contact match renames the CallInfo itself, which changes
     * the text getContentText produces, but only while the call UI is not active. The gravity
     * listener is registered even when SuppressCallUI blocks the notification.
     */
    override fun onNewCall(newCall: CallInfo, first: Boolean) {
        if (newCall.isIncoming()) {
            Log.d(
                TAG,
                "onNewCall: call id:" + newCall.getCallId()
            )
            var avatar: Avatar? = null
            //If the user wants, match with contact profiles
            if (mSettings.getBool(ESetting.CallerIdContactsMatching) == true) {
                //Contact matching can theoretically be computationally intensive
                val trace: PerfLog.Trace =
                    PerfLog.startTrace("NotificationIncomingCall#ContactMatching")
                // The lookup is timed with a PerfLog trace and runs before the notification is
                // posted, so a slow lookup delays the first ring.
                val result = mFindContactByNumber.apply(newCall.getSearchData())
                trace.stopAndPrintToLog()
                if (result != null) {
                    //Check if call activity is focused, if so do not update notification, because call ui provides this info
                    val isCallUIActive : Boolean = mIsCallUIActive!!
                    if(!isCallUIActive){
                        newCall.setRemoteDisplayName(result.getDisplayName())
                        avatar = result.getAvatar(); //com.lanvino.common.ui.Avatar class! Do not confuse with com.lanvino.common.controller.settings.Avatar
                        Log.d(
                            TAG,
                            "onNewCall: contacts found, newCall id: " + newCall.getCallId()
                        )
                    }else{
                        Log.d(
                            TAG,
                            "onNewCall: contacts found, newCall id: " + newCall.getCallId() +
                                    "call UI is active, do not update incoming notification"
                        )
                    }
                }
            }

            //display the notification
            if(!BriaGraph.settings.getBool(ESetting.SuppressCallUI)) {
                updateIncomingPhoneNotification(newCall, avatar)
            }

            mSensorManager?.registerListener(
                mSensorListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }
    }

    /**
     * Only the change to ACTIVE is handled: the call was answered elsewhere, so its ringing
     * notification is removed. The sensor listener stays registered until onCallEnded.
     */
    override fun onCallUpdated(call: CallInfo) {
        if (call.getState() == CallInfo.ECallState.ACTIVE) {
            val callStatus = call.getState()
            val notificationID =
                NotificationHelper.generateIncomingCallNotificationId(call.getCallId())
            Log.d(
                TAG,
                "onCallUpdated: call state: " + callStatus +
                        " notificationID: " + notificationID
            )
            cancelIncomingNotification(call.getCallId())
        }
    }

    /**
     * Nothing is tracked here. getNotificationType asks callsApiImpl for the active call each time
     * it builds a notification.
     */
    override fun onActiveCallChanged(newActiveCall: CallInfo) {
    }

    /**
     * Runs for every ended call, not only incoming ones. It stops the sensor and resets the facing
     * to None, so the next call needs a new face-up reading before a flip counts.
     */
    override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
        val callStatus = endedCall.getState()
        val notificationID =
            NotificationHelper.generateIncomingCallNotificationId(endedCall.getCallId())
        Log.d(
                TAG,
                "onCallEnded: call state: " + callStatus + " notificationID: " + notificationID
        )
        cancelIncomingNotification(endedCall.getCallId())

        mSensorManager?.unregisterListener(mSensorListener)
        mCurrentFacing = ESensorDevice.None
    }

    override fun onCallRecordingStartRequested() {
    }


    override fun onCallRecordingStatusChanged() {
    }

    override fun onCallIdUpdated(oldCallId: Int, newCallId: Int) {
    }

    override fun onOutputChanged(output: EPhoneAudioOutput) = Unit

    /**
     * A call may have been posted under different types across re-posts, so all four types are
     * cancelled for its notification id.
     */
    private fun cancelIncomingNotification(incomingCallID: Int) {
        val notificationID = NotificationHelper.generateIncomingCallNotificationId(incomingCallID)
        //Cancel the notifications that have been pushed as incoming calls
        NotificationHelper.cancelNotifications(
            notificationID,
            ENotificationType.IncomingCall,
            mNotificationManager
        )
        NotificationHelper.cancelNotifications(
            notificationID,
            ENotificationType.IncomingCallWithoutHeadsUp,
            mNotificationManager
        )
        NotificationHelper.cancelNotifications(
            notificationID,
            ENotificationType.IncomingCallSilentWithoutHeadsUp,
            mNotificationManager
        )
        NotificationHelper.cancelNotifications(
            notificationID,
            ENotificationType.IncomingCallSilent,
            mNotificationManager
        )
    }

    /**
     * The receiver is registered on the application context for three actions, although it acts
     * only on screen off.
     */
    private fun listenForScreenTurningOff() {
        val mFilterScreenOff =
            IntentFilter()
        mFilterScreenOff.addAction(Intent.ACTION_SCREEN_OFF)
        mFilterScreenOff.addAction(Intent.ACTION_SCREEN_ON)
        mFilterScreenOff.addAction(Intent.ACTION_USER_PRESENT)

        //android 13 call registerReceiver on context with receiver's Flag
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // RECEIVER_NOT_EXPORTED stops other apps from sending to this receiver. The screen
            // broadcasts come from the system and still arrive.
            mAppContext.registerReceiver(
                    mScreenOff,
                    mFilterScreenOff,
                    Context.RECEIVER_NOT_EXPORTED
            )
        }else{
            mAppContext.registerReceiver(
                    mScreenOff,
                    mFilterScreenOff
            )
        }

    }

    /**
     * None is set after a call ends. The field starts as null before any sensor reading.
     */
    enum class ESensorDevice {
        None,
        FaceDown,
        FaceUp
    }

    companion object {
        /**
         * Fixed ids for the two silent channels. Unlike the ringing channels, these are never
         * renamed, because their sound is always off.
         */
        private const val SILENCE_INCOMING_PUSH_NOTIFICATION_CHANNEL_ID =
            "incoming_calls_silent_channel_id"
        private const val SILENCE_INCOMING_PUSH_NOTIFICATION_CHANNEL_ID_analogous_to_heads_up_off =
            "incoming_calls_silent_without_headsup_channel_id"
    }
}
