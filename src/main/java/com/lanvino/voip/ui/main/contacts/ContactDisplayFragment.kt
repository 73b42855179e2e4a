package com.lanvino.voip.ui.main.contacts

/** The contact details screen. */
class ContactDisplayFragment {
    companion object {
        /** The bundle key of the phone list to pick a number from. */
        const val CONTACT_PHONE_DATA = "CONTACT_PHONE_DATA"
    }
}
