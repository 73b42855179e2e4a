package com.lanvino.voip.ui.shared.pickers

/** A phone number or SIP address of a phone book contact, with its type and custom label. */
data class AndroidPhoneBookItem(val address: String, val type: Int, val label: String?, val isSipAddress: Boolean)
