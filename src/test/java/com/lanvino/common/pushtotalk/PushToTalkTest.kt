/*
 * Tests the push-to-talk accessory path under Robolectric's Bluetooth shadows. holdButtons grants
 * the needed permissions, turns on location and Bluetooth, and enables push-to-talk. It then
 * answers the app's LE scan with one unnamed device and the named accessory. On the connection the
 * app opens, it publishes a service with a notifying buttons characteristic and a writable LED
 * characteristic. The GATT callback is driven by hand, first connected and then button changes,
 * until BriaGraph.pushToTalk reports both buttons held. The tests check LED writes and the release
 * of held buttons when the setting or Bluetooth goes off.
 */
package com.lanvino.common.pushtotalk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.location.LocationManager
import com.lanvino.common.controller.broadworks.waitFor
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.aina.AinaPttVoiceResponderConstants.LE
import com.lanvino.common.pushtotalk.aina.IAinaPttVoiceResponder.Button
import com.lanvino.common.pushtotalk.aina.IAinaPttVoiceResponder.Led
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import kotlin.experimental.or

/** The push-to-talk accessory, played by Robolectric's Bluetooth shadows, reached through the app's own responder. */
@RunWith(RobolectricTestRunner::class)
class PushToTalkTest {
    private val app = BriaGraph.application
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /** Push-to-talk switched on finds the accessory, which then notifies two held buttons. */
    private fun holdButtons(): BluetoothGatt {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)!!).setLocationEnabled(true)
        shadowOf(adapter).setEnabled(true)
        // Switching the setting on is what makes the app start scanning.
        BriaGraph.settings.set(ESetting.PushToTalkEnabled, true)

        // What the radio hears: a device with no name, then the accessory with its name.
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // The app registers its scan callback asynchronously, so the results below wait until one
        // exists.
        waitFor("the scan") { scanner.scanCallbacks.isNotEmpty() }
        // The scan record is built by reflection from raw bytes and reused for both results.
        val flags = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, byteArrayOf(2, 1, 6)) as ScanRecord
        for ((address, name) in listOf("00:11:22:33:44:66" to null, "00:11:22:33:44:55" to "my aina headset")) {
            shadowOf(adapter.getRemoteDevice(address)).setName(name)
            // Each result comes with signal strength -50 and timestamp 0.
            scanner.scanCallbacks.first().onScanResult(1, ScanResult(adapter.getRemoteDevice(address), flags, -50, 0))
        }
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        waitFor("the connection") { shadowOf(device).bluetoothGatts.isNotEmpty() }
        // The unnamed device is never connected; only the accessory matched by name gets a GATT.
        assertTrue(shadowOf(adapter.getRemoteDevice("00:11:22:33:44:66")).bluetoothGatts.isEmpty())

        // The accessory's service: held buttons notified, the LED written.
        val gatt = shadowOf(device).bluetoothGatts.first()
        val buttons = BluetoothGattCharacteristic(LE.BUTTONS_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        buttons.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(buttons)
        service.addCharacteristic(BluetoothGattCharacteristic(LE.LEDS_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        shadowOf(gatt).addDiscoverableService(service)
        // Lets notifications on the buttons characteristic reach the app's callback.
        shadowOf(gatt).allowCharacteristicNotification(buttons)
        // The connection is reported by calling the app's callback directly, which leads it to
        // discover the service above.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)

        // Both held buttons are reported in one byte, their codes combined by bitwise OR.
        buttons.value = byteArrayOf(Button.Ptt.leCode or Button.Emergency.leCode)
        waitFor("the held buttons") {
            // The change is resent on every poll, so it also counts if the app subscribed after
            // the first one.
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, buttons)
            BriaGraph.pushToTalk.heldButtonsStateFlow.value == setOf(Button.Ptt, Button.Emergency)
        }
        return gatt
    }

    @Test
    fun theAccessoryFoundByNameHandsItsHeldButtonsToPushToTalkAndTakesLedColours() {
        val gatt = holdButtons()
        BriaGraph.ainaPttVoiceResponder.colorLed(Led.Red)
        // The LED colour is written as the single byte Led.Red.code.
        waitFor("the LED") { shadowOf(gatt).latestWrittenBytes?.contentEquals(byteArrayOf(Led.Red.code)) == true }

        BriaGraph.settings.set(ESetting.PushToTalkEnabled, false)
        // Turning push-to-talk off empties the held set.
        assertEquals(emptySet<Button>(), BriaGraph.pushToTalk.heldButtonsStateFlow.value)
    }

    @Test
    fun bluetoothTurnedOffReleasesTheHeldButtons() {
        holdButtons()
        shadowOf(adapter).setEnabled(false)
        // Disabling the adapter alone is not enough; the STATE_OFF broadcast is what the app
        // reacts to.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        waitFor("the release") { BriaGraph.pushToTalk.heldButtonsStateFlow.value.isEmpty() }
        BriaGraph.settings.set(ESetting.PushToTalkEnabled, false) // before the broadcast's debounced restart
    }
}
