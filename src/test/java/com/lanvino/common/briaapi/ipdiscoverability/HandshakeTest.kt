package com.lanvino.common.briaapi.ipdiscoverability

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.google.firebase.database.FirebaseDatabase
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The web API server's address is published for an intent that carries the handshake's key. */
@RunWith(RobolectricTestRunner::class)
class HandshakeTest {
    private fun intent(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("lanvino://webapi?$query"))

    private fun launch(intent: Intent) =
        Robolectric.buildActivity(ModuleClassFinder.getInstance().mainActivityClass, intent).setup()

    @Test
    fun dbNodeWritesTheServerIpToTheDatabase() {
        // An intent without a dbNode key is not handled.
        assertFalse(FirebaseHandshake(BriaGraph.webApiController).handleIntent(intent("other=1")))

        launch(intent("dbNode=peers/p1")).use {
            // Runs the main looper's queued work, so the write has happened before the value is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            val stored = FirebaseDatabase.getInstance().reference.child("peers").child("p1").get().result.value
            assertEquals(BriaGraph.webApiController.serverIp, stored)
            // A dbNode intent starts no other activity.
            assertNull(shadowOf(it.get()).nextStartedActivity)
        }
    }

    @Test
    fun updateUrlOpensTheRedirectWithTheServerIp() {
        launch(intent("updateUrl=localhost:8080/discover")).use { controller ->
            val started = shadowOf(controller.get()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("http://localhost:8080/discover?ip=${BriaGraph.webApiController.serverIp}", started.dataString)
        }
        assertFalse(IntentHandshake(BriaGraph.webApiController).handleIntent(intent("dbNode=peers/p1"), Activity()))
    }
}
