package com.lanvino.common.util.broadworks

import com.lanvino.common.util.broadworks.`object`.BroadworksContact
import com.lanvino.common.util.broadworks.`object`.Enterprise

/** Turns the server's documents into the app's data objects. */
object BroadWorksObjectConversion {
    /** One contact per entry of the directory page, identified by the entry's user id. */
    fun toDataObjects(enterprise: Enterprise): Collection<BroadworksContact> = enterprise.directoryDetails.map {
        BroadworksContact(it.firstName, it.lastName, it.number, it.extension, it.mobile, it.emailAddress, it.userId)
    }
}
