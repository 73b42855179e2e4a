/*
 * The presence states a buddy can have, each paired with its label string and indicator icon;
 * getString resolves the label through the given Context.
 */
package com.lanvino.common.controller.contacts.buddy

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.lanvino.voip.R

enum class EPresenceStatus(@StringRes private val stringRes: Int, @DrawableRes val iconResourceId: Int) {
    Available(R.string.tPresenceAvailable, R.drawable.ic_contact_status_indicator_available),
    Away(R.string.tPresenceAway, R.drawable.ic_contact_status_indicator_away),
    Busy(R.string.tPresenceBusy, R.drawable.ic_contact_status_indicator_busy),
    Offline(R.string.tPresenceOffline, R.drawable.ic_contact_status_indicator_offline);

    fun getString(context: Context): String = context.getString(stringRes)
}
