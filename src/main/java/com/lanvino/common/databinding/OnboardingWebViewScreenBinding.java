/*
 * Gives typed access to the views of the onboarding web-view screen. inflate builds the layout
 * once and looks up its progress bar and web view by id, so callers reach them as fields instead
 * of searching the view tree.
 */
package com.lanvino.common.databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.viewbinding.ViewBinding;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.views.OnboardingWebView;

/** View binding of onboarding_web_view_screen.xml, written by hand in the generated form. */
public final class OnboardingWebViewScreenBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final ProgressBar onboardingWebViewScreenProgressBar;
    public final OnboardingWebView onboardingWebViewScreenWebView;

    /**
     * Private, so inflate is the only way to get a binding.
     */
    private OnboardingWebViewScreenBinding(FrameLayout rootView, ProgressBar progressBar, OnboardingWebView webView) {
        this.rootView = rootView;
        this.onboardingWebViewScreenProgressBar = progressBar;
        this.onboardingWebViewScreenWebView = webView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static OnboardingWebViewScreenBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so layout params declared on the root are not applied until a
        // caller attaches it somewhere; the cast requires the layout's root to be a FrameLayout.
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.onboarding_web_view_screen, null, false);
        return new OnboardingWebViewScreenBinding(root,
                root.findViewById(R.id.onboarding_web_view_screen_progress_bar),
                root.findViewById(R.id.onboarding_web_view_screen_web_view));
    }
}
