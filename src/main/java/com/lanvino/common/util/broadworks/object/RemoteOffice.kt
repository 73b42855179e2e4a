package com.lanvino.common.util.broadworks.`object`

import org.w3c.dom.Element

/** Rings another number as if it were the user's own phone. */
data class RemoteOffice(var active: Boolean = false, var remoteOfficeNumber: String = "") {
    fun toXml() = XsiXml.document("RemoteOffice", XsiXml.fields("active" to active, "remoteOfficeNumber" to remoteOfficeNumber))

    companion object {
        fun fromXml(element: Element) = RemoteOffice(XsiXml.bool(element, "active"), XsiXml.text(element, "remoteOfficeNumber"))
    }
}
