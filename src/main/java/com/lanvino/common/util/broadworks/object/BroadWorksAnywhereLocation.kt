package com.lanvino.common.util.broadworks.`object`

/** The document of one BroadWorks Anywhere location, as it is created or changed. */
data class BroadWorksAnywhereLocation(
        var phoneNumber: String = "",
        var description: String = "",
        var active: Boolean = false,
        var broadworksCallControl: Boolean = false
) {
    fun toXml() = XsiXml.document("BroadWorksAnywhereLocation", XsiXml.fields("phoneNumber" to phoneNumber,
            "description" to description, "active" to active, "broadworksCallControl" to broadworksCallControl))
}
