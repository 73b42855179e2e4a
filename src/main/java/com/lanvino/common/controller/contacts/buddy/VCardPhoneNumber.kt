package com.lanvino.common.controller.contacts.buddy

import androidx.annotation.StringRes
import com.lanvino.voip.R

/** A number of a [VCard], with its types; [preferred] marks the one to call. */
data class VCardPhoneNumber(
    val number: String?,
    val types: List<Type> = emptyList(),
    val preferred: Boolean = false
) {
    enum class Type(@StringRes val stringRes: Int) {
        Cell(R.string.tPhoneTypeMobile),
        Home(R.string.tHome),
        Work(R.string.tPhoneTypeWork),
        Fax(R.string.tHomeFax),
        Pager(R.string.tPager)
    }
}
