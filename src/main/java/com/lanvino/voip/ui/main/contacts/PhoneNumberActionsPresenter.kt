package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.uiframework.presenters.AbstractPresenter

/**
 * The presenter of the chooser of what to do with a contact's numbers. Its bundle holds the
 * numbers, the account, the contact's name and the [Mode].
 */
class PhoneNumberActionsPresenter : AbstractPresenter() {
    /** Basic offers every action; QuickAccess runs the one action the bundle names. */
    enum class Mode {
        Basic,
        QuickAccess
    }
}
