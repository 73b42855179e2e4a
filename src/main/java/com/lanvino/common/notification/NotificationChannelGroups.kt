package com.lanvino.common.notification

import android.app.NotificationChannelGroup
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.R

/** The groups that the app's notification channels belong to; made on the notification manager at once. */
class NotificationChannelGroups(context: Context, notificationManager: NotificationManagerCompat) {
    class Group(val groupId: String)

    private val mIncomingCalls = Group("incoming_calls_group_id")

    init {
        notificationManager.createNotificationChannelGroup(
            NotificationChannelGroup(mIncomingCalls.groupId, context.getString(R.string.tNotificationGroupIncomingCalls))
        )
    }

    fun getIncomingCalls(): Group = mIncomingCalls
}
