package com.lanvino.common.controller.calllog.db.calllogtable

/** One call of the call log. An entity with no number is not a call: writing it asks for a refresh. */
data class CallLogEntity(
        var callLogId: String = "",
        var type: EType = EType.Placed,
        var number: String = "",
        var name: String = "",
        /** When the call started, in milliseconds since 1970. */
        var time: Long = 0,
        /** How long the call lasted, in seconds. */
        var duration: Int = 0
) {
    enum class EType { Placed, Received, Missed }
}
