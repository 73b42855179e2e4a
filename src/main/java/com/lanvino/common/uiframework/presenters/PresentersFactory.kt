package com.lanvino.common.uiframework.presenters

import com.lanvino.voip.ui.main.contacts.DialerFragmentPresenter
import java.util.Collections
import java.util.WeakHashMap

/** Finds the presenters that exist now; each presenter registers itself when it is made. */
class PresentersFactory {
    /** The dialer's presenter while its screen exists, else null. */
    fun tryToGetDialerPresenter(): DialerFragmentPresenter? =
        synchronized(sPresenters) { sPresenters.filterIsInstance<DialerFragmentPresenter>().lastOrNull() }

    companion object {
        private val sPresenters: MutableSet<AbstractPresenter> = Collections.newSetFromMap(WeakHashMap())

        @JvmStatic
        fun register(presenter: AbstractPresenter) {
            synchronized(sPresenters) { sPresenters.add(presenter) }
        }
    }
}
