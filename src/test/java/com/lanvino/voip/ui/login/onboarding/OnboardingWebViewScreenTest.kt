/*
 * Tests the onboarding web screen the launcher shows while provisioning is logged out, against a
 * provisioning server that has one user and allows one device activation. Each test builds
 * MainActivity with Robolectric, takes its screen as the onboarding screen and checks which page
 * its WebView last loaded through the shadow WebView, calling the page callbacks and URL
 * interception by hand. The onboarding page URL is set in settings before every test, and the
 * server is closed after it. Work done off the main thread is awaited by a helper that sleeps and
 * idles the main looper until its condition holds or ten seconds pass.
 */
package com.lanvino.voip.ui.login.onboarding

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.provisioning.ProvisioningServer
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.MainScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The launcher shows the onboarding screen while provisioning is logged out. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class OnboardingWebViewScreenTest {
    /**
     * A limit of one device, so the second registration in the reload test goes over it.
     */
    private val server = ProvisioningServer(deviceActivationLimit = 1)
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The connecting and failed pages are resource strings the screen loads, compared directly
     * with the WebView's last loaded URL.
     */
    private val connectingPage = context.getString(R.string.LocalConnectingHtmlPage)
    private val failedPage = context.getString(R.string.LocalFailedToConnectHtmlPage)
    private val onboardingPage = "${server.url}/onboarding"
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // The user's config carries a server setting that a successful login copies into the app
        // settings, as the silent-login test checks.
        server.addUser("alice", "secret", mapOf(ESetting.BroadWorksXsiServer.name to "${server.url}/xsi"))
        BriaGraph.settings.set(ESetting.UrlToOnboardingWebPage, onboardingPage)
    }

    @After
    fun tearDown() {
        server.close()
    }

    /**
     * Keeps the controller so a test can drive later lifecycle steps; the cast fails if the
     * launcher shows another screen.
     */
    private fun start(intent: Intent? = null): OnboardingWebViewScreen {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return controller.get().screen as OnboardingWebViewScreen
    }

    /**
     * Shadow of the screen's WebView, exposing the last loaded URL, the cache and history flags
     * and the installed clients.
     */
    private val OnboardingWebViewScreen.web get() = shadowOf(binding.onboardingWebViewScreenWebView)

    private fun waitFor(condition: () -> Boolean) {
        // The limit runs on the wall clock because the awaited work runs on real threads.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            // Runs main-thread tasks posted meanwhile, so results handed back to the main thread
            // land before the next check.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun loseNetwork() {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network reads as offline; the broadcast tells registered receivers of the
        // change.
        shadowOf(connectivityManager).setActiveNetworkInfo(null)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The presenter subscribes on an io thread, so the event may reach the main thread late.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun noStoredLoginShowsTheConnectingPageThenTheOnboardingPage() {
        val screen = start()
        val webView = screen.binding.onboardingWebViewScreenWebView
        assertEquals(connectingPage, screen.web.lastLoadedUrl)
        // The screen clears both history and cache when it starts.
        assertTrue(screen.web.wasClearHistoryCalled() && screen.web.wasClearCacheCalled())

        // Robolectric's WebView loads nothing, so the client callbacks are called by hand;
        // starting the connecting page shows the progress bar.
        screen.web.webViewClient.onPageStarted(webView, connectingPage, null)
        assertEquals(View.VISIBLE, screen.binding.onboardingWebViewScreenProgressBar.visibility)
        // Finishing the connecting page makes the screen load the onboarding page and hide the
        // progress bar.
        screen.web.webViewClient.onPageFinished(webView, connectingPage)
        assertEquals(onboardingPage, screen.web.lastLoadedUrl)
        assertEquals(View.GONE, screen.binding.onboardingWebViewScreenProgressBar.visibility)
    }

    @Test
    fun storedLoginLogsInSilentlyThenTheMainScreenShows() {
        // With stored credentials and a server URL, the launcher logs in without the onboarding
        // pages.
        BriaGraph.settings.set(ESetting.ProvisioningUsername, "alice")
        BriaGraph.settings.set(ESetting.ProvisioningPassword, "secret")
        BriaGraph.settings.set(ESetting.ProvisioningServerUrl, "${server.url}/config")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()

        // Login runs off the main thread, so the test polls until it reports logged in.
        waitFor { BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn }
        assertEquals("alice", BriaGraph.settings.getOwner())
        assertEquals("${server.url}/xsi", BriaGraph.settings.getStr(ESetting.BroadWorksXsiServer))
        assertTrue(controller.get().screen is MainScreen)
    }

    @Test
    fun interceptedLoginUrlReachesTheModuleAndARefusedLoginShowsTheErrorDialog() {
        val screen = start()
        val webView = screen.binding.onboardingWebViewScreenWebView
        val handOver = "onboarding://login?username=alice&password=wrong&server=${server.url}/config"
        // The client takes the hand-over URL, returning true, but lets the ordinary onboarding
        // page load, returning false.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, FakeRequest(handOver)))
        assertFalse(webView.webViewClient.shouldOverrideUrlLoading(webView, FakeRequest(onboardingPage)))

        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        // The refusal shows a dialog that cannot be cancelled, the onboarding page stays loaded
        // and provisioning stays logged out.
        assertEquals("Wrong user name or password", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(onboardingPage, screen.web.lastLoadedUrl)
        assertEquals(EProvisioningState.LoggedOut, BriaGraph.provisioning.loginState)
    }

    @Test
    fun afterARestartAnInterceptedUrlIsHandledOnce() {
        val screen = start()
        // A full stop and restart cycle runs before the hand-over.
        controller.pause().stop().start().resume()
        val webView = screen.binding.onboardingWebViewScreenWebView
        var loads = 0
        // Counts each onReceivedTitle call as one page load.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) { loads++ }
        }
        screen.web.performSuccessfulPageLoadClientCallbacks()
        // A hand-over without a login loads the onboarding page again.
        webView.webViewClient.shouldOverrideUrlLoading(webView, FakeRequest("onboarding://login"))
        shadowOf(Looper.getMainLooper()).idle()
        // One counted load in all after the restart and the hand-over.
        assertEquals(1, loads)
    }

    @Test
    fun losingTheNetworkShowsTheFailedPageAndHandsNothingOver() {
        val screen = start()
        val webView = screen.binding.onboardingWebViewScreenWebView
        // Losing the network shows the no-network toast and switches the WebView to the failed
        // page.
        loseNetwork()
        assertEquals(context.getString(R.string.tNoDataNetworkAvailable), ShadowToast.getTextOfLatestToast())
        assertEquals(failedPage, screen.web.lastLoadedUrl)

        // Even with the onboarding page loaded by hand, a hand-over while offline yields the
        // failed page and no login.
        webView.loadUrl(onboardingPage)
        webView.webViewClient.shouldOverrideUrlLoading(webView, FakeRequest("onboarding://login?username=alice&password=secret"))
        assertEquals(failedPage, screen.web.lastLoadedUrl)
        assertEquals(EProvisioningState.LoggedOut, BriaGraph.provisioning.loginState)
    }

    @Test
    fun overTheActivationLimitShowsTheFailedPage() {
        // Starting with the activation-limit extra set shows the failed page at once.
        val intent = Intent(context, MainActivity::class.java).putExtra(OnboardingModule.DEVICE_ACTIVATION_LIMIT, true)
        assertEquals(failedPage, start(intent).web.lastLoadedUrl)

        val screen = start()
        assertEquals(connectingPage, screen.web.lastLoadedUrl)
        // A new config carrying the same flag switches a running screen from the connecting page
        // to the failed page.
        screen.onNewConfig(Bundle().apply { putBoolean(OnboardingModule.DEVICE_ACTIVATION_LIMIT, true) })
        assertEquals(failedPage, screen.web.lastLoadedUrl)
    }

    @Test
    fun reloadRegistersTheDeviceFirstWhenRegistrationIsOn() {
        // Device registration on, with a device id and the server URL, so the reload below
        // registers the device first.
        BriaGraph.settings.set(ESetting.FeatureDeviceRegistration, true)
        BriaGraph.settings.set(ESetting.GcmRegistrationId, "device-1")
        BriaGraph.settings.set(ESetting.ProvisioningServerUrl, server.url)
        val screen = start()

        // A hand-over without a login asks for a reload.
        BriaGraph.onboardingModule.handleOnboardingUri("onboarding://login")
        // Registration runs asynchronously; once it completes the server knows exactly one device
        // and the onboarding page is loaded again.
        waitFor { BriaGraph.onboardingModule.isRegisterDeviceComplete() }
        assertEquals(setOf("device-1"), server.devices)
        assertEquals(onboardingPage, screen.web.lastLoadedUrl)

        // A second device is over the server's limit: the launcher is told.
        BriaGraph.settings.set(ESetting.GcmRegistrationId, "device-2")
        BriaGraph.onboardingModule.registerDevice()
        // Waits for the module to start the launcher, then checks that the start carries the limit
        // flag.
        waitFor { shadowOf(context).peekNextStartedActivity() != null }
        assertTrue(shadowOf(context).nextStartedActivity.getBooleanExtra(OnboardingModule.DEVICE_ACTIVATION_LIMIT, false))
    }

    /**
     * A main-frame GET request with a user gesture and no headers, in which only the URL varies.
     */
    private class FakeRequest(private val url: String) : android.webkit.WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
