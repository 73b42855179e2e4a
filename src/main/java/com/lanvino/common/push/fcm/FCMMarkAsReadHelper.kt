package com.lanvino.common.push.fcm

import android.util.Log
import com.lanvino.common.BriaApplication
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.AccountsFlowable
import com.lanvino.common.util.Utils
import io.reactivex.rxkotlin.combineLatest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.asFlowable

object FCMMarkAsReadHelper {
    private val accountsFlowable: AccountsFlowable = BriaGraph.accountsFlowable
    private val appScope: CoroutineScope = BriaGraph.appScope
    private val mAppContext: BriaApplication = BriaGraph.application
    private val _messagesToRead: MutableStateFlow<List<MessageToMarkAsRead>> = MutableStateFlow(emptyList())
    private val imData: ImData = BriaGraph.imData

    /**
     * Read once, when the object is first used; later changes to the MaxLogging setting are not
     * picked up.
     */
    private val maxLogging: Boolean = BriaGraph.settings
        .getBool(ESetting.MaxLogging) || Utils.Build.isDebug(mAppContext)

    init {
        appScope.launch {
            imData.fcmPushChannelEvents.collect { }
        }

        appScope.launch {
            // triggered when accounts state or the list of messages changed
            accountsFlowable.flowable
                .combineLatest(_messagesToRead.asFlowable())
                .distinctUntilChanged()
                .forEach { }
        }
    }

    fun addNewMessageToRead(messageToMarkAsRead: MessageToMarkAsRead) {
        if (maxLogging) Log.d(
            "FCMMarkAsReadHelper",
            "addNewMessageToRead, message: $messageToMarkAsRead"
        )
        // update retries the lambda if another thread changed the list, so the contains check and
        // the append act as one step; a message equal to one already queued is dropped.
        _messagesToRead.update { list ->
            if (!list.contains(messageToMarkAsRead)) {
                list + messageToMarkAsRead
            } else {
                list
            }
        }
    }

    private fun removeMessageFromList(messageToMarkAsRead: MessageToMarkAsRead) {
        if (maxLogging) Log.d(
            "FCMMarkAsReadHelper",
            "removeMessageFromList, message: $messageToMarkAsRead"
        )
        // minus removes only the first equal element; the guard in addNewMessageToRead keeps at
        // most one.
        _messagesToRead.update { list ->
            list - messageToMarkAsRead
        }
    }
}
