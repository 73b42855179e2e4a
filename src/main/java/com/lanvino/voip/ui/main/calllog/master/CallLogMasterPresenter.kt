/*
 * Keeps a list of call log rows in step with the repository and builds the context menu of one
 * row. onCreate subscribes to the repository's call log stream on the main thread, and each
 * emission replaces rows before LIST_UPDATED fires, so a listener that reads rows on that event
 * sees the new list. getMenuItems walks the menu enum in declaration order and asks an overridable
 * hook about each item, and onDestroy disposes the subscription.
 */
package com.lanvino.voip.ui.main.calllog.master

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.repository.CallLogRepository
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The call log list: its rows, newest first, and the menu of one row. Subclasses turn menu items
 * off for the calls they can't act on.
 */
open class CallLogMasterPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        LIST_UPDATED
    }

    enum class EMenuItem {
        Call, SendSIPIm, SendXMPPIm, TransferCall, DeleteConference
    }

    private var mRowsDisposable: Disposable? = null

    protected val callLogRepo: CallLogRepository
        get() = BriaGraph.getCallLogRepo()

    var rows: List<CallLogEntity> = emptyList()
        private set

    open fun isMenuSendSIPImEnabled(callLogPosition: Int): Boolean = true

    open fun isMenuSendXMPPImEnabled(callLogPosition: Int): Boolean = true

    open fun isMenuDeleteConferenceEnabled(): Boolean = true

    open fun isMenuTransferCallEnabled(callLogPosition: Int): Boolean = true

    /** The items of the row's context menu. */
    fun getMenuItems(callLogPosition: Int): List<EMenuItem> = EMenuItem.values().filter {
        // Call has no hook, so it is kept for every row; if a subclass returns false from every
        // hook, the result is just [Call].
        when (it) {
            EMenuItem.Call -> true
            EMenuItem.SendSIPIm -> isMenuSendSIPImEnabled(callLogPosition)
            EMenuItem.SendXMPPIm -> isMenuSendXMPPImEnabled(callLogPosition)
            EMenuItem.TransferCall -> isMenuTransferCallEnabled(callLogPosition)
            EMenuItem.DeleteConference -> isMenuDeleteConferenceEnabled()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Drops any earlier subscription, so a repeated onCreate leaves only one stream writing
        // rows and firing events.
        mRowsDisposable?.dispose()
        mRowsDisposable = callLogRepo.callLogsFlowable.observeOn(AndroidSchedulers.mainThread()).subscribe({
            rows = it
            firePresenterEvent(Events.LIST_UPDATED)
        }, { })
    }

    override fun onDestroy() {
        super.onDestroy()
        mRowsDisposable?.dispose()
    }
}
