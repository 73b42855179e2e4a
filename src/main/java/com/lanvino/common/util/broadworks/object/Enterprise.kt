package com.lanvino.common.util.broadworks.`object`

import org.w3c.dom.Element

/**
 * One page of the enterprise directory: where it starts, how many it holds, and of how many. Each
 * entry maps the names of its fields (userId, firstName, lastName, number, extension, mobile,
 * emailAddress) to their text.
 */
data class Enterprise(
        var startIndex: Int = 1,
        var numberOfRecords: Int = 0,
        var totalAvailableRecords: Int = 0,
        var directoryDetails: List<Map<String, String>> = emptyList()
) {
    companion object {
        fun fromXml(element: Element) = Enterprise(
                XsiXml.text(element, "startIndex").toInt(),
                XsiXml.text(element, "numberOfRecords").toInt(),
                XsiXml.text(element, "totalAvailableRecords").toInt(),
                XsiXml.children(element, "directoryDetails").map { details ->
                    (0 until details.childNodes.length).map { details.childNodes.item(it) }.filterIsInstance<Element>()
                            .associate { it.tagName to it.textContent.trim() }
                })
    }
}
