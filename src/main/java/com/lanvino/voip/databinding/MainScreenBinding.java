/*
 * Inflates a layout and binds no child views, only its FrameLayout root, which the owning screen
 * fills with its own content.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;

/** View binding of main_screen.xml, written by hand in the generated form. */
public final class MainScreenBinding implements ViewBinding {
    private final FrameLayout rootView;

    private MainScreenBinding(FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static MainScreenBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the frame stays unattached until its owner adds it.
        return new MainScreenBinding((FrameLayout) inflater.inflate(R.layout.main_screen, null, false));
    }
}
