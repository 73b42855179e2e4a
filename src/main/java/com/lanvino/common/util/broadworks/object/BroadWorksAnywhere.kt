package com.lanvino.common.util.broadworks.`object`

import org.w3c.dom.Element

/** BroadWorks Anywhere: the user's other phones that ring and place calls as the user. */
data class BroadWorksAnywhere(
        var alertAllLocationsForClickToDialCalls: Boolean = false,
        var locations: MutableList<Location> = arrayListOf()
) {
    /** The locations are changed one by one through their own documents, so only the flag is sent. */
    fun toXml() = XsiXml.document("BroadWorksAnywhere", XsiXml.fields("alertAllLocationsForClickToDialCalls" to alertAllLocationsForClickToDialCalls))

    companion object {
        fun fromXml(element: Element) = BroadWorksAnywhere(XsiXml.bool(element, "alertAllLocationsForClickToDialCalls"),
                XsiXml.children(element, "location").mapTo(arrayListOf()) { Location.fromXml(it) })
    }
}
