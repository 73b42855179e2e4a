package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.pushtotalk.aina.IAinaPttVoiceResponder
import com.lanvino.common.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Push-to-talk. While the user's [ESetting.PushToTalkEnabled] is on, the accessory [responder] is
 * started, and the buttons held on it are kept in [heldButtonsStateFlow].
 */
class PushToTalk(
    private val settings: Settings,
    private val responder: IAinaPttVoiceResponder
) {
    companion object {
        private const val TAG = "PushToTalk"
    }

    private val mHeldButtons = MutableStateFlow<Set<IAinaPttVoiceResponder.Button>>(emptySet())

    /** The accessory's buttons held now; empty while push-to-talk is off or the accessory is away. */
    val heldButtonsStateFlow: StateFlow<Set<IAinaPttVoiceResponder.Button>> = mHeldButtons

    private val mOneToOneEnabled = MutableStateFlow(false)

    /** Whether one-to-one push-to-talk with a buddy is offered: push-to-talk is on. */
    val isOneToOneEnabledStateFlow: StateFlow<Boolean> = mOneToOneEnabled

    private val mResponderObserver = object : IAinaPttVoiceResponder.IObserver {
        override fun stateChanged(state: String) {
            Log.d(TAG, "Accessory: $state")
        }

        override fun buttonsPressedChanged(buttons: Set<IAinaPttVoiceResponder.Button>) {
            mHeldButtons.value = buttons
        }
    }

    // Kept in a field: the settings hold their observers only weakly.
    private val mSettingsObserver = ISettingsObserver { applyEnabled() }

    init {
        settings.attachWeakObserver(mSettingsObserver, setOf(ESetting.PushToTalkEnabled))
        applyEnabled()
    }

    private fun applyEnabled() {
        mOneToOneEnabled.value = settings.getBool(ESetting.PushToTalkEnabled)
        if (settings.getBool(ESetting.PushToTalkEnabled)) {
            Log.d(TAG, "Enabled, starting the accessory")
            responder.start(mResponderObserver)
        } else {
            responder.stop()
            mHeldButtons.value = emptySet()
        }
    }
}
