package com.lanvino.common.pushtotalk

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.aina.AinaPttVoiceResponderRxLe
import com.lanvino.common.pushtotalk.aina.IAinaPttVoiceResponder
import com.lanvino.common.pushtotalk.aina.IAinaPttVoiceResponder.Button
import com.lanvino.common.pushtotalk.aina.IAinaPttVoiceResponder.Led
import com.lanvino.common.pushtotalk.aina.PttAccessoryBleClient
import com.polidea.rxandroidble2.RxBleClient
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushToTalkTest {
    private val told = ArrayList<Any>()
    private val observer = object : IAinaPttVoiceResponder.IObserver {
        override fun stateChanged(state: String) {
            told.add(state)
        }

        override fun buttonsPressedChanged(buttons: Set<Button>) {
            told.add(buttons)
        }
    }

    @After
    fun resetSchedulers() = RxJavaPlugins.reset()

    private fun responder(accessory: RxBleClient) = AinaPttVoiceResponderRxLe(BriaGraph.application, accessory)

    @Test
    fun enablingPushToTalkStartsTheAccessoryAndKeepsItsHeldButtons() {
        assertNotNull(BriaGraph.pushToTalk)
        val accessory = PttAccessoryBleClient("Aina PTT Voice Responder", "00:11:22:33:44:55")
        val pushToTalk = PushToTalk(BriaGraph.settings, responder(accessory))

        accessory.hold(Button.Ptt)
        assertEquals(emptySet<Button>(), pushToTalk.heldButtonsStateFlow.value)

        BriaGraph.settings.set(ESetting.PushToTalkEnabled, true)
        accessory.hold(Button.Ptt, Button.Emergency)
        assertEquals(setOf(Button.Ptt, Button.Emergency), pushToTalk.heldButtonsStateFlow.value)

        BriaGraph.settings.set(ESetting.PushToTalkEnabled, false)
        assertEquals(emptySet<Button>(), pushToTalk.heldButtonsStateFlow.value)
        accessory.hold(Button.Function)
        assertEquals(emptySet<Button>(), pushToTalk.heldButtonsStateFlow.value)
    }

    @Test
    fun theAccessoryIsFoundByNameReportsHeldButtonsTakesLedColoursAndStops() {
        val unnamed = PttAccessoryBleClient(null, "00:11:22:33:44:66")
        val other = responder(unnamed)
        other.start(observer)
        other.colorLed(Led.Red)
        assertEquals(listOf("Scanning for device."), told)
        assertEquals(emptyList<Byte>(), unnamed.ledWrites)
        other.stop()
        told.clear()

        val accessory = PttAccessoryBleClient("my aina headset", "00:11:22:33:44:55")
        val responder = responder(accessory)
        responder.start(observer)
        responder.start(object : IAinaPttVoiceResponder.IObserver by observer {})
        accessory.hold(Button.Ptt, Button.Function)
        accessory.hold()
        responder.colorLed(Led.Red)
        responder.colorLed(Led.Green)
        responder.stop()
        responder.stop()
        accessory.hold(Button.Ptt)

        assertEquals(listOf("Scanning for device.", "Establishing connection.", "Ready and listening.",
            setOf(Button.Ptt, Button.Function), emptySet<Button>(), "Stopped."), told)
        assertEquals(listOf(Led.Red.code, Led.Green.code), accessory.ledWrites)
    }

    @Test
    fun bluetoothOffTearsDownAndALostLinkRestartsOnceBluetoothEventsSettle() {
        val time = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { time }
        val accessory = PttAccessoryBleClient("AINA", "00:11:22:33:44:55")
        val responder = responder(accessory)
        responder.start(observer)

        accessory.setState(RxBleClient.State.BLUETOOTH_NOT_ENABLED)
        responder.colorLed(Led.Red)
        accessory.hold(Button.Ptt)
        assertEquals(emptyList<Byte>(), accessory.ledWrites)
        accessory.setState(RxBleClient.State.READY)
        told.clear()

        accessory.loseLink()
        assertEquals(listOf<Any>(emptySet<Button>()), told)
        BriaGraph.application.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
        time.advanceTimeBy(4, TimeUnit.SECONDS)
        BriaGraph.application.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
        time.advanceTimeBy(4, TimeUnit.SECONDS)
        assertEquals(1, told.size)
        time.advanceTimeBy(1, TimeUnit.SECONDS)
        accessory.hold(Button.Ptt)

        assertEquals(listOf(emptySet<Button>(), "Scanning for device.", "Establishing connection.",
            "Ready and listening.", setOf(Button.Ptt)), told)
    }
}
