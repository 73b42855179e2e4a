/*
 * Holds the room id, the search text and the search-open flag as state flows. It combines them
 * with the chat API's room list into the filtered member list that RoomMembersScreen collects. The
 * screen sets currentRoomId from its bundle. The top-level functions at the end turn expandSearch,
 * onSearchStringChange and clearSearch into plain lambdas.
 */
package com.lanvino.voip.composeui.purecomposescreens.messagingscreen.rooms.members

import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvino.common.modules.BriaGraph
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** The members of the current room, and the search over them. */
class ComposeRoomMembersViewModel : ViewModel() {
    companion object {
        /** The bundle key of the room's id. */
        const val ROOM_ID = "roomId"
    }

    /**
     * Starts at 0L. The members list follows whichever room has a matching id, and is empty while
     * none does.
     */
    private val mRoomId = MutableStateFlow(0L)
    private val mSearchExpanded = MutableStateFlow(false)
    private val mSearchString = MutableStateFlow(TextFieldValue())

    /**
     * A StateFlow does not re-emit a value equal to its current one. Writing the same id on every
     * recomposition therefore leaves members untouched.
     */
    var currentRoomId: Long
        get() = mRoomId.value
        set(value) {
            mRoomId.value = value
        }

    /**
     * Exposed read-only; callers change the text only through onSearchStringChange and
     * clearSearch.
     */
    val searchString: StateFlow<TextFieldValue> = mSearchString

    /** The current room's members that hold the search text, ignoring case. */
    val members: StateFlow<List<String>> =
        combine(BriaGraph.getChatApi().chatRoomApi.rooms, mRoomId, mSearchString) { rooms, roomId, search ->
            rooms.firstOrNull { it.id == roomId }?.members.orEmpty().filter { it.contains(search.text, ignoreCase = true) }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun isSearchExpanded(): StateFlow<Boolean> = mSearchExpanded

    fun expandSearch() {
        mSearchExpanded.value = true
    }

    fun onSearchStringChange(value: TextFieldValue) {
        mSearchString.value = value
    }

    /**
     * The text is reset as well as the flag, so a reopened search starts empty and members again
     * lists the whole room.
     */
    fun clearSearch() {
        mSearchString.value = TextFieldValue()
        mSearchExpanded.value = false
    }
}

/**
 * Each function returns a method reference bound to one view model, for callers that take plain
 * lambdas.
 */
fun searchExpandAction(viewModel: ComposeRoomMembersViewModel): () -> Unit = viewModel::expandSearch

fun searchTextChangeAction(viewModel: ComposeRoomMembersViewModel): (TextFieldValue) -> Unit = viewModel::onSearchStringChange

fun searchTextClearAction(viewModel: ComposeRoomMembersViewModel): () -> Unit = viewModel::clearSearch
