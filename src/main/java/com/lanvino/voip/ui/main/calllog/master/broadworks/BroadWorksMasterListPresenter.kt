package com.lanvino.voip.ui.main.calllog.master.broadworks

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.voip.ui.main.calllog.master.CallLogMasterPresenter
import io.reactivex.disposables.Disposable

class BroadWorksMasterListPresenter : CallLogMasterPresenter()
{
    private var mDisposable: Disposable? = null

    override fun isMenuSendSIPImEnabled(callLogPosition: Int): Boolean = false

    override fun isMenuSendXMPPImEnabled(callLogPosition: Int): Boolean = false

    override fun isMenuDeleteConferenceEnabled(): Boolean = false

    override fun isMenuTransferCallEnabled(callLogPosition: Int): Boolean = false

    override fun onUnsubscribe()
    {
        super.onUnsubscribe()
        mDisposable?.dispose()
    }

    override fun onDestroy()
    {
        super.onDestroy()
        mDisposable?.dispose()
    }

    fun onScreenResumed()
    {
        // Drop the previous refresh write so repeated resumes keep at most one subscription alive.
        mDisposable?.dispose()
        // Writing an empty entry makes the call log repository refresh its data
        // Result and errors are both ignored; supplying an error handler keeps a failed write from
        // reaching RxJava's global error handler.
        mDisposable = callLogRepo.put(CallLogEntity()).subscribe({ }, { })

    }

    companion object {
        private const val TAG = "BroadWorksCallLogListPresenter"

    }

}
