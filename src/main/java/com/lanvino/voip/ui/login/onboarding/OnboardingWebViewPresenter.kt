/*
 * Backs the onboarding web view screen by supplying the onboarding URL and local HTML pages, and
 * by passing web view navigation and device registration requests to the onboarding module. Module
 * callbacks and loss of network become presenter events that the screen handles. onCreate attaches
 * this presenter as a weak observer of the module and subscribes to network events. onDestroy
 * detaches it and disposes that subscription, so the two calls must come in pairs. A provisioning
 * login starts only when the stored username, password and server URL are all non-empty.
 */
package com.lanvino.voip.ui.login.onboarding

import android.text.TextUtils
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlin.text.Charsets

class OnboardingWebViewPresenter : AbstractPresenter(), OnboardingModule.IObserver  {
    companion object{
        private const val TAG = "OnboardingWebViewPresenter"
    }

    /**
     * Network subscription created in onCreate and disposed in onDestroy; it is null before
     * onCreate runs.
     */
    private var networkDisposable : Disposable? = null

    enum class Events : IPresenterEventTypeEnum {
        NETWORK_DISCONNECTED,
        RELOAD_WEBVIEW,
        LOGIN_ERROR,
    }

    private val settings : ISettingsReader<ESetting>
        get() = BriaGraph.settings

    private val onboardingModule: OnboardingModule
        get() = BriaGraph.onboardingModule

    private val provisioning : Provisioning
        get() = BriaGraph.provisioning

    private val networkStateReceiver : NetworkStateReceiver
        get() = BriaGraph.networkStateReceiver

    /**
     * The !! throws if the onboarding URL setting is null; the raw value is then run through
     * branded-string substitution for the current context.
     */
    val urlToLoad: String
        get() {
            val url = settings.getStr(ESetting.UrlToOnboardingWebPage)!!
            return LocalString.getBrandedString(context, url)
        }

    val loadingPage: String
        get() = getString(R.string.LocalConnectingHtmlPage)

    val failedPage: String
        get() = getString(R.string.LocalFailedToConnectHtmlPage)

    override fun onCreate() {
        super.onCreate()

        // A weak observer is used so the module's observable does not keep this presenter alive;
        // the module reports back through the three overrides below.
        onboardingModule.observable.attachWeakObserver(this)
        // Events are subscribed on the io scheduler and delivered on the main thread, and errors
        // and completion are ignored. Only an event without network fires NETWORK_DISCONNECTED,
        // with the failed page as its data.
        networkDisposable = networkStateReceiver.networkEventFlowable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { }, onComplete = { }) {
                if (!it.hasNetwork) {
                    firePresenterEvent(Events.NETWORK_DISCONNECTED, failedPage)
                }
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        onboardingModule.observable.detachObserver(this)
        networkDisposable?.dispose()
    }

    /**
     * Returns true only when all three stored values are non-empty and login was started; the
     * screen treats false as a cue to show the onboarding page instead.
     */
    fun attemptToLogIn() : Boolean {
        val username : String? = settings.getStr(ESetting.ProvisioningUsername)
        val password  : String? = settings.getStr(ESetting.ProvisioningPassword)
        val serverUrl  : String? = settings.getStr(ESetting.ProvisioningServerUrl)

        if (TextUtils.isEmpty(username).not() && TextUtils.isEmpty(password).not() && TextUtils.isEmpty(serverUrl).not()){
            provisioning.logIn(username, password, serverUrl, true)
            return true
        }

        // The password is masked as "***" whenever it is non-empty.
        debug("[Onboarding] attemptToLogIn(): Parameters missing. \nUsername: $username\nPassword: ${if (TextUtils.isEmpty(password)) password else "***"}\nServer URL: $serverUrl")
        return false
    }

    /**
     * Fires the event without data, so the screen either loads urlToLoad or starts device
     * registration again.
     */
    override fun onRegisterDeviceResult(result: Boolean) {
      //after result complete register device ID - reload webView
        firePresenterEvent(Events.RELOAD_WEBVIEW)
    }

    override fun onReloadWebView(url: String) {
        firePresenterEvent(Events.RELOAD_WEBVIEW, url)
    }

    override fun onLoginError(errorMessage: String) {
        firePresenterEvent(Events.LOGIN_ERROR, errorMessage)
    }

    fun checkNetworkAvailable(): Boolean {
        return networkStateReceiver.activeNetworkEvent.hasNetwork
    }

    /**
     * True only when the raw resource opens and a single read of available() bytes decodes to
     * non-empty UTF-8 text; any exception, such as a missing resource, yields false.
     */
    fun isBrandingFilesExist() : Boolean {
        return try {
            resources.openRawResource(R.raw.onboarding_connecting).use {
                val bytes = ByteArray(it.available())
                it.read(bytes)
                bytes.toString(Charsets.UTF_8).isNotEmpty()
            }
        } catch (e: Exception)  {
            Log.i(TAG, "onboarding_connecting file don't exist")
            false
        }

    }

    fun waitingIDForOnboarding() : Boolean {
       return onboardingModule.waitingIdForOnboarding()
    }

    fun isFeatureDeviceRegistration() : Boolean {
        return settings.getBool(ESetting.FeatureDeviceRegistration)
    }

    fun handleRegisterDeviceId() {
        onboardingModule.registerDevice()
    }

    fun handleOnboardingUrl(url : String){
        onboardingModule.handleOnboardingUri(url)
    }

    fun isCompleteRegisterDeviceID() : Boolean = onboardingModule.isRegisterDeviceComplete()

}
