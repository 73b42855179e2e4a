package com.lanvino.common.util.broadworks.`object`

/** How the server answered a change: whether it took it, and the text it sent back. */
class BroadWorksResponse(val resultOK: Boolean, val body: String)
