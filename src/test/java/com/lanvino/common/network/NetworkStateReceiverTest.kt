/*
 * Checks that the network receiver follows connectivity broadcasts, updating its current network
 * event and emitting on its flowable only when the state changes.
 */
package com.lanvino.common.network

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class NetworkStateReceiverTest {
    @Test
    fun losingTheNetworkUpdatesTheStateAndEmitsOnce() {
        val context = RuntimeEnvironment.getApplication()
        val receiver = NetworkStateReceiver(context)
        val events = receiver.networkEventFlowable.test()

        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivityManager).setActiveNetworkInfo(null)
        // Two identical broadcasts with no active network lead to a single emission, so repeated
        // states are not sent twice.
        repeat(2) { context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)) }
        // Runs the main looper so the receiver actually handles the queued broadcasts.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(receiver.activeNetworkEvent.hasNetwork)
        assertEquals(NetworkStateReceiver.ENetworkType.NONE, receiver.activeNetworkEvent.networkType)
        events.assertValues(NetworkStateReceiver.NetworkEvent(false, NetworkStateReceiver.ENetworkType.NONE))
    }
}
