package com.lanvino.common.util.broadworks.`object`

/** One enterprise directory entry, as the directory list and contact details show it. */
data class BroadworksContact(
        var firstName: String = "",
        var lastName: String = "",
        var number: String = "",
        var extension: String = "",
        var mobileNumber: String = "",
        var email: String = "",
        var userId: String = ""
) {
    /** The entry's user id, which stays the same across directory loads. */
    fun uniqueIdentifier(): String? = userId
}
