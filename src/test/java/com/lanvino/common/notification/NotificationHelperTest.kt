/*
 * Checks the notification helper's shared state and static functions. These are timed cancellation
 * by notification type through the active map and builder cache, the LED colour from branding
 * settings, circular avatar bitmaps, and the number ranges used for notification ids.
 */
package com.lanvino.common.notification

import android.app.Application
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.R
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.Avatar
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationHelperTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Replaces the Rx io scheduler with a test scheduler, so delayed cancels run only when the
     * test advances its clock; the After method restores the default.
     */
    private val io = TestScheduler().also { scheduler -> RxJavaPlugins.setIoSchedulerHandler { scheduler } }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
    }

    @Test
    fun cancelsWaitForTheMinimumTimeAndFollowTheType() {
        val manager = NotificationManagerCompat.from(app)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java))
        val builder = NotificationCompat.Builder(app, "channel").setSmallIcon(R.drawable.ic_stat_notify_incall)
        // Ids 1 and 2 are posted as silent incoming calls with cached builders, and id 3 as a
        // ringing incoming call.
        for (id in listOf(1, 2)) {
            NotificationHelper.postNotification(id, builder.build(), manager)
            NotificationHelper.addToActiveMap(ENotificationType.IncomingCallSilent, id)
            NotificationHelper.mCachedBuilders[id] = builder
        }
        NotificationHelper.postNotification(3, builder.build(), manager)
        NotificationHelper.addToActiveMap(ENotificationType.IncomingCall, 3)

        // The cached builders go at once, but the notifications stay. Even after the tasks due now
        // have run, all three are shown, and only after one second of scheduler time are the two
        // silent ones gone.
        NotificationHelper.cancelNotifications(ENotificationType.IncomingCallSilent, manager)
        assertFalse(NotificationHelper.mCachedBuilders.containsKey(1))
        io.triggerActions()
        assertEquals(3, shown.size())
        io.advanceTimeBy(1, TimeUnit.SECONDS)
        assertEquals(listOf(3), shown.activeNotifications.map { it.id })

        // Cancelling without a type removes every notification after the same wait and empties the
        // active map.
        NotificationHelper.cancelNotifications(manager)
        io.advanceTimeBy(1, TimeUnit.SECONDS)
        assertEquals(0, shown.size())
        assertTrue(NotificationHelper.mActiveNotificationsMap.isEmpty())
    }

    @Test
    fun ledColourComesFromBrandingOrItsDefault() {
        // Captures the colour passed to setLights by an overridden builder; 0 means setLights was
        // never called.
        fun led(): Int {
            var lights = 0
            val builder = object : NotificationCompat.Builder(app, "channel") {
                override fun setLights(argb: Int, onMs: Int, offMs: Int): NotificationCompat.Builder {
                    lights = argb
                    return this
                }
            }
            NotificationHelper.setLightsOn(builder, BriaGraph.settings, app)
            return lights
        }
        // "FF00FF00" is read as hex ARGB, opaque green; a string that cannot be parsed falls back
        // to the default brand colour resource, and turning LED notifications off skips the
        // lights.
        BriaGraph.settings.set(ESetting.ColorBrandDefault, "FF00FF00")
        assertEquals(Color.GREEN, led())
        BriaGraph.settings.set(ESetting.ColorBrandDefault, "not a colour")
        assertEquals(app.getColor(R.color.DefColorBrandDefault), led())
        BriaGraph.settings.set(ESetting.UseLEDNotifications, false)
        assertEquals(0, led())
    }

    @Test
    fun avatarBecomesACircleOfTheCallHeadSize() {
        // A 300 by 200 red bitmap is cropped into a circle of the call head size: the centre stays
        // red and the corners become fully transparent.
        val photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        assertNull(NotificationHelper.getBitmap(Avatar.None))
        assertSame(photo, NotificationHelper.getBitmap(Avatar.Bitmap(photo)))

        val circle = NotificationHelper.prepareCirclePhoto(photo, app)
        val size = app.resources.getDimensionPixelSize(R.dimen.call_head_size)
        assertEquals(size, circle.width)
        assertEquals(size, circle.height)
        assertEquals(Color.RED, circle.getPixel(size / 2, size / 2))
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)))
        assertNotNull(Avatar.Bitmap(photo).toIconCompat(app))
    }

    @Test
    fun notificationIdsKeepTheirRangesAndInvert() {
        // Incoming-call ids are 9000 plus the call id and active-call ids 8000 plus it, so 7 gives
        // 9007 and 8007. Each other generated id maps back to its source id, and the security
        // notification id lies in 30000 to 30299.
        assertEquals(9007, NotificationHelper.generateIncomingCallNotificationId(7))
        assertEquals(8007, NotificationHelper.generateActiveCallNotificationId(7))
        assertEquals(7L, NotificationHelper.getConversationIdByNotificationId(NotificationHelper.generateNotificationId(7)))
        assertEquals(7L, NotificationHelper.getChatRoomIdByNotificationId(NotificationHelper.generateChatRoomNotificationId(7)))
        assertEquals(7L, NotificationHelper.getFileTransferIdByNotificationId(NotificationHelper.generateFileTransferNotificationId(7)))
        assertTrue(NotificationHelper.getBriaApiSecurityNotificationId() in 30000..30299)
    }
}
