/*
 * Checks that a presenter delivers its events only to the screens subscribed when it fires them,
 * and that its own subscribe and unsubscribe hooks run once each across two subscribers. A minimal
 * presenter records its hook calls in order, and a minimal screen records each event as type:data,
 * so the test drives the presenter directly without showing any screen.
 */
package com.lanvino.common.uiframework.presenters

import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import com.lanvino.common.uiframework.screens.AbstractScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AbstractPresenterTest {
    private enum class Events : IPresenterEventTypeEnum { LOADED }

    private class Presenter : AbstractPresenter() {
        val calls = ArrayList<String>()
        override fun onSubscribe() { calls.add("subscribe") }
        override fun onUnsubscribe() { calls.add("unsubscribe") }
    }

    private class Screen : AbstractScreen<Presenter, ViewBinding>() {
        val events = ArrayList<String>()
        override fun onPresenterEvent(event: PresenterEvent) { events.add("${event.type}:${event.data}") }
        /**
         * Throws because no layout is ever inflated here; only the event callback is used.
         */
        override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): ViewBinding = throw UnsupportedOperationException()
        override fun getPresenterClass(): Class<Presenter> = Presenter::class.java
        override fun getTitle(): String = ""
    }

    @Test
    fun eventsReachOnlySubscribedScreens() {
        val presenter = Presenter()
        val first = Screen()
        val second = Screen()
        presenter.subscribe(first)
        presenter.subscribe(second)
        presenter.firePresenterEvent(Events.LOADED, "url")
        presenter.unsubscribe(first)
        // Fired without data after the first screen left, the event reaches only the second
        // screen, recorded as LOADED:null.
        presenter.firePresenterEvent(Events.LOADED)
        presenter.unsubscribe(second)

        assertEquals(listOf("LOADED:url"), first.events)
        assertEquals(listOf("LOADED:url", "LOADED:null"), second.events)
        // Two subscriptions and two unsubscriptions still yield a single call of each hook.
        assertEquals(listOf("subscribe", "unsubscribe"), presenter.calls)
    }
}
