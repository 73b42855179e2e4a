/*
 * Shows the onboarding flow in a web view and decides at creation whether to start a
 * stored-credential login, show a local loading page, ask the user to wait for a device ID, or
 * load the failed page. Web view page-start, page-finish and URL-override streams are subscribed
 * in onStart and cleared in onStop, so they are added again on each start. Presenter events reload
 * the page, start device registration or open a login error dialog. The local loading page is a
 * two-step load: once it finishes, the real onboarding URL is loaded.
 */
package com.lanvino.voip.ui.login.onboarding

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.databinding.OnboardingWebViewScreenBinding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

class OnboardingWebViewScreen : AbstractScreen<OnboardingWebViewPresenter, OnboardingWebViewScreenBinding>() {

    private val TAG = "OnboardingWebViewScreen"
    private val LOGIN_ERROR_DIALOG = 1
    private val LOGIN_ERROR_DIALOG_MESSAGE_KEY = "error_message"
    /**
     * Holds the three web view subscriptions; clear() in onStop keeps the container usable so
     * onStart can add to it again.
     */
    private val mWebViewDisposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val isFeatureDeviceRegistration = presenter.isFeatureDeviceRegistration()

        var deviceActivationLimit = false;

        // The presence of the saved-state key alone marks the limit, whatever its value. The
        // intent extra, by contrast, is cast to Boolean and its value is used.
        if (savedInstanceState != null && savedInstanceState.containsKey(OnboardingModule.DEVICE_ACTIVATION_LIMIT)) {
            deviceActivationLimit = true
        } else if (activity.intent?.extras?.get(OnboardingModule.DEVICE_ACTIVATION_LIMIT) != null) {

            val device = activity.intent?.extras?.get(OnboardingModule.DEVICE_ACTIVATION_LIMIT)
            deviceActivationLimit = (device as Boolean)
        }

        // Stored credentials are tried only with network and with the device registration feature
        // off. Otherwise, with network and no activation limit, the order is loading page, then
        // the device-ID toast, then the onboarding URL. For example, with network, no limit, no
        // branding file and no pending ID, urlToLoad is loaded.
        if ( presenter.checkNetworkAvailable() &&
            !isFeatureDeviceRegistration &&
            presenter.attemptToLogIn()) {
            Log.i(TAG, "We have already stored username/password, trigger provisioning login")
        }
        else if(!deviceActivationLimit && presenter.checkNetworkAvailable()) {
            if (presenter.isBrandingFilesExist()) {
                reloadWebView(presenter.loadingPage)
            }
            else if (presenter.waitingIDForOnboarding()) {
                toastShort(R.string.tRegisterDeviceIdMessage)
            }
            else {
                reloadWebView(presenter.urlToLoad)
            }
        } else {
            Log.i(TAG, "Have device activation limit or dont have networking")
                // This branch runs when the activation limit is set or there is no network; the
                // failed page loads without clearing history or cache.
                binding.onboardingWebViewScreenWebView.loadUrl (presenter.failedPage)
        }

    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)

        // Presenter events reach onPresenterEvent only between this call and unsubscribe in
        // onStop.
        presenter.subscribe(this)

        binding.onboardingWebViewScreenWebView.loadPageStartedObservable.subscribeBy(
            onError = { Log.i(TAG, it.message)},
            onComplete = {Log.i(TAG, "loadPageStartedObservable complete")},
            onNext = {
                Log.i(TAG, "start loading page with url= $it")
                if (presenter.checkNetworkAvailable()) {
                    // The spinner is shown only when online, so offline loads of the failed page
                    // never display it.
                    binding.onboardingWebViewScreenProgressBar.visibility = View.VISIBLE
                }
            }).addTo(mWebViewDisposables)

        binding.onboardingWebViewScreenWebView.loadPageFinishedObservable.subscribeBy(
            onError = { Log.i(TAG, it.message)},
            onComplete = {Log.i(TAG, "loadPageFinishedObservable complete")},
            onNext = { url ->
                Log.i(TAG, "finished load= $url")
                if (url == presenter.loadingPage) {
                    reloadWebView(presenter.urlToLoad)
                }
                binding.onboardingWebViewScreenProgressBar.visibility = View.GONE
            }
        ).addTo(mWebViewDisposables)

        binding.onboardingWebViewScreenWebView.overrideUrlObservable.subscribeBy(
            onError = { Log.i(TAG, it.message)},
            onComplete = {Log.i(TAG, "overrideUrlObservable complete")},
            onNext = {
                Log.i(TAG, "override page with url= $it")

                if (!presenter.checkNetworkAvailable()) {
                    Log.i(TAG, "override url not possible, don't have networking")
                    binding.onboardingWebViewScreenWebView.loadUrl(presenter.failedPage)
                    binding.onboardingWebViewScreenProgressBar.visibility = View.GONE
                } else {
                    presenter.handleOnboardingUrl(it)
                }
            }
        ).addTo(mWebViewDisposables)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe(this)
        mWebViewDisposables.clear()
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        destroyPresenter()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type is OnboardingWebViewPresenter.Events) {
            when (event.type) {
                OnboardingWebViewPresenter.Events.NETWORK_DISCONNECTED -> {
                    binding.onboardingWebViewScreenProgressBar.visibility = View.GONE
                    toastShort(R.string.tNoDataNetworkAvailable)
                    binding.onboardingWebViewScreenWebView.loadUrl(presenter.failedPage)
                }
                OnboardingWebViewPresenter.Events.RELOAD_WEBVIEW -> {

                    // While the feature is on and registration is incomplete, registration is
                    // started and nothing is loaded. A later RELOAD_WEBVIEW reaches the load below
                    // only once isCompleteRegisterDeviceID returns true.
                    if (presenter.isFeatureDeviceRegistration() && !presenter.isCompleteRegisterDeviceID()) {
                        presenter.handleRegisterDeviceId()
                        return
                    }

                    // Null or empty data falls back to urlToLoad; any other string is loaded as
                    // given.
                    val url = event.data as String?
                    if(TextUtils.isEmpty(url)) {
                        reloadWebView(presenter.urlToLoad)
                    } else {
                        reloadWebView(url!!)
                    }
                }
                OnboardingWebViewPresenter.Events.LOGIN_ERROR -> {
                    val errorMessage = event.data as String?
                    reloadWebView(presenter.urlToLoad)

                    // The message travels in the bundle under a key so that createDialog can read
                    // it back when the dialog is built.
                    val bundle = Bundle(1)
                    bundle.putString(LOGIN_ERROR_DIALOG_MESSAGE_KEY, errorMessage)
                    showDialog(LOGIN_ERROR_DIALOG, bundle)
                }
            }
        }
    }

    override fun createDialog(id: Int, args: Bundle?): Dialog? {
        if (id == LOGIN_ERROR_DIALOG) {

            // Missing args or a missing key give an empty message.
            val errorMessage = args?.getString(LOGIN_ERROR_DIALOG_MESSAGE_KEY, "")

            return AlertDialog.Builder(activity)
                .setTitle(R.string.tErrorTitle)
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.tOk)) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
        }

        return super.createDialog(id, args)
    }

    /**
     * Clears history and the cache, including disk files, before loading, so back navigation and
     * cached content from an earlier page do not carry over.
     */
    fun reloadWebView(url : String) {
        binding.onboardingWebViewScreenWebView.clearHistory()
        binding.onboardingWebViewScreenWebView.clearCache(true)
        binding.onboardingWebViewScreenWebView.loadUrl(url)
        Log.i(TAG, "reload web view with url = $url")
    }

    /**
     * A new config carrying the activation limit key switches the view to the failed page.
     */
    override fun onNewConfig(newConfig: Bundle?) {
        super.onNewConfig(newConfig)
        if (newConfig != null)  {
            if(newConfig.containsKey(OnboardingModule.DEVICE_ACTIVATION_LIMIT))  {
                binding.onboardingWebViewScreenWebView.loadUrl(presenter.failedPage)
            }
        }
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): OnboardingWebViewScreenBinding {
        return OnboardingWebViewScreenBinding.inflate(inflater)
    }

    override fun getPresenterClass(): Class<OnboardingWebViewPresenter> {
        return OnboardingWebViewPresenter::class.java
    }

    override fun getTitle(): String = ""
}
