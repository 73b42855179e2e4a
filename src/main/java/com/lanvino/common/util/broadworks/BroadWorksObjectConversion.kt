package com.lanvino.common.util.broadworks

import com.lanvino.common.util.broadworks.`object`.BroadworksContact
import com.lanvino.common.util.broadworks.`object`.Enterprise

/** Turns the server's documents into the app's data objects. */
object BroadWorksObjectConversion {
    /** One contact per entry of the directory page, identified by the entry's user id; a missing field is "". */
    fun toDataObjects(enterprise: Enterprise): Collection<BroadworksContact> = enterprise.directoryDetails.map {
        BroadworksContact(it["firstName"].orEmpty(), it["lastName"].orEmpty(), it["number"].orEmpty(), it["extension"].orEmpty(),
                it["mobile"].orEmpty(), it["emailAddress"].orEmpty(), it["userId"].orEmpty())
    }
}
