package com.lanvino.common.controller.contacts

/** A name from first and last name parts, as lists show it: "First Last". */
class CommonNameFormatter {
    fun formatNameForDisplay(firstName: String, lastName: String): String = "$firstName $lastName".trim()
}
