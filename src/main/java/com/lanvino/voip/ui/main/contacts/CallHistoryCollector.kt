/*
 * Collects lists of a contact's calls: each emitted list replaces the presenter's callHistoryItems
 * with one CommunicationItem per call, in the same order, with the date and duration formatted by
 * the presenter.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import kotlinx.coroutines.flow.FlowCollector

/** Turns the calls of the shown contact into the presenter's history rows. */
class CallHistoryCollector(private val presenter: ContactDisplayPresenter) : FlowCollector<List<CallLogEntity>> {
    override suspend fun emit(value: List<CallLogEntity>) {
        presenter.callHistoryItems.value = value.map {
            CommunicationItem(
                it,
                presenter.getCallDate(it.time, presenter.context),
                presenter.getCallDuration(it.duration, presenter.context)
            )
        }
    }
}
