/*
 * Names the wizard's possible steps; WizardScreen reads each step's title by ordinal from a string
 * array, so reordering entries here changes which title shows.
 */
package com.lanvino.voip.ui.wizard.misc

import com.lanvino.common.uiframework.screens.IScreenEnum

/** The wizard's screens. */
enum class EWizardScreenList : IScreenEnum {
    EULA,
    SUBSCRIPTION_PHONE_STATE,
    PHONE_STATE,
    LOCATION_PERMISSION,
    LOCATION_SERVICES,
    DOZE_MODE,
    CALL_HEAD,
    MICROPHONE_PERMISSION,
    BLUETOOTH_PERMISSIONS,
    POST_NOTIFICATION_PERMISSIONS,
    WHATS_NEW,
    SUBSCRIPTION_INTRO,
    SUBSCRIPTION,
    DATA_COLLECTION
}
