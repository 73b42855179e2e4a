package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.buddy.XmppBuddy

/**
 * Maps each (roster, one-to-one PTT on) pair to the model of the buddy [contactId]. A buddy no
 * longer on the roster sends the screen up and gives the empty model.
 */
fun rosterContactMapper(
    contactId: String?,
    presenter: ContactDisplayPresenter
): (Pair<Collection<XmppBuddy>, Boolean>) -> ContactDisplayPresenter.ViewModel = { (buddies, pttOneToOneIsEnabled) ->
    val buddy = buddies.firstOrNull { it.buddyKey == contactId }
    if (buddy == null) {
        presenter.activeViewModel = ContactDisplayPresenter.ViewModel.empty
        presenter.firePresenterEvent(ContactDisplayPresenter.Events.GO_UP)
        ContactDisplayPresenter.ViewModel.empty
    } else {
        presenter.loadCallHistoryForContactNumbers(buddy.vCard.phoneList.mapNotNull { it.number } + buddy.vCard.softphone)
        presenter.rosterContactMap(buddy, pttOneToOneIsEnabled, buddy.buddyKey)
    }
}
