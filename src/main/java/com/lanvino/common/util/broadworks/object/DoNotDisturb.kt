package com.lanvino.common.util.broadworks.`object`

import org.w3c.dom.Element

/** Sends incoming calls away while active; ringSplash plays a short ring instead. */
data class DoNotDisturb(var active: Boolean = false, var ringSplash: Boolean = false) {
    fun toXml() = XsiXml.document("DoNotDisturb", XsiXml.fields("active" to active, "ringSplash" to ringSplash))

    companion object {
        fun fromXml(element: Element) = DoNotDisturb(XsiXml.bool(element, "active"), XsiXml.bool(element, "ringSplash"))
    }
}
