package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.Log
import io.reactivex.Observable
import java.io.Serializable

/**
 * A call to start from a screen: whom it calls ([callConfig]), the presenter that asked
 * ([observable]) and the screen tag its result goes to ([resultTag]).
 */
class CallRequest(val observable: Observable<AbstractPresenter>, val resultTag: String) {
    val callConfig = CallConfig()

    class CallConfig : Serializable {
        var contactEmail: String? = null
        val callDisplayInfo = CallDisplayInfo()
    }

    /** What the call screen shows of the callee. */
    class CallDisplayInfo : Serializable {
        var uniqueName: String = ""
            private set
        var phoneNumber: String = ""
            private set

        fun calleeUniqueName(name: String) = apply { uniqueName = name }

        fun calleePhoneNumber(number: PhoneNumber) = apply { phoneNumber = number.number }
    }

    /** Adds the result tag to [extData] and gives the call's config, for a screen that picks the number later. */
    fun processExtData(extData: Bundle): Serializable {
        extData.putString(KEY_RESULT_TAG, resultTag)
        return callConfig
    }

    companion object {
        const val KEY_RESULT_TAG = "KEY_RESULT_TAG"
    }
}

/** Presenters as observables, for the requests that report back to them. */
object MExtensionsForObservers {
    fun asObservable(presenter: AbstractPresenter): Observable<AbstractPresenter> = Observable.just(presenter)
}

/** Calls [phone] from the primary account, showing the callee [request] names; false if it did not start. */
fun AbstractPresenter.startCall(phone: PhoneNumber, request: CallRequest): Boolean = startCall(phone.number, request)

/** Calls [number] from the primary account, showing the callee [request] names; false if it did not start. */
fun AbstractPresenter.startCall(number: String, request: CallRequest): Boolean {
    val started = BriaGraph.phoneCtrl.call(number, BriaGraph.accounts.primaryAccount,
        request.callConfig.callDisplayInfo.uniqueName, CallData.ECallType.Generic, request.resultTag)
    if (!started) Log.w(javaClass.simpleName, "startCall: the call to $number did not start")
    return started
}
