/*
 * Holds the no-answer forwarding setting and maps it to and from its XSI document. Missing tags
 * read back as false or "".
 */
package com.lanvino.common.util.broadworks.`object`

import org.w3c.dom.Element

/** Forwards an incoming call to one number after it rang numberOfRings times unanswered. */
data class CallForwardingNoAnswer(var active: Boolean = false, var forwardToPhoneNumber: String = "", var numberOfRings: Int = 3) {
    fun toXml() = XsiXml.document("CallForwardingNoAnswer",
            XsiXml.fields("active" to active, "forwardToPhoneNumber" to forwardToPhoneNumber, "numberOfRings" to numberOfRings))

    companion object {
        // A missing or non-numeric numberOfRings falls back to 3, the same as the default.
        fun fromXml(element: Element) = CallForwardingNoAnswer(XsiXml.bool(element, "active"),
                XsiXml.text(element, "forwardToPhoneNumber"), XsiXml.text(element, "numberOfRings").toIntOrNull() ?: 3)
    }
}
