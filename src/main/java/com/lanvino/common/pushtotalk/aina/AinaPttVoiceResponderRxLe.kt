/*
 * Connects to a push-to-talk headset over Bluetooth LE, turns its button notifications into sets
 * of pressed buttons for an observer, and writes its LED color. start registers a broadcast
 * receiver and calls startCore, which watches the adapter state. When the adapter is READY it
 * scans for a device by name, connects, and subscribes to the buttons characteristic. Adapter and
 * audio broadcasts feed a debounced restart that runs while the responder should be running but is
 * not connected. Before any subscription is replaced, the previous one is disposed, and stop
 * disposes all of them.
 */
package com.lanvino.common.pushtotalk.aina

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import com.lanvino.common.util.Log
import com.polidea.rxandroidble2.LogConstants
import com.polidea.rxandroidble2.LogOptions
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import kotlin.experimental.and

class AinaPttVoiceResponderRxLe(private val application: Application) : IAinaPttVoiceResponder {
    companion object {
        private const val TAG = "AinaPttVoiceRespRxLe"
    }

    private var rxBleClient = RxBleClient.create(application)
    private var stateDisposable: Disposable? = null
    private var connectionDisposable: Disposable? = null
    private var connectionStateDisposable: Disposable? = null
    private var deviceScanDisposable: Disposable? = null
    private var buttonsDisposable: Disposable? = null
    private var ledDisposable: Disposable? = null

    private var rxBleConnection: RxBleConnection? = null
    /**
     * Set true once button notifications are subscribed, and false on scan or notification errors,
     * non-READY adapter states and stop; the debounced restart reads it.
     */
    private var isConnected: Boolean = false
    private var observer: IAinaPttVoiceResponder.IObserver? = null
    /**
     * Makes repeated start or stop calls no-ops, and stops the debounced restart from running
     * after stop.
     */
    private var shouldBeStarted = false

    /**
     * Carries only "something happened" signals; the emitted objects are never read, only their
     * timing.
     */
    private val bluetoothEventsSubject = PublishSubject.create<Any>()

    private val bluetoothEventsBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "onReceive $intent")
            bluetoothEventsSubject.onNext(Any())
        }
    }

    // Once Bluetooth events settle, restart if we should be running but are not connected. The
    // restart runs on the main thread, as start and stop do.
    private val bluetoothEventRestartDisposable = bluetoothEventsSubject
        .debounce(5, TimeUnit.SECONDS, Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            // The subscription lives as long as the object, so after stop this shouldBeStarted
            // check is what keeps broadcasts from starting it again.
            if (!isConnected && shouldBeStarted) {
                Log.i(TAG, "Restarting.")
                startCore()
            }
        }, {
            Log.fail(TAG, it)
        })


    init {
        // Sets library-wide logging to debug level, with full MAC addresses, UUIDs and attribute
        // values.
        RxBleClient.updateLogOptions(
            LogOptions.Builder().setLogLevel(LogConstants.DEBUG).setMacAddressLogSetting(LogConstants.VERBOSE).setUuidsLogSetting(
                LogConstants.VERBOSE).setShouldLogAttributeValues(true).build()
        )
    }

    override fun bluetoothPermissionGranted() {
    }

    override fun locationPermissionGranted() {
    }

    @SuppressLint("MissingPermission")
    override fun start(observer: IAinaPttVoiceResponder.IObserver) {
        // A second start while running is ignored, and the first observer is kept.
        if (shouldBeStarted) return

        Log.d(TAG, "Starting.")

        shouldBeStarted = true
        this.observer = observer

        // Connection, bond, adapter, headset and audio events each feed the restart debounce; the
        // handler never looks at which action arrived.
        val filter = IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)

        // On API 33 and later the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(bluetoothEventsBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(bluetoothEventsBroadcastReceiver, filter);
        }
        startCore()
    }

    @SuppressLint("MissingPermission")
    private fun startCore() {
        // Clears every earlier subscription, so a debounced restart cannot leave a second scan or
        // connection running beside a new one.
        stateDisposable?.dispose()
        deviceScanDisposable?.dispose()
        connectionDisposable?.dispose()
        connectionStateDisposable?.dispose()
        buttonsDisposable?.dispose()
        ledDisposable?.dispose()

        // startWith emits the current state, so an adapter that is already READY scans at once.
        // distinctUntilChanged drops the library's repeat of that same READY, so the scan does not
        // run twice.
        stateDisposable = rxBleClient.observeStateChanges()
            .startWith(rxBleClient.state).distinctUntilChanged()
            .subscribe({
                Log.d(TAG, "State: $it")

                when (it) {
                    RxBleClient.State.READY -> {
                        scanForDevice()
                    }

                    else -> {
                        // Any state other than READY is passed to the observer by name, all
                        // buttons are reported released, and the connection is torn down.
                        observer?.stateChanged(it.toString())
                        observer?.buttonsPressedChanged(emptySet())

                        deviceScanDisposable?.dispose()
                        connectionDisposable?.dispose()
                        connectionStateDisposable?.dispose()
                        buttonsDisposable?.dispose()
                        ledDisposable?.dispose()

                        // With the connection gone, colorLed returns early until a new connection
                        // is made.
                        rxBleConnection = null
                        isConnected = false
                    }
                }
            }, {
                Log.e(TAG, "stateDisposable", it)
            })
    }

    private fun scanForDevice() {
        observer?.stateChanged("Scanning for device.")

        val scanSettings: ScanSettings =
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build()
        // The filter matches everything; headset selection is done by name further down.
        val scanFilter: ScanFilter = ScanFilter.Builder().build()

        Log.d(TAG, "Starting scan.")

        deviceScanDisposable?.dispose()

        deviceScanDisposable = rxBleClient
            .scanBleDevices(scanSettings, scanFilter)
            .doOnNext {
                Log.d(TAG, "Found ${it.bleDevice.name} ${it.bleDevice.macAddress}")
            }
            .filter {
                // Unnamed devices are dropped; the name needs only to contain the headset name, in
                // any letter case.
                it.bleDevice.name != null && it.bleDevice.name!!.contains(AinaPttVoiceResponderConstants.AINA_HEADSET_NAME, ignoreCase = true)
            }
            .map { it.bleDevice }
            .take(15, TimeUnit.SECONDS)
            .take(1)
            .subscribe({
                Log.i(TAG, "Device found: ${it.name}")
                establishConnection(it)
            }, {
                Log.e(TAG, "deviceScanDisposable", it)
                // Clearing isConnected leaves the debounced restart free to retry.
                isConnected = false
            })
    }

    private fun establishConnection(rxBleDevice: RxBleDevice) {
        observer?.stateChanged("Establishing connection.")

        connectionStateDisposable?.dispose()
        // Used only for logging connection state changes.
        connectionStateDisposable = rxBleDevice.observeConnectionStateChanges()
            .startWith(rxBleDevice.connectionState)
            .subscribe({
                Log.i(TAG, "Connection state: $it")
            }, {
                Log.e(TAG, "connectionStateDisposable", it)
            })

        connectionDisposable?.dispose()
        // autoConnect is false. The connection stays open while this subscription lives, so
        // disposing connectionDisposable closes it.
        connectionDisposable = rxBleDevice.establishConnection(false).subscribe({
            rxBleConnection = it
            subscribeToButtons(it)
        }, {
            Log.e(TAG, "connectionDisposable", it)
            rxBleConnection = null
        })
    }

    private fun subscribeToButtons(rxBleConnection: RxBleConnection) {
        observer?.stateChanged("Ready and listening.")
        // isConnected is set as soon as the subscription is made, before any notification arrives.
        isConnected = true

        buttonsDisposable?.dispose()
        // setupNotification emits an inner Observable of notification payloads; flatMap flattens
        // it into a plain stream of byte arrays.
        buttonsDisposable = rxBleConnection.setupNotification(AinaPttVoiceResponderConstants.LE.BUTTONS_CHARACTERISTIC_UUID)
            .flatMap {
                it
            }.subscribe({
                handleButtonsNotification(it)
            }, {
                Log.e(TAG, "buttonsDisposable", it)
                // A notification error marks the device disconnected and reports every button
                // released, so no press is left stuck.
                isConnected = false
                observer?.buttonsPressedChanged(emptySet())
            })
    }

    private fun handleButtonsNotification(bytes: ByteArray) {
        // The first byte is a bitmask of the pressed buttons.
        val code = bytes[0]
        // A button counts as pressed only when all bits of its leCode are set. For example, code
        // 0b0101 matches leCode 0b0001 but not 0b0011, because 0b0011 and 0b0101 gives 0b0001.
        val buttonsPressed = IAinaPttVoiceResponder.Button.values().filter { (it.leCode.and(code) == it.leCode) }.toSet()

        Log.d(TAG, "Buttons pressed: $buttonsPressed")

        observer?.buttonsPressedChanged(buttonsPressed)
    }

    @SuppressLint("MissingPermission")
    override fun stop() {
        // Stopping while not started does nothing.
        if (!shouldBeStarted) return
        shouldBeStarted = false

        Log.d(TAG, "Stopping.")

        observer?.stateChanged("Stopped.")
        observer = null

        // unregisterReceiver throws if the receiver is not registered; the exception is logged and
        // stop goes on.
        try {
            application.unregisterReceiver(bluetoothEventsBroadcastReceiver)
        } catch (e: Exception) {
            Log.e(TAG, "stop", e)
        }

        ledDisposable?.dispose()
        buttonsDisposable?.dispose()
        stateDisposable?.dispose()
        connectionStateDisposable?.dispose()
        connectionDisposable?.dispose()
        deviceScanDisposable?.dispose()

        isConnected = false
    }

    @SuppressLint("MissingPermission")
    override fun colorLed(color: IAinaPttVoiceResponder.Led) {
        Log.d(TAG, "Color to $color")

        // Copied to a local, so the null check and the write use the same connection.
        val rxBleConnection = this.rxBleConnection
        if (rxBleConnection == null) {
            Log.d(TAG, "Not ready.")
            return
        }

        val bytesToWrite = byteArrayOf(color.code)
        // Only the most recent color write is kept; an earlier write still in flight is disposed.
        ledDisposable?.dispose()
        ledDisposable = rxBleConnection.writeCharacteristic(AinaPttVoiceResponderConstants.LE.LEDS_CHARACTERISTIC_UUID, bytesToWrite).subscribe({
        }, {
            Log.e(TAG, "colorLed", it)
        })
    }
}
