package com.lanvino.common.uiframework.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * A WebView that publishes the URLs of the pages it starts and finishes loading, and the URLs it
 * does not load itself: any navigation away from web pages (another scheme than http/https), such
 * as the onboarding page's hand-over.
 */
class OnboardingWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    private val mPageStarted = PublishSubject.create<String>()
    private val mPageFinished = PublishSubject.create<String>()
    private val mOverrideUrl = PublishSubject.create<String>()

    val loadPageStartedObservable: Observable<String> get() = mPageStarted
    val loadPageFinishedObservable: Observable<String> get() = mPageFinished
    val overrideUrlObservable: Observable<String> get() = mOverrideUrl

    init {
        @SuppressLint("SetJavaScriptEnabled")
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                mPageStarted.onNext(url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                mPageFinished.onNext(url)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val scheme = request.url.scheme
                if (scheme == "http" || scheme == "https") {
                    return false
                }
                mOverrideUrl.onNext(request.url.toString())
                return true
            }
        }
    }
}
