package com.lanvino.common.util.broadworks.`object`

import org.w3c.dom.Element

/** One entry of the user's services list. */
data class Service(var name: String = "") {
    companion object {
        fun fromXml(element: Element) = Service(XsiXml.text(element, "name"))
    }
}
