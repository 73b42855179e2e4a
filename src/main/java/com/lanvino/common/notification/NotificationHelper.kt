/*
 * Posts and cancels Android notifications, keeps track of which notification ids are active for
 * each notification type, turns avatars into circular bitmaps with a shadow, and maps domain ids
 * to notification ids by fixed offsets. postNotification records the time each id was posted.
 * cancelNotification uses that time to delay the cancel until the notification has been shown for
 * at least one second. addToActiveMap fills the per-type id sets, and the cancelNotifications
 * overloads read and empty them. So ids must be registered there first, or the type-based cancels
 * will not find them.
 */
package com.lanvino.common.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.net.Uri

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.Avatar
import com.lanvino.common.util.Log

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit

import kotlin.math.max

@SuppressLint("CheckResult")
object NotificationHelper {

    const val NOTIFICATION_DISMISSED_ID = "notification_dismissed_id"
    /**
     * The shortest time, in milliseconds, a posted notification stays visible before a scheduled
     * cancel runs.
     */
    private const val NOTIFICATION_MAX_LIVE_TIME = 1_000L
    private const val TAG = "NotificationHelper"
    /**
     * Maps a notification id to its post time in epoch milliseconds. Reposting the same id
     * overwrites the entry, which restarts its minimum live time.
     */
    private val mNotificationLiveTimeMap: MutableMap<Int, Long> = HashMap()
    /**
     * The outer map is concurrent, but the sets inside it are plain HashSets created by
     * addToActiveMap.
     */
    var mActiveNotificationsMap: ConcurrentHashMap<NotificationParams.ENotificationType, MutableSet<Int>> =
        ConcurrentHashMap()
    @JvmField
    var mCachedBuilders: MutableMap<Int, NotificationCompat.Builder> = HashMap()

    @JvmStatic
    fun setLightsOn(builder: NotificationCompat.Builder, settings: ISettingsReader<ESetting>, context: Context) {
        // The setting is read as a hex ARGB string. For example, "FF00FF00" parses to 4278255360,
        // and toInt gives -16711936, which is opaque green. If parsing fails, the error is logged
        // and the resource default is kept.
        var color = context.getColor(R.color.DefColorBrandDefault)
        settings.getStr(ESetting.ColorBrandDefault)?.let { settingsColor ->
            try {
                color = settingsColor.toLong(16).toInt()
            } catch (e: Exception) {
                Log.fail(TAG, e)
            }
        }
        // The color only takes effect when LED notifications are enabled: the light is on for 300
        // ms and off for 1000 ms.
        if (settings.getBool(ESetting.UseLEDNotifications)) {
            builder.setLights(color, 300, 1000)
        }
    }

    @JvmStatic
    fun addToActiveMap(type: NotificationParams.ENotificationType, notificationID: Int) {
        // Creates the set for a type the first time that type is seen. Adding an id that is
        // already present has no effect.
        var notificationsMapSet = mActiveNotificationsMap[type]
        if (notificationsMapSet == null) {
            notificationsMapSet = HashSet()
            mActiveNotificationsMap[type] = notificationsMapSet
        }
        notificationsMapSet.add(notificationID)
    }

    fun getBriaApiSecurityNotificationId(): Int {
        // nextInt excludes its upper bound, so the result falls in 30000..30299. Two calls can
        // return the same id.
        val random = ThreadLocalRandom.current().nextInt(0, 300)
        return 30000 + random
    }

    @JvmStatic
    fun postNotification(
        notificationID: Int, notification: Notification,
        notificationManagerCompat: NotificationManagerCompat
    ) {
        try {
            Log.d(TAG, "postNotification notificationID: $notificationID")
            notificationManagerCompat.notify(notificationID, notification)
            // The post time is stored only after notify succeeds, so a failed post leaves no entry
            // and a later cancel runs without delay.
            mNotificationLiveTimeMap[notificationID] = System.currentTimeMillis()
        } catch (e: Exception) {
            Log.fail(TAG, e)
        }
    }

    fun cancelNotification(
        notificationId: Int, notificationManagerCompat: NotificationManagerCompat
    ) {
        // The cancel runs later on the io scheduler. This method returns at once, before the
        // notification is actually removed.
        Completable.timer(
            cancelTime(notificationId),
            TimeUnit.MILLISECONDS,
            Schedulers.io()
        )
            .subscribe(
                {
                    try {
                        Log.d(
                            TAG, "cancelNotification: notificationID: $notificationId"
                        )
                        notificationManagerCompat.cancel(notificationId)
                    } catch (e: Exception) {
                        Log.fail(TAG, e)
                    }
                }, { e -> Log.fail(
                    TAG,
                    e
                ) }
            )
    }

    /**
     * Returns the delay still needed to reach the minimum live time. For a post 400 ms ago it
     * returns 1000 - 400 = 600. For a post 1500 ms ago, max(0, -500) gives 0. An id that was never
     * posted also gives 0.
     */
    private fun cancelTime(id: Int): Long {
        val postTime = mNotificationLiveTimeMap[id]
        return if (postTime != null)
            max(
                0L,
                NOTIFICATION_MAX_LIVE_TIME - (System.currentTimeMillis() - postTime)
            )
        else
            0L
    }

    /**
     * Cancels notification
     *
     * @param notificationID                the id of the notification
     * @param notificationType              notification type
     * @param notificationManagerCompat
     */
    @JvmStatic
    fun cancelNotifications(
        notificationID: Int,
        notificationType: NotificationParams.ENotificationType,
        notificationManagerCompat: NotificationManagerCompat
    ) {
        // A cancel is scheduled whenever the type has a set, even if the id is not in it. The id
        // leaves the set immediately, while the cancel itself is delayed.
        if (mActiveNotificationsMap.containsKey(notificationType)) {
            cancelNotification(notificationID, notificationManagerCompat)
            mActiveNotificationsMap[notificationType]!!.remove(notificationID)
        }
    }

    /**
     * Cancels all notifications matching given type
     *
     * @param notificationType              notification type
     * @param notificationManagerCompat
     */
    @JvmStatic
    fun cancelNotifications(
        notificationType: NotificationParams.ENotificationType,
        notificationManagerCompat: NotificationManagerCompat
    ) {
        if (mActiveNotificationsMap.containsKey(notificationType)) {
            // Each id's cached builder is dropped along with its cancel. The set is then emptied,
            // but the type key stays in the map.
            for (item in mActiveNotificationsMap[notificationType]!!) {
                cancelNotification(item, notificationManagerCompat)
                if (mCachedBuilders.containsKey(item)) {
                    mCachedBuilders.remove(item)
                }
            }
            mActiveNotificationsMap[notificationType]!!.clear()
        }
    }

    /**
     * Cancels all notifications in the active notifications map
     */
    @JvmStatic
    fun cancelNotifications(notificationManagerCompat: NotificationManagerCompat) {
        // Unlike the per-type overload, this one leaves mCachedBuilders untouched, and it removes
        // every type key from the map.
        if (mActiveNotificationsMap.isNotEmpty()) {
            for (entry in mActiveNotificationsMap.entries) {
                for (item in entry.value) {
                    cancelNotification(item, notificationManagerCompat)
                }
            }
            mActiveNotificationsMap.clear()
        }
    }

    /**
     * Get bitmap for avatar to be used in notification. For an uri avatar the image is loaded from the uri.
     *
     * @param avatar   indicates where is the image persisted
     */
    fun getBitmap(avatar: Avatar): Bitmap? {
        return when(avatar){
            Avatar.None -> null
            is Avatar.Bitmap -> avatar.bitmap
            is Avatar.Uri -> getBitmapFromUri(avatar.uri)
        }
    }

    private fun getBitmapFromUri(uri: String): Bitmap? {
        return try {
            // Returns null when the resolver yields no stream or the data cannot be decoded. Only
            // an IOException is caught here.
            BriaGraph.getContentResolver().openInputStream(Uri.parse(uri))?.use { inputStream ->
                BitmapFactory.decodeStream(
                    inputStream
                )
            }
        } catch (e: IOException) {
            Log.e(TAG, "getBitmapFromUri: ", e)
            null
        }
    }

    fun prepareCirclePhoto(original: Bitmap, context: Context): Bitmap {
        return try {
            // The avatar is scaled to a square of this size without keeping its aspect ratio, so
            // non-square images are stretched.
            val mCallHeadSize = context.resources.getDimensionPixelSize(R.dimen.call_head_size)

            // Scale to reduce memory if needed
            val originalStuctRect = Rect(0, 0, mCallHeadSize, mCallHeadSize)
            val scaledBitmap =
                Bitmap.createScaledBitmap(original, mCallHeadSize, mCallHeadSize, false)

            /* Makes sharp circular photo
             */
            // new bitmap buffer - the path we draw (clip) is the same size as this bitmap
            val circularBitmap =
                Bitmap.createBitmap(mCallHeadSize, mCallHeadSize, Bitmap.Config.ARGB_8888)
            // maskBitmap receives the circle-clipped photo, and circularBitmap receives the final
            // result with the shadow behind it.
            val maskBitmap =
                Bitmap.createBitmap(mCallHeadSize, mCallHeadSize, Bitmap.Config.ARGB_8888)
            val shapeDrawCanvas = Canvas(maskBitmap)
            val clippingPath = Path()

            // remove the corner with a little bit
            val margin =
                context.resources.getDimensionPixelSize(R.dimen.spacing_nano)
            // Insetting by margin leaves room around the circle for the shadow. With size 100 and
            // margin 4, the rect is 4..96, the center is 50 and the radius is 46.
            val tightSquareRect = Rect(
                margin,
                margin,
                mCallHeadSize - margin,
                mCallHeadSize - margin
            )

            // build the path that we use the clip to
            clippingPath.addCircle(
                tightSquareRect.centerX().toFloat(),
                tightSquareRect.centerY().toFloat(),
                tightSquareRect.width() / 2f,
                Path.Direction.CCW
            )

            // have the canvas clip to that path
            shapeDrawCanvas.clipPath(clippingPath)
            // The whole scaled bitmap is drawn into tightSquareRect, so it shrinks by the margin
            // on each side before the circle clip applies.
            val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
            // now draw the contents of the canvas once that clipping is applied
            shapeDrawCanvas.drawBitmap(
                scaledBitmap,
                originalStuctRect,
                tightSquareRect,
                paint
            )

            // add shadow to the avatar circular bitmap
            val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            // A black color with alpha 0xC0, about 75% opaque.
            maskPaint.color = 0xC0000000.toInt()
            // OUTER blur paints only outside the edge of the shape, with the margin as the blur
            // radius, so the shadow forms a halo around the circle.
            maskPaint.maskFilter = BlurMaskFilter(
                margin.toFloat(),
                BlurMaskFilter.Blur.OUTER
            )
            // extractAlpha produces an alpha-only copy of the circle, which maskPaint then colors
            // and blurs.
            val shadowMask = maskBitmap.extractAlpha()
            val circularCanvas = Canvas(circularBitmap)
            // The shadow must be drawn before the photo. In the other order, the halo would be
            // painted over the photo's edge.
            circularCanvas.drawBitmap(shadowMask, originalStuctRect, originalStuctRect, maskPaint)
            circularCanvas.drawBitmap(maskBitmap, originalStuctRect, originalStuctRect, paint)
            circularBitmap
        } catch (e: Exception) {
            // On any failure the original bitmap is returned, unscaled and not made circular.
            Log.fail(TAG, e)
            original
        }
    }

    /*******************************************
     *   Notification ID generation functions  *
     *******************************************/
    @JvmStatic
    fun generateFileTransferNotificationId(id: Long): Int {
        // File transfer ids are offset by 15000, and getFileTransferIdByNotificationId reverses
        // this: transfer 42 becomes notification 15042 and maps back to 42.
        return (15000 + id).toInt()
    }

    @JvmStatic
    fun getFileTransferIdByNotificationId(id: Int): Long {
        return (id - 15000).toLong()
    }

    /**
     * Active calls use offset 8000, and incoming calls (generateIncomingCallNotificationId) use
     * 9000. No reverse mapping exists for either.
     */
    fun generateActiveCallNotificationId(callId: Int): Int {
        return 8000 + callId
    }

    fun generateChatRoomNotificationId(id: Long): Int {
        return (20000 + id).toInt()
    }

    fun generateIncomingCallNotificationId(callId: Int): Int {
        return 9000 + callId
    }

    fun generateNotificationId(id: Long): Int {
        return (10000 + id).toInt()
    }

    /**
     * Reverses generateChatRoomNotificationId: 20007 gives chat room 7.
     */
    fun getChatRoomIdByNotificationId(id: Int): Long {
        return (id - 20000).toLong()
    }

    /**
     * Reverses generateNotificationId: 10005 gives conversation 5.
     */
    fun getConversationIdByNotificationId(id: Int): Long {
        return (id - 10000).toLong()
    }
}
