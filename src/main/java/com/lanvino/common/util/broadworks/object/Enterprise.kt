package com.lanvino.common.util.broadworks.`object`

import org.w3c.dom.Element

/** One page of the enterprise directory: where it starts, how many it holds, and of how many. */
data class Enterprise(
        var startIndex: Int = 1,
        var numberOfRecords: Int = 0,
        var totalAvailableRecords: Int = 0,
        var directoryDetails: List<DirectoryDetails> = emptyList()
) {
    /** One directory entry as the server sends it. */
    data class DirectoryDetails(
            var userId: String = "",
            var firstName: String = "",
            var lastName: String = "",
            var number: String = "",
            var extension: String = "",
            var mobile: String = "",
            var emailAddress: String = ""
    )

    companion object {
        fun fromXml(element: Element) = Enterprise(
                XsiXml.text(element, "startIndex").toInt(),
                XsiXml.text(element, "numberOfRecords").toInt(),
                XsiXml.text(element, "totalAvailableRecords").toInt(),
                XsiXml.children(element, "directoryDetails").map {
                    DirectoryDetails(XsiXml.text(it, "userId"), XsiXml.text(it, "firstName"), XsiXml.text(it, "lastName"),
                            XsiXml.text(it, "number"), XsiXml.text(it, "extension"), XsiXml.text(it, "mobile"),
                            XsiXml.text(it, "emailAddress"))
                })
    }
}
