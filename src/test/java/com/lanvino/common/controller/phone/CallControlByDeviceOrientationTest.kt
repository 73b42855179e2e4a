/*
 * Checks the face-down feature during calls. While a call is up and the setting is on, the app
 * listens to the gravity and proximity sensors, and face down with something near it mutes the
 * microphone and stops local video. Facing up or moving away undoes both. Readings are injected
 * through a shadow sensor manager whose gravity and proximity sensors exist from its creation, and
 * listeners are counted to show they exist only while a call is up and the setting is on.
 */
package com.lanvino.common.controller.phone

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import com.counterpath.sdk.SipCallApi
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.DeviceOrientationSensor
import com.lanvino.common.util.ProximitySensor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CallControlByDeviceOrientationTest.PhoneSensors::class])
class CallControlByDeviceOrientationTest {
    /** The host phone has gravity and proximity sensors from its start, before the app's. */
    @Implements(className = "android.hardware.SystemSensorManager")
    class PhoneSensors : ShadowSensorManager() {
        init {
            // Without these sensors getDefaultSensor would return null, and send would have no
            // sensor to build events for.
            addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY))
            addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY))
        }
    }

    private val sensors = BriaGraph.application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val engine = SipCallApi.get(BriaGraph.sipStackManager.sipPhone)
    private val phone = BriaGraph.phoneCtrl

    /** Listeners of the orientation and proximity sensors (the incoming-call notification has its own). */
    private fun orientationListeners() = shadowOf(sensors).listeners.count {
        it.javaClass.enclosingClass in setOf(DeviceOrientationSensor::class.java, ProximitySensor::class.java)
    }

    /**
     * Builds one event from the default sensor of the given type and the given values, and
     * delivers it to every listener registered on the manager.
     */
    private fun send(type: Int, vararg values: Float) =
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).build())

    /**
     * A gravity reading of -9.8 on z means the screen faces down; +9.8 means it faces up.
     */
    private fun faceDown() = send(Sensor.TYPE_GRAVITY, 0f, 0f, -9.8f)

    private fun faceUp() = send(Sensor.TYPE_GRAVITY, 0f, 0f, 9.8f)

    /**
     * The proximity value is a distance in centimetres.
     */
    private fun distance(centimetres: Float) = send(Sensor.TYPE_PROXIMITY, centimetres)

    private fun answeredVideoCall(): Int {
        val call = engine.receiveCall("sip:alice@example.com", "sip:bob@example.org", "Bob", video = true)
        assertTrue(phone.callsApi.answer())
        return call
    }

    @Test
    fun faceDownOverSomethingNearMutesAndStopsVideoDuringACallAndFaceUpRestores() {
        BriaGraph.settings.set(ESetting.DisableCallMediaInputWhenFaceDownEnabled, true)
        // The setting alone registers no listeners while there is no call.
        assertEquals(0, orientationListeners())
        val app = BriaGraph.application
        val prompt = DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/${R.raw.nowmuted}"))
        // Tells the shadow media player that the "now muted" prompt lasts 300 ms and needs no
        // preparation delay, so a player can start it; every created player is collected to check
        // this.
        ShadowMediaPlayer.addMediaInfo(prompt, ShadowMediaPlayer.MediaInfo(300, 0))
        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }

        val call = answeredVideoCall()
        phone.callsApi.startCapture()
        val video = BriaGraph.videoController.getVideoData(call)!!
        // The call being up registers two listeners with the helpers.
        assertEquals(2, orientationListeners())

        // Face up, even a near reading of 3 cm leaves the microphone alone; turning face down then
        // mutes, stops local video and starts the prompt.
        faceUp()
        distance(3f)
        assertFalse(phone.isMicrophoneMuted)
        faceDown()
        assertTrue(phone.isMicrophoneMuted)
        assertFalse(video.sendLocalVideo)
        assertTrue(players.any { it.dataSource == prompt && it.state == ShadowMediaPlayer.State.STARTED })
        distance(5f)
        distance(4f)
        faceUp()
        assertFalse(phone.isMicrophoneMuted)
        assertTrue(video.sendLocalVideo)

        // Face down, distance alone decides: 5 cm counts as far and leaves the call unmuted, 4 cm
        // counts as near and mutes, and 9 cm unmutes again.
        faceDown()
        distance(5f)
        assertFalse(phone.isMicrophoneMuted)
        distance(4f)
        assertTrue(phone.isMicrophoneMuted)
        distance(9f)
        assertFalse(phone.isMicrophoneMuted)

        // Switched off face down, the call gets its voice and camera back; switched on, it mutes again
        distance(0f)
        BriaGraph.settings.set(ESetting.DisableCallMediaInputWhenFaceDownEnabled, false)
        assertFalse(phone.isMicrophoneMuted)
        assertTrue(video.sendLocalVideo)
        BriaGraph.settings.set(ESetting.DisableCallMediaInputWhenFaceDownEnabled, true)
        faceDown()
        distance(0f)
        assertTrue(phone.isMicrophoneMuted)

        // Ending the call unregisters both listeners.
        engine.end(call)
        assertEquals(0, orientationListeners())
    }

    @Test
    fun theUsersOwnMuteStaysAndTheSettingSwitchesTheSensors() {
        answeredVideoCall()
        assertEquals(0, orientationListeners())

        // Turning the setting on during a call registers the listeners at once, and turning it off
        // removes them.
        BriaGraph.settings.set(ESetting.DisableCallMediaInputWhenFaceDownEnabled, true)
        assertEquals(2, orientationListeners())
        // A mute the user set stays in place through a whole face-down and face-up cycle.
        phone.setMicrophoneMute(true)
        faceUp()
        faceDown()
        distance(5f)
        distance(0f)
        faceUp()
        assertTrue(phone.isMicrophoneMuted)

        BriaGraph.settings.set(ESetting.DisableCallMediaInputWhenFaceDownEnabled, false)
        assertEquals(0, orientationListeners())
    }
}
