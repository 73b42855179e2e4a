package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.uiframework.presenters.AbstractPresenter

/**
 * The contact edit screen's presenter. Its bundle names the contact (`"CONTACT_ID"`), where it
 * comes from (`"ContactEditPresenter.CONTACT_TYPE"`) and whether it is edited or added
 * ([KEY_SCREEN_ACTION]).
 */
class ContactEditPresenter : AbstractPresenter() {
    companion object {
        const val KEY_SCREEN_ACTION = "KEY_SCREEN_ACTION"
        const val ACTION_EDIT = "ACTION_EDIT"
        const val ACTION_ADD = "ACTION_ADD"
    }

    enum class ContactType {
        CONTACTS,
        LDAP,
        BROADWORKS
    }
}
