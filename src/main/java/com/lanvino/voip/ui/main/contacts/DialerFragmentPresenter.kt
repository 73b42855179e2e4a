package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.uiframework.presenters.AbstractPresenter

/** The dialer's presenter: the number typed into the dialer. */
class DialerFragmentPresenter : AbstractPresenter() {
    var typeToCallAll: String = ""

    val isDialerDialingNumber: Boolean
        get() = typeToCallAll.isNotEmpty()
}
