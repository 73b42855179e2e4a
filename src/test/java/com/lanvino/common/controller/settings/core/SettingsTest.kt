/*
 * Checks that settings survive in storage and read back through a new Settings instance, and that
 * a watcher hears only about the setting it watches and only when that setting's value changes.
 */
package com.lanvino.common.controller.settings.core

import android.content.Context
import com.lanvino.common.controller.settings.ESetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.EnumSet

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun aSetValueIsReadBackByANewSettingsAndWatchersAreTold() {
        val settings = Settings.get(context)
        val told = ArrayList<Set<ESetting>>()
        val observer = ISettingsObserver { told.add(it) }
        // The observer watches only the registration id, so the channel id change below is not
        // reported.
        settings.attachWeakObserver(observer, EnumSet.of(ESetting.GcmRegistrationId))
        assertNull(settings.getStr(ESetting.GcmRegistrationId))

        settings.set(ESetting.GcmRegistrationId, "token-1")
        settings.set(ESetting.IncomingCallChannelId, 7)
        // Setting the same value again causes no second report, so the list ends up holding one
        // set.
        settings.set(ESetting.GcmRegistrationId, "token-1")

        // A new instance over the same context reads the stored values back.
        val fresh = Settings(context)
        assertEquals("token-1", fresh.getStr(ESetting.GcmRegistrationId))
        assertEquals(7, fresh.getInt(ESetting.IncomingCallChannelId))
        assertEquals(listOf(setOf(ESetting.GcmRegistrationId)), told)
    }
}
