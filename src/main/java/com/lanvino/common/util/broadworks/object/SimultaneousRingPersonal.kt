/*
 * Holds the simultaneous-ring setting and maps it to and from its XSI document, including the list
 * of addresses to ring.
 */
package com.lanvino.common.util.broadworks.`object`

import org.w3c.dom.Element

/** Rings the listed addresses together with the user's own phone. */
data class SimultaneousRingPersonal(
        var active: Boolean = false,
        var incomingCalls: String = "Ring for all Incoming Calls",
        var simRingLocations: List<String> = emptyList()
) {
    /**
     * The addresses go inside a simRingLocations element, each escaped by fields. An empty list
     * still writes the empty wrapper.
     */
    fun toXml() = XsiXml.document("SimultaneousRingPersonal", XsiXml.fields("active" to active, "incomingCalls" to incomingCalls) +
            "<simRingLocations>" + simRingLocations.joinToString("") { "<simRingLocation>${XsiXml.fields("address" to it)}</simRingLocation>" } +
            "</simRingLocations>")

    companion object {
        // A missing incomingCalls tag reads as "" rather than the default text. The addresses come
        // from every simRingLocation descendant, in document order.
        fun fromXml(element: Element) = SimultaneousRingPersonal(XsiXml.bool(element, "active"), XsiXml.text(element, "incomingCalls"),
                XsiXml.children(element, "simRingLocation").map { XsiXml.text(it, "address") })
    }
}
