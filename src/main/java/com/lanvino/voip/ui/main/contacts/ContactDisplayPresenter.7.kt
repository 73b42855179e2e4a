package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.ui.Avatar
import com.lanvino.common.uiframework.presenters.AbstractPresenter

/**
 * Presenter for the contact display screen; its ViewModel holds both display state and click
 * handlers. ViewModel is a data class, so equals compares the lambda properties by reference, and
 * two models built with fresh lambdas never compare equal. Call and video handlers receive the
 * ViewModel itself; conference and web handlers receive the link string.
 */
class ContactDisplayPresenter : AbstractPresenter() {

    // State and actions for the contact display screen.
    data class ViewModel(
        val contactId: String,
        val toolbarTitle: String,
        val toolbarDesc: String,
        val toggleFavoriteVisible: Boolean,
        val toggleFavoriteIcon: Int,
        val toggleFavoriteAction: () -> Unit,
        val addToNativeAddressBookVisible: Boolean,
        val addToNativeAddressBookAction: () -> Unit,
        val editVisible: Boolean,
        val editAction: () -> Unit,
        val deleteVisible: Boolean,
        val deleteAction: () -> Unit,
        val avatar: Avatar,
        val displayName: String,
        val displayNameDesc: String,
        val presenceVisible: Boolean,
        val presenceIcon: Int,
        val callButtonVisible: Boolean,
        val callButtonEnabled: Boolean,
        val callAction: (ViewModel) -> Unit,
        val videoButtonVisible: Boolean,
        val videoButtonEnabled: Boolean,
        val videoAction: (ViewModel) -> Unit,
        val imButtonVisible: Boolean,
        val imButtonEnabled: Boolean,
        val imAction: () -> Unit,
        val historyButtonEnabled: Boolean,
        val historyAction: () -> Unit,
        val phones: List<PhoneNumberHolder>,
        val emailAddresses: List<String>,
        val conferenceVisible: Boolean,
        val conferenceLink: String,
        val conferenceAction: (String) -> Unit,
        val webUrlVisible: Boolean,
        val webUrlLink: String,
        val webAction: (String) -> Unit,
        val pttVisible: Boolean,
        val pttAction: () -> Unit,
        val requestAuthVisible: Boolean,
        val requestAuthAction: () -> Unit
    )
}
