package com.lanvino.common.util.broadworks.`object`

import org.w3c.dom.Element

/** Forwards incoming calls to one number while the user is busy. */
data class CallForwardingBusy(var active: Boolean = false, var forwardToPhoneNumber: String = "") {
    fun toXml() = XsiXml.document("CallForwardingBusy",
            XsiXml.fields("active" to active, "forwardToPhoneNumber" to forwardToPhoneNumber))

    companion object {
        fun fromXml(element: Element) = CallForwardingBusy(XsiXml.bool(element, "active"), XsiXml.text(element, "forwardToPhoneNumber"))
    }
}
