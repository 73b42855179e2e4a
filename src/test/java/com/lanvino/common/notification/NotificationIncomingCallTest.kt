/*
 * Runs the incoming-call notification end to end under Robolectric. Each test rings a call through
 * the SIP engine's call API and idles the main looper. It then reads what was posted from the
 * shadowed NotificationManager, under an id derived from the call id. Settings written through
 * BriaGraph switch suppression, Wear OS, heads-up and ringtone behaviour, while broadcasts,
 * gravity events and the quick-response helper trigger silent reposts. Removals run on a
 * TestScheduler installed as the Rx io scheduler, so a notification's minimum time on screen
 * passes only when a test advances that clock.
 */
package com.lanvino.common.notification

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.counterpath.sdk.SipCallApi
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.helpers.QuickRensponseActive
import com.lanvino.voip.service.VoipService
import com.lanvino.voip.ui.call.CallActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.util.concurrent.TimeUnit

/** From the app's start: calls made on the engine's stand-in ring through the incoming-call notification. */
@RunWith(RobolectricTestRunner::class)
class NotificationIncomingCallTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the real NotificationManager, so its posted, deleted and grouped channels and
     * notifications can be inspected directly.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Bound to the graph's SIP phone; receiveCall and end on it start and finish the incoming
     * calls every test uses.
     */
    private val engine = SipCallApi.get(BriaGraph.sipStackManager.sipPhone)
    /**
     * Time on this scheduler moves only through advanceTimeBy, which makes the delayed removal
     * deterministic.
     */
    private val io = TestScheduler()

    @Before
    fun setUp() {
        // Every Rx io scheduling in the app now lands on the test clock until tearDown resets the
        // plugins.
        RxJavaPlugins.setIoSchedulerHandler { io }
    }

    @After
    fun tearDown() {
        // Destroyed after each test, as destroyStopsListening shows that destroy makes later rings
        // post nothing.
        BriaGraph.notificationIncomingCall.destroy()
        RxJavaPlugins.reset()
    }

    private fun ring(from: String = "sip:bob@example.org", name: String = "Bob"): Int {
        // receiveCall returns the engine's call id, which is also the key the notification is
        // looked up by.
        val callId = engine.receiveCall("sip:alice@example.com", from, name)
        // The app reacts to the ring through main-looper work, so the notification exists only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle()
        return callId
    }

    /**
     * Notifications are posted under 9000 plus the call id; call 3, for example, is looked up as
     * 9003. Returns null when nothing is posted.
     */
    private fun shown(callId: Int): Notification? = notifications.getNotification(9000 + callId)

    /** The notification goes only after its minimum second on screen. */
    private fun assertRemovedAfterMinimumTime(callId: Int) {
        assertNotNull(shown(callId))
        // Advancing the io clock by exactly one second is what lets the delayed removal run.
        io.advanceTimeBy(1, TimeUnit.SECONDS)
        assertNull(shown(callId))
    }

    private fun startServiceFor(action: PendingIntent) {
        action.send()
        // Robolectric records the started service's intent instead of running it, so the test
        // builds the service itself.
        val intent = shadowOf(app).nextStartedService
        // Runs onStartCommand with flags 0 and start id 1, so the service handles the answer or
        // decline intent synchronously.
        Robolectric.buildService(VoipService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun incomingCallRingsOnTheHeadsUpChannelWithAnswerAndDecline() {
        val callId = ring()
        val notification = shown(callId)!!
        // Channel id "1" is the incoming-call channel before any ringtone change;
        // ringtoneAndHeadsUpChangesRecreateTheChannelsUnderNewIds shows it moving to "2".
        assertEquals("1", notification.channelId)
        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or opened, and
        // FLAG_ONGOING_EVENT keeps it from being swiped away.
        assertTrue(notification.flags and Notification.FLAG_INSISTENT != 0)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertNotNull(notification.fullScreenIntent)
        assertEquals("Incoming audio call", notification.extras.getString(Notification.EXTRA_TEXT))
        val caller = notification.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)!!
        // The person's name combines the user part of the caller's SIP URI ("bob") with the
        // display name ("Bob").
        assertEquals("bob Bob", caller.name)
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java))
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java))

        // Removal is checked only after the engine ends the call, so the notification must still
        // be up for its minimum second.
        engine.end(callId)
        assertRemovedAfterMinimumTime(callId)
    }

    @Test
    fun suppressedCallUiOrAFocusedCallScreenPostsNothingAndWearOsLeavesItSwipeable() {
        // With SuppressCallUI on, a ringing call posts nothing at all.
        BriaGraph.settings.set(ESetting.SuppressCallUI, true)
        val suppressed = ring()
        assertNull(shown(suppressed))
        engine.end(suppressed)

        Robolectric.buildActivity(CallActivity::class.java).setup().use { callScreen ->
            callScreen.windowFocusChanged(true)
            val focused = ring()
            assertNull(shown(focused))
            engine.end(focused)
            callScreen.windowFocusChanged(false)
        }

        BriaGraph.settings.set(ESetting.SuppressCallUI, false)
        // SuppressCallUI must be off again here, otherwise nothing would be posted for the Wear OS
        // check.
        BriaGraph.settings.set(ESetting.NotificationsWearOS, true)
        val wear = ring()
        // On Wear OS the ongoing flag is cleared, so the notification can be swiped.
        assertTrue(shown(wear)!!.flags and Notification.FLAG_ONGOING_EVENT == 0)
    }

    @Test
    fun answerFromTheNotificationConnectsTheCallAndOpensTheCallScreen() {
        val callId = ring()
        val answer = shown(callId)!!.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!
        // The answer PendingIntent reaches VoipService, which answers the call.
        startServiceFor(answer)

        // The answered call becomes the phone controller's active call, under the same id the
        // engine returned.
        assertEquals(callId, BriaGraph.phoneCtrl.activeCall!!.callId)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, started.component!!.className)
        // The call screen is opened with ACTION_VIEW as well as being named by its component.
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertRemovedAfterMinimumTime(callId)
    }

    @Test
    fun declineFromTheNotificationEndsTheCall() {
        val callId = ring()
        val decline = shown(callId)!!.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!
        startServiceFor(decline)

        // Declining leaves the controller with no calls.
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
        assertRemovedAfterMinimumTime(callId)
    }

    @Test
    fun powerButtonRepostsTheRingingCallSilent() {
        val callId = ring()
        // The power button is modelled as a SCREEN_OFF broadcast; the idle lets the receiver
        // repost.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        // The same notification id is reposted on the silent channel, so only the channel changes.
        assertEquals("incoming_calls_silent_channel_id", shown(callId)!!.channelId)
    }

    @Test
    fun flippingThePhoneFaceDownSilencesOnlyWithFlipToSilence() {
        val sensors = app.getSystemService(SensorManager::class.java)!!
        // Robolectric has no gravity sensor by default, so one is added for the app to register
        // against.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY))
        val gravity = sensors.getDefaultSensor(Sensor.TYPE_GRAVITY)
        fun flip() {
            // Gravity +9.8 on z reads as face up, and -9.8 right after reads as face down.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, floatArrayOf(0f, 0f, 9.8f)).build())
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, floatArrayOf(0f, 0f, -9.8f)).build())
            // Idling for one second runs any delayed handling of the flip on the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        }

        val ignored = ring()
        flip()
        // Without FlipToSilence the flip changes nothing: the call stays on channel "1".
        assertEquals("1", shown(ignored)!!.channelId)
        engine.end(ignored)

        BriaGraph.settings.set(ESetting.FlipToSilence, true)
        val callId = ring()
        flip()
        assertEquals("incoming_calls_silent_channel_id", shown(callId)!!.channelId)
        engine.end(callId)
        // Ending the call unregisters the gravity listener.
        assertTrue(shadowOf(sensors).listeners.isEmpty())
    }

    @Test
    fun quickResponseQuietensTheRingingCall() {
        val callId = ring()
        // Choosing a quick response moves the ringing call to the silent channel that also has no
        // heads-up.
        QuickRensponseActive.quickResponseChosen()
        assertEquals("incoming_calls_silent_without_headsup_channel_id", shown(callId)!!.channelId)
    }

    @Test
    fun anotherActiveCallMakesTheNewOneSilentAndHeadsUpOffNeedsTheOverlayPermission() {
        val first = ring()
        // Answering the first call makes it active, so the second ring arrives while a call is in
        // progress.
        BriaGraph.phoneCtrl.callsApi.answer()
        val second = ring("sip:carol@example.org", "Carol")
        // A call that rings during an active one goes to the silent channel.
        assertEquals("incoming_calls_silent_channel_id", shown(second)!!.channelId)
        engine.end(first)
        engine.end(second)

        BriaGraph.settings.set(ESetting.NotificationsUseHeadsUp, false)
        val mustUseHeadsUp = ring()
        // With heads-up turned off but no overlay permission, the call still uses the heads-up
        // channel "1".
        assertEquals("1", shown(mustUseHeadsUp)!!.channelId)
        engine.end(mustUseHeadsUp)
        ShadowSettings.setCanDrawOverlays(true)
        val third = ring()
        // Once overlays are allowed, the no-heads-up channel is used ("withoutHeadsUpId" plus the
        // stored counter, 0 here) and no full-screen intent is set.
        assertEquals("withoutHeadsUpId0", shown(third)!!.channelId)
        assertNull(shown(third)!!.fullScreenIntent)
    }

    @Test
    fun ringtoneAndHeadsUpChangesRecreateTheChannelsUnderNewIds() {
        // The channel group is created by the time the app has started.
        assertEquals("incoming_calls_group_id", notifications.getNotificationChannelGroup("incoming_calls_group_id").id)
        val ringtone = "content://media/internal/audio/media/7"
        BriaGraph.settings.set(ESetting.Ringtone, ringtone)

        // A new ringtone deletes channel "1" and recreates it as "2", because a channel's sound
        // cannot be changed after creation.
        assertTrue(notifications.isChannelDeleted("1"))
        assertEquals(2, BriaGraph.settings.getInt(ESetting.IncomingCallChannelId))
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertEquals(ringtone, manager.getNotificationChannel("2").sound.toString())

        BriaGraph.settings.set(ESetting.NotificationsUseHeadsUp, false)
        // Turning heads-up off next produces "withoutHeadsUpId3", which also carries the new
        // ringtone, while the incoming-call id stays 2.
        assertEquals("withoutHeadsUpId3", BriaGraph.settings.getStr(ESetting.WithoutHeadsUpChannelId))
        assertEquals(ringtone, manager.getNotificationChannel("withoutHeadsUpId3").sound.toString())
        assertEquals(2, BriaGraph.settings.getInt(ESetting.IncomingCallChannelId))
    }

    @Test
    fun matchingContactGivesTheCallerNameAndACircularAvatar() {
        val photo = File.createTempFile("bob", ".png")
        // A 300×200 PNG, deliberately not square, so the square size checked below must come from
        // the app.
        photo.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        Contacts.photo = photo
        // Registered under the contacts authority, so the app's contact lookup reaches this
        // provider.
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")

        val callId = ring()
        val caller = shown(callId)!!.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)!!
        // The contact's name is appended to the SIP user and display name: "bob Bob Contact".
        assertEquals("bob Bob Contact", caller.name)
        val size = app.resources.getDimensionPixelSize(R.dimen.call_head_size)
        val icon = caller.icon!!.loadDrawable(app)!!
        // Both sides equal call_head_size although the source photo is 300×200.
        assertEquals(size, icon.intrinsicWidth)
        assertEquals(size, icon.intrinsicHeight)
    }

    @Test
    fun destroyStopsListening() {
        BriaGraph.notificationIncomingCall.destroy()
        // After destroy, a new ring posts nothing.
        assertNull(shown(ring()))
        // A fresh instance is put back into the graph so that tearDown's destroy and later tests
        // have a live one.
        BriaGraph.notificationIncomingCall = NotificationIncomingCall(app, BriaGraph.notificationManager,
            NotificationChannelGroups(app, BriaGraph.notificationManager), BriaGraph.phoneCtrl,
            { null }, BriaGraph.branding, BriaGraph.systemServices)
    }

    /** The address book: one contact, Bob, with a photo. */
    class Contacts : ContentProvider() {
        companion object {
            /**
             * Shared through the companion because Robolectric creates the provider instance; null
             * leaves the photo column null.
             */
            var photo: File? = null
        }

        /**
         * Returns the photo file read-only, whatever uri is asked for.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY)

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            // Columns follow the caller's projection, and the row values below fill them in order:
            // name, then photo uri. A projection of another length makes addRow throw
            // IllegalArgumentException.
            val cursor = MatrixCursor(projection)
            // Only a lookup whose last path segment is "bob" matches; every other lookup returns
            // an empty cursor.
            if (uri.lastPathSegment == "bob") cursor.addRow(arrayOf("Bob Contact", photo?.let { "content://com.android.contacts/contacts/1/photo" }))
            return cursor
        }

        /**
         * The remaining operations do nothing: nothing is stored, and updates or deletes report 0
         * rows.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
