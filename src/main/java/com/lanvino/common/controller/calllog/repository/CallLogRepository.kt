package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.reactive.asFlow

/**
 * The call log, newest call first: the app's own calls, or, with the server call log on
 * (BroadWorksEnterpriseCallLog), the server's log, which writing an empty entry reloads from the
 * XSI server. Each is kept apart, so switching the server call log off shows the app's own again.
 */
class CallLogRepository(private val settings: Settings, private val broadworksModule: () -> BroadworksModule?) {

    companion object {
        private const val TAG = "CallLogRepository"
    }

    private val mCallLogs = BehaviorProcessor.createDefault<List<CallLogEntity>>(emptyList())
    private val mServerCallLogs = BehaviorProcessor.createDefault<List<CallLogEntity>>(emptyList())

    /** The call log now and after each change. */
    val callLogsFlowable: Flowable<List<CallLogEntity>>
        get() = Flowable.combineLatest(mCallLogs, mServerCallLogs) { own, server -> if (isServerCallLogOn) server else own }
            .onBackpressureLatest()

    /**
     * The calls with one of [numbers] (phone numbers or SIP addresses, with or without `sip:`),
     * now and after each change; a phone number also finds its calls through any domain.
     */
    fun getAllCallLogsForSingleUserAsFlowImpl(numbers: List<String>): Flow<List<CallLogEntity>> {
        val same = { number: String -> SipAddressUtils.unSipify(number).let { Validator.getSanitizedPhoneNumber(it).ifEmpty { it } } }
        val wanted = numbers.map(same)
        return callLogsFlowable.asFlow().map { calls ->
            calls.filter { same(it.number) in wanted || same(SipAddressUtils.removeDomain(it.number)) in wanted }
        }
    }

    /** Whether the server's call log is the source: it is on and BroadWorks is in use. */
    val isServerCallLogOn: Boolean
        get() = settings.getBool(ESetting.BroadWorksEnterpriseCallLog) && broadworksModule()?.isBroadworksFullEnabled == true

    /** Runs when subscribed: adds the call, or, for an entry with no number, refreshes the log. */
    fun put(entity: CallLogEntity): Completable = Completable.fromAction {
        if (entity.number.isNotEmpty()) {
            mCallLogs.onNext((listOf(entity) + mCallLogs.value!!).sortedByDescending { it.time })
            return@fromAction
        }
        if (!isServerCallLogOn) return@fromAction
        val module = broadworksModule() ?: return@fromAction
        val callLogs = BroadWorksConnectionManager.loadCallLogs(module.bwUserName, module.bwPassword, module.bwServer)
                ?: throw IllegalStateException("The server call log did not load")
        Log.d(TAG, "Loaded ${callLogs.size} calls from the server")
        mServerCallLogs.onNext(callLogs.sortedByDescending { it.time })
    }

    /** Puts the ended [call] in the log, by its remote address, unless the server call log is on: it holds the call then. */
    fun putEndedCall(call: CallData) {
        if (isServerCallLogOn) return
        val type = if (!call.isIncoming) CallLogEntity.EType.Placed
            else if (call.connectTime > 0) CallLogEntity.EType.Received else CallLogEntity.EType.Missed
        val duration = if (call.connectTime > 0) ((System.currentTimeMillis() - call.connectTime) / 1000).toInt() else 0
        put(CallLogEntity("${call.startTime}-${call.callId}", type, call.remoteUserWithDomain,
            call.remoteDisplayName, call.startTime, duration)).subscribe({}, { Log.e(TAG, "the call was not logged", it) })
    }
}
