package com.lanvino.voip.composeui.purecomposescreens.mainscreenitems

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.voip.composeui.DeviceType
import com.lanvino.voip.composeui.purecomposescreens.navigation.ComposeScreens
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The state the Compose screens share with their holder, the screen that hosts the nav hosts:
 * the bundle the flow started with, the current screen, the toolbar title, the device type, and
 * the events the screens send to the holder.
 */
class ComposeMainViewModel : ViewModel() {
    companion object {
        private const val TAG = "ComposeMainViewModel"
    }

    /** What the Compose screens ask their holder to do. */
    sealed class JetpackComposeEventsForHolder {
        data class NavigateToRoomWhereId(val roomId: Long) : JetpackComposeEventsForHolder()

        data class NavigateToRoomDetailsScreenWhereRoomId(val roomId: Long) : JetpackComposeEventsForHolder()
    }

    private var mNavigationBundle: Bundle? = null
    private val mEventsForHolder = PublishSubject.create<JetpackComposeEventsForHolder>()
    private val mCurrentScreen = MutableStateFlow<ComposeScreens?>(null)
    private val mToolbarTitle = MutableStateFlow<Int?>(null)

    val eventsForHolder: Observable<JetpackComposeEventsForHolder> = mEventsForHolder

    /** The screen the primary pane shows; null until the holder shows one. */
    val currentScreen: StateFlow<ComposeScreens?> = mCurrentScreen.asStateFlow()

    val toolbarTitle: StateFlow<Int?> = mToolbarTitle.asStateFlow()

    val orionDeviceType: DeviceType = DeviceType.of(BriaGraph.getApplication())

    /** The bundle the flow started with; its "composeStartsWithScreen" names the screen it came from. */
    fun getNavigationBundle(): Bundle? = mNavigationBundle

    fun setNavigationBundle(bundle: Bundle) {
        mNavigationBundle = bundle
    }

    fun sendNewEventToHolder(event: JetpackComposeEventsForHolder) {
        Log.d(TAG, "sendNewEventToHolder: $event")
        mEventsForHolder.onNext(event)
    }

    fun setCurrentScreen(screen: ComposeScreens?) {
        mCurrentScreen.value = screen
    }

    fun setToolbarTitle(@StringRes label: Int) {
        mToolbarTitle.value = label
    }
}
