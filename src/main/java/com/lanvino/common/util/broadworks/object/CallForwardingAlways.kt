/*
 * Holds the always-forward setting and maps it to and from its XSI document. Missing tags read
 * back as false or "".
 */
package com.lanvino.common.util.broadworks.`object`

import org.w3c.dom.Element

/** Forwards every incoming call to one number. */
data class CallForwardingAlways(var active: Boolean = false, var forwardToPhoneNumber: String = "", var ringSplash: Boolean = false) {
    fun toXml() = XsiXml.document("CallForwardingAlways",
            XsiXml.fields("active" to active, "forwardToPhoneNumber" to forwardToPhoneNumber, "ringSplash" to ringSplash))

    companion object {
        // XsiXml.bool is true only for the text "true" in any letter case.
        fun fromXml(element: Element) = CallForwardingAlways(XsiXml.bool(element, "active"),
                XsiXml.text(element, "forwardToPhoneNumber"), XsiXml.bool(element, "ringSplash"))
    }
}
