package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

/** The app's instant messages; remote message sync writes into it. */
class ImData {
    private val mConversations = ArrayList<ImConversationData>()

    /** The conversation whose participants key is [participants], if there is one. */
    @Synchronized
    fun getConversationByParticipants(participants: String): ImConversationData? =
        mConversations.firstOrNull { it.participants == participants }
}
