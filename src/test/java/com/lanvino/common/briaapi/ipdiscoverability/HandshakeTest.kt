package com.lanvino.common.briaapi.ipdiscoverability

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.google.firebase.database.FirebaseDatabase
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The web API server's address is published for an intent that carries the handshake's key. */
@RunWith(RobolectricTestRunner::class)
class HandshakeTest {
    private fun intent(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("lanvino://webapi?$query"))

    @Test
    fun dbNodeWritesTheServerIpToTheDatabase() {
        val handshake = FirebaseHandshake(BriaGraph.webApiController)

        assertFalse(handshake.handleIntent(intent("other=1")))
        assertTrue(handshake.handleIntent(intent("dbNode=peers/p1")))
        shadowOf(Looper.getMainLooper()).idle()

        val stored = FirebaseDatabase.getInstance().reference.child("peers").child("p1").get().result.value
        assertEquals(BriaGraph.webApiController.serverIp, stored)
    }

    @Test
    fun updateUrlOpensTheRedirectWithTheServerIp() {
        Robolectric.buildActivity(ModuleClassFinder.getInstance().mainActivityClass).setup().use { controller ->
            val activity = controller.get()
            val handshake = IntentHandshake(BriaGraph.webApiController)

            assertFalse(handshake.handleIntent(intent("dbNode=peers/p1"), activity))
            assertNull(shadowOf(activity).nextStartedActivity)

            assertTrue(handshake.handleIntent(intent("updateUrl=localhost:8080/discover"), activity))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("http://localhost:8080/discover?ip=${BriaGraph.webApiController.serverIp}", started.dataString)
        }
    }
}
