package com.lanvino.common.util.broadworks.`object`

import org.w3c.dom.Element

/** One BroadWorks Anywhere location as the Anywhere document lists it. */
data class Location(var phoneNumber: String = "", var description: String = "", var active: Boolean = false) {
    companion object {
        fun fromXml(element: Element) = Location(XsiXml.text(element, "phoneNumber"), XsiXml.text(element, "description"), XsiXml.bool(element, "active"))
    }
}
