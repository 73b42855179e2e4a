/*
 * Mutes the microphone and stops local video capture during a call while the device lies face down
 * with a proximity reading under the limit, and restores them when the device turns face up or the
 * reading changes. The constructor wires everything only when the feature flag is on and both
 * sensors exist. The enabling setting then decides whether the phone observer is attached, and
 * call connect and end events start and stop the sensor streams. The fields wasMuted,
 * wasSendingVideo and inputDisabled are shared by disableMediaInput and enableMediaInput, so only
 * state changed here is undone.
 */
package com.lanvino.common.controller.phone

import android.app.Application
import android.hardware.SensorManager
import android.media.AudioManager

import com.lanvino.common.R
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.sdkwrapper.CallManager
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SoundManager
import com.lanvino.common.util.DeviceOrientationSensor
import com.lanvino.common.util.Log
import com.lanvino.common.util.ProximitySensor

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign

class CallControlByDeviceOrientation(
        private val application: Application,
        private val settings: Settings,
        private val phoneCtrl: PhoneController,
        private val videoCtrl: VideoController,
        private val callApi: CallsApiImpl,
        private val sensorManager: SensorManager,
        private val stackObserver: Observable<SipStackManager>) : ISettingsObserver {

    private val TAG = "CallControlByDeviceOrientation"

    /**
     * Set from each emission of the stack stream. playYouAreNowMutedSound reads soundManager, so a
     * mute sound before the first emission would throw for an uninitialized lateinit field.
     */
    private lateinit var manager: CallManager
    private lateinit var soundManager: SoundManager

    private val composite: CompositeDisposable = CompositeDisposable()

    private var proximity: ProximitySensor? = null
    private var orientation: DeviceOrientationSensor? = null

    /**
     * Threshold for proximity readings in the map step. While face down, a first reading under it
     * counts as covered.
     */
    private val PROXIMITY_LIMIT = 4.0f

    private var wasMuted = false
    private var wasSendingVideo = false
    /**
     * True only between a disableMediaInput that took effect and the next enableMediaInput. This
     * keeps the saved mute and video state from being overwritten.
     */
    private var inputDisabled = false
    /**
     * True while the sensor streams are subscribed, so repeated call events don't create a second
     * set of sensors.
     */
    private var listening = false

    private val phoneCtrlObserver = object : PhoneObserverAdapter() {

        override fun onCallConnected(numberOfCalls: Int) {
            // A second concurrent call finds listening true and reuses the running sensors.
            if (numberOfCalls > 0 && !listening) {
                connectToSensors()
            }
        }

        override fun onCallEnded(numberOfCalls: Int) {
            // Sensors stay up until the last call ends. A count above zero leaves them running.
            if (numberOfCalls == 0 && listening) {
                disconnectFromSensors()
                // reset saved state so the next call starts clean
                wasMuted = false
                wasSendingVideo = false
                inputDisabled = false
            }
        }

    }

    private var stackDisposable: Disposable? = null

    init {
        if (settings.getBool(ESetting.FeatureDisableCallMediaInputWhenFaceDown)
                && ProximitySensor.isSupported(sensorManager)
                && DeviceOrientationSensor.isSupported(sensorManager)) {

            Log.d(TAG, "Main feature is ON and all sensors are present on device. Attaching listeners")

            // Only the enabling setting is observed. The main feature flag is read only here.
            settings.attachWeakObserver(this, setOf(ESetting.DisableCallMediaInputWhenFaceDownEnabled))

            // Keeps the latest call and sound managers from the stack. Errors are only logged, and
            // an error ends this subscription.
            stackDisposable = stackObserver.subscribe({ stack ->
                manager = stack.callManager
                soundManager = stack.soundManager
            }, { t ->
                Log.d(TAG, "Error on stack stream", t)
            })

            // When the setting starts off, the observer is attached later by onSettingsChanged.
            if (settings.getBool(ESetting.DisableCallMediaInputWhenFaceDownEnabled)) {
                phoneCtrl.observable.attachWeakObserver(phoneCtrlObserver)
            }
        } else {
            Log.d(TAG, "Not all conditions are satisfied. Listeners are not attached")
        }
    }

    override fun onSettingsChanged(changedSettings: MutableSet<ESetting>) {
        if (settings.getBool(ESetting.DisableCallMediaInputWhenFaceDownEnabled)) {
            phoneCtrl.observable.attachWeakObserver(phoneCtrlObserver)
            // A call already running when the setting turns on gets no onCallConnected, so the
            // sensors are started here directly.
            if (phoneCtrl.activeCall != null) connectToSensors()
        } else {
            // Input is restored before the sensors go, so turning the setting off while face down
            // does not leave the microphone muted by this class.
            phoneCtrl.observable.detachObserver(phoneCtrlObserver)
            enableMediaInput()
            disconnectFromSensors()
        }
    }

    private fun disconnectFromSensors() {
        Log.d(TAG, "Disconnecting from sensors")

        // Disposing the subscriptions first stops the pipelines before their sensors are
        // destroyed. Unlike dispose, clear leaves the composite usable for the next
        // connectToSensors.
        composite.clear()

        // with captures the current sensor as this, so the field can be nulled inside the block
        // while the old object is destroyed.
        with(proximity) {
            this?.destroy()
            proximity = null
        }

        with(orientation) {
            this?.destroy()
            orientation = null
        }

        listening = false
    }

    private fun connectToSensors() {
        Log.d(TAG, "Connecting to sensors")

        proximity = ProximitySensor(sensorManager)
        orientation = DeviceOrientationSensor(sensorManager)

        // This separate stream is needed because the switchMap below emits nothing on face up and
        // so never calls enableMediaInput for that case.
        composite += orientation!!.changes().skip(1)
                .filter {
                    // the initial orientation is skipped; only a later turn to face up re-enables input
                    (it == DeviceOrientationSensor.Orientation.FaceUp)
                }
                .subscribe({
                    Log.d(TAG, "Orientation changed to face up enabling audio")
                    enableMediaInput()
                }, {
                    Log.bug(TAG, "Error on orientation stream " + it)
                })

        // while face down, the proximity stream decides whether media input is disabled
        composite += orientation!!.changes()
                .doOnNext({
                    Log.d(TAG, "Orientation changed to: " + it.name)
                })
                .switchMap {
                    if (it == DeviceOrientationSensor.Orientation.FaceUp) {
                        Log.d(TAG, "Orientation changed to face up sending empty emission")
                        Observable.empty<ProximitySensor.ProximityUpdate>()
                    } else {
                        Log.d(TAG, "Orientation changed to face down switching to proximity sensor stream")
                        proximity!!.changesWithPrevious()
                    }
                }
                .map {

                    // Example: a first reading of 2 gives true and disables input, while a first
                    // reading of 6 gives false.
                    return@map if (it.previous == null) {
                        Log.d(TAG, "Initial update")
                        val result = it.current < PROXIMITY_LIMIT
                        Log.d(TAG, "Result: $result")
                        result
                    } else {
                        Log.d(TAG, "Subsequent update")
                        // a rise from below the limit to above it still keeps input disabled
                        if (it.previous < PROXIMITY_LIMIT && it.current > PROXIMITY_LIMIT) {
                            Log.d(TAG, "Proximity was below limit on previous update: result = true")
                            true
                        } else {
                            // Examples: previous 6 then 3 gives true; previous 6 then 8 gives
                            // false; previous 3 then exactly 4 gives true because current <=
                            // limit.
                            Log.d(TAG, "Proximity was above limit on previous update: result = ${it.current <= PROXIMITY_LIMIT}")
                            it.current <= PROXIMITY_LIMIT
                        }
                    }
                }
                .subscribe({
                    // The inputDisabled guard in both methods turns repeated equal values into
                    // no-ops.
                    if (it) disableMediaInput() else enableMediaInput()
                }, {
                    Log.bug(TAG, "Error on main stream " + it)
                })

        listening = true
    }

    private fun disableMediaInput() {
        Log.d(TAG, "OFF")

        with(phoneCtrl.activeCall) {
            // Nothing is done without an active call unless a conference call is running.
            if (this == null && !phoneCtrl.isConferenceCall) return
            // Only the first disable saves the state: a second one would save this class's own mute.
            if (inputDisabled) return
            inputDisabled = true

            // The mute state is saved so enableMediaInput unmutes only a microphone that was live
            // before.
            wasMuted = phoneCtrl.isMicrophoneMuted
            if (!wasMuted) {
                phoneCtrl.setMicrophoneMute(true)

                // Play mute sound only in case of not VCCS call or in case of VCCS call if we were not muted.
                if (this != null && this.isVccsCall) {
                    val myStatus = ParticipantManager.getSelf()
                    if (myStatus == null || !myStatus.isMuted) {
                        playYouAreNowMutedSound()
                    }
                } else {
                    playYouAreNowMutedSound()
                }
            }

            if (this != null) {
                // Without video data for the call, the method returns here and leaves
                // wasSendingVideo as it was.
                val videoData = videoCtrl.getVideoData(callId) ?: return

                wasSendingVideo = videoData.sendLocalVideo
                if (wasSendingVideo) {
                    callApi.stopCapture()
                }
            }
        }
    }

    private fun enableMediaInput() {
        Log.d(TAG, "ON")

        with(phoneCtrl.activeCall) {
            if (this == null && !phoneCtrl.isConferenceCall) return
            // Nothing to restore unless input was disabled here, so a user's own mute stays.
            if (!inputDisabled) return
            inputDisabled = false

            // A microphone that was muted before input was disabled stays muted.
            if (!wasMuted) {
                phoneCtrl.setMicrophoneMute(false)
            }

            if (wasSendingVideo) {
                callApi.startCapture()
            }
        }
    }

    private fun playYouAreNowMutedSound() {
        val output = phoneCtrl.phoneAudioOutput
        // Plays the nowmuted raw resource, addressed by an android.resource URI for this package,
        // on the music stream through the current phone audio output.
        soundManager.playSound(output, AudioManager.STREAM_MUSIC,
                "android.resource://" + application.getPackageName() + "/" + R.raw.nowmuted,
                false)
    }
}
