package com.lanvino.common.pushtotalk.aina

import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.RxBleScanResult
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.polidea.rxandroidble2.exceptions.BleScanException
import com.polidea.rxandroidble2.scan.BackgroundScanner
import com.polidea.rxandroidble2.scan.IsConnectable
import com.polidea.rxandroidble2.scan.ScanCallbackType
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.lang.reflect.Proxy
import java.util.UUID

/**
 * Stand-in for the push-to-talk accessory, a Bluetooth LE device that cannot be had here: an
 * RxBleClient whose radio reaches one accessory advertising [advertisedName]. It keeps the adapter state,
 * connects, notifies the held buttons on the BUTTONS characteristic (one byte, a bitmask of
 * leCodes), keeps each byte written to the LEDS characteristic, and can lose the link. Only the
 * members the responder calls do anything; the others throw.
 */
class PttAccessoryBleClient(private val advertisedName: String?, private val address: String) : RxBleClient() {
    private val adapterState = BehaviorSubject.createDefault(State.READY)
    private val linkState = BehaviorSubject.createDefault(RxBleConnectionState.DISCONNECTED)
    private val buttons = PublishSubject.create<ByteArray>()
    private val linkLost = PublishSubject.create<Any>()

    /** The LED bytes written to the accessory, oldest first. */
    val ledWrites = ArrayList<Byte>()

    /** Sets the adapter's state, as when the user turns Bluetooth off or on. */
    fun setState(state: State) {
        adapterState.onNext(state)
        if (state != State.READY) linkLost.onNext(Unit)
    }

    /** The user holds [held] (none: all released); the accessory notifies them if connected. */
    fun hold(vararg held: IAinaPttVoiceResponder.Button) {
        buttons.onNext(byteArrayOf(held.fold(0) { mask, button -> mask or button.leCode.toInt() }.toByte()))
    }

    /** The accessory goes out of range: the connection and its notifications fail. */
    fun loseLink() = linkLost.onNext(Unit)

    private fun <T> lostLink(): Observable<T> =
        linkLost.take(1).flatMap { Observable.error<T>(BleDisconnectedException(address)) }

    private val connection = object : RxBleConnection by unsupported() {
        override fun setupNotification(uuid: UUID): Observable<Observable<ByteArray>> {
            if (uuid != AinaPttVoiceResponderConstants.LE.BUTTONS_CHARACTERISTIC_UUID) {
                return Observable.error(IllegalArgumentException("No notifying characteristic $uuid"))
            }
            return Observable.just<Observable<ByteArray>>(buttons.hide()).concatWith(Observable.never()).mergeWith(lostLink())
        }

        override fun writeCharacteristic(uuid: UUID, bytes: ByteArray): Single<ByteArray> = Single.fromCallable {
            require(uuid == AinaPttVoiceResponderConstants.LE.LEDS_CHARACTERISTIC_UUID) { "No writable characteristic $uuid" }
            check(linkState.value == RxBleConnectionState.CONNECTED) { "Not connected" }
            ledWrites.add(bytes[0])
            bytes
        }
    }

    private val device = object : RxBleDevice by unsupported() {
        override fun getName(): String? = advertisedName

        override fun getMacAddress(): String = address

        override fun observeConnectionStateChanges(): Observable<RxBleConnectionState> =
            linkState.distinctUntilChanged().skip(1)

        override fun getConnectionState(): RxBleConnectionState = linkState.value!!

        override fun establishConnection(autoConnect: Boolean): Observable<RxBleConnection> = Observable.defer {
            linkState.onNext(RxBleConnectionState.CONNECTED)
            Observable.just<RxBleConnection>(connection).concatWith(Observable.never()).mergeWith(lostLink())
        }.doFinally { linkState.onNext(RxBleConnectionState.DISCONNECTED) }
    }

    override fun observeStateChanges(): Observable<State> = adapterState.distinctUntilChanged().skip(1)

    override fun getState(): State = adapterState.value!!

    override fun scanBleDevices(scanSettings: ScanSettings, vararg scanFilters: ScanFilter): Observable<ScanResult> {
        if (state != State.READY) return Observable.error(BleScanException(BleScanException.BLUETOOTH_DISABLED))
        val advertised = ScanResult(device, -50, System.nanoTime(), ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES, null, IsConnectable.CONNECTABLE)
        return Observable.just(advertised).concatWith(Observable.never())
    }

    override fun getBleDevice(macAddress: String): RxBleDevice = throw UnsupportedOperationException()

    override fun getBondedDevices(): Set<RxBleDevice> = throw UnsupportedOperationException()

    override fun getConnectedPeripherals(): Set<RxBleDevice> = throw UnsupportedOperationException()

    override fun scanBleDevices(vararg filterServiceUUIDs: UUID): Observable<RxBleScanResult> = throw UnsupportedOperationException()

    override fun getBackgroundScanner(): BackgroundScanner = throw UnsupportedOperationException()

    override fun isScanRuntimePermissionGranted(): Boolean = true

    override fun isConnectRuntimePermissionGranted(): Boolean = true

    override fun getRecommendedScanRuntimePermissions(): Array<String> = emptyArray()

    override fun getRecommendedConnectRuntimePermissions(): Array<String> = emptyArray()
}

/** An instance of interface [T] whose every method throws; the stand-in overrides what it serves. */
private inline fun <reified T> unsupported(): T = T::class.java.cast(
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
        throw UnsupportedOperationException(method.name)
    }
)
