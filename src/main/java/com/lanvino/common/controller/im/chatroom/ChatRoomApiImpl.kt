package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.atomic.AtomicLong

/**
 * The group chat rooms of the XMPP accounts: those their servers offer, and those joined. Rooms
 * are kept per account, by the account's identifier.
 */
class ChatRoomApiImpl(private val mAccounts: IAccounts) {
    companion object {
        private const val TAG = "ChatRoomApiImpl"

        /** Enabled XMPP accounts: the ones that can be in group rooms. */
        private val ACTIVE_XMPP = AccountsFilter { it.isEnabled && it.type == EAccountType.Xmpp }
    }

    data class ChatRoom(
        val id: Long,
        val accountIdentifier: String,
        val jid: String,
        val name: String,
        val isJoined: Boolean,
        val members: List<String>,
    )

    private val mNextRoomId = AtomicLong(1)
    private val mRooms = MutableStateFlow<List<ChatRoom>>(emptyList())

    /** Every room known, joined or not. */
    val rooms: StateFlow<List<ChatRoom>> = mRooms.asStateFlow()

    /** Keeps a room that [account]'s server offers, with its [members]; a known [jid] is updated. */
    fun addRoom(account: Account, jid: String, name: String, members: List<String>): ChatRoom {
        var added: ChatRoom? = null
        mRooms.update { rooms ->
            val known = rooms.firstOrNull { it.accountIdentifier == account.identifier && it.jid == jid }
            val room = known?.copy(name = name, members = members)
                ?: ChatRoom(mNextRoomId.getAndIncrement(), account.identifier, jid, name, false, members)
            added = room
            if (known == null) rooms + room else rooms.map { if (it === known) room else it }
        }
        Log.d(TAG, "addRoom: $jid for ${account.identifier}")
        return added!!
    }

    /** Leaves and forgets the conference chat room [jid], for every account. */
    fun deleteCollabChatRoom(jid: Jid) {
        mRooms.update { rooms -> rooms.filter { Jid.fromString(it.jid) != jid } }
        Log.d(TAG, "deleteCollabChatRoom: $jid")
    }

    fun getRoom(roomId: Long): ChatRoom? = mRooms.value.firstOrNull { it.id == roomId }

    fun hasActiveAccounts(): Boolean = mAccounts.getAccounts(ACTIVE_XMPP).isNotEmpty()

    /** Rooms of [rooms] not joined yet whose account is active. */
    fun getJoinableRooms(rooms: List<ChatRoom> = mRooms.value): List<ChatRoom> {
        val active = mAccounts.getAccounts(ACTIVE_XMPP).map { it.identifier }.toSet()
        return rooms.filter { !it.isJoined && it.accountIdentifier in active }
    }

    /** Joins each of [roomIds] that can be joined: its account's user becomes one of its members. */
    fun joinRooms(roomIds: Collection<Long>) {
        mRooms.update { rooms ->
            val joinable = getJoinableRooms(rooms).filter { it.id in roomIds }.map { it.id }.toSet()
            rooms.map { room ->
                if (room.id !in joinable) return@map room
                val account = mAccounts.getAccount(room.accountIdentifier) ?: return@map room
                val user = "${account.getStr(EAccountSetting.UserName)}@${account.getStr(EAccountSetting.Domain)}"
                Log.i(TAG, "joinRooms: $user joins ${room.jid}")
                account.xmppAccount?.joinRoom(room.jid)
                room.copy(isJoined = true, members = if (user in room.members) room.members else room.members + user)
            }
        }
    }
}
