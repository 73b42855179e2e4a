package com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.joinroom

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl.ChatRoom
import com.lanvino.common.modules.BriaGraph
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The text of a filter field, without a selection. */
data class TextFieldValueNonSelectable(val text: String = "")

/**
 * The rooms the active XMPP accounts can join, the filter over them, the rooms picked, and joining
 * the picked ones.
 */
class ComposeJoinRoomViewModel : ViewModel() {
    private val mChatRoomApi = BriaGraph.getChatApi().chatRoomApi
    private val mSearchExpanded = MutableStateFlow(false)

    val hasActiveAccounts: StateFlow<Boolean> = BriaGraph.getAccountsFlowable().stateFlow
        .map { mChatRoomApi.hasActiveAccounts() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, mChatRoomApi.hasActiveAccounts())

    val joinableRooms: StateFlow<List<ChatRoom>> =
        combine(mChatRoomApi.rooms, BriaGraph.getAccountsFlowable().stateFlow) { rooms, _ ->
            mChatRoomApi.getJoinableRooms(rooms)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, mChatRoomApi.getJoinableRooms())

    var filterRooms by mutableStateOf(TextFieldValueNonSelectable())
        private set

    /** The ids of the rooms picked to join. */
    val selectedRoomIds = mutableStateListOf<Long>()

    val shouldShowIconJoinRooms: State<Boolean> = derivedStateOf { selectedRoomIds.isNotEmpty() }

    fun isSearchExpanded(): StateFlow<Boolean> = mSearchExpanded

    /** True when [room]'s name or address holds the filter text, ignoring case. */
    fun matchesFilter(room: ChatRoom): Boolean =
        room.name.contains(filterRooms.text, ignoreCase = true) || room.jid.contains(filterRooms.text, ignoreCase = true)

    fun onRoomClick(roomId: Long) {
        if (!selectedRoomIds.remove(roomId)) selectedRoomIds.add(roomId)
    }

    fun onSearchExpandClick() {
        mSearchExpanded.value = true
    }

    fun onFilterRoomsChange(value: TextFieldValueNonSelectable) {
        filterRooms = value
    }

    /** Closes the search; the field stays while it holds a filter. */
    fun onFilterRoomsSubmit() {
        mSearchExpanded.value = false
    }

    fun onJoinRoomsButtonClick() = joinSelectedRooms()

    fun onJoinRoomsIconClick() = joinSelectedRooms()

    private fun joinSelectedRooms() {
        mChatRoomApi.joinRooms(selectedRoomIds.toList())
        selectedRoomIds.clear()
    }
}
