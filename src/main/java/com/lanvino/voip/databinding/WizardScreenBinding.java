/*
 * Inflates the wizard layout and binds its title text and next and quit buttons; inflate resolves
 * the views and the private constructor only stores them, so every instance comes from inflate.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;

/** View binding of wizard_screen.xml, written by hand in the generated form. */
public final class WizardScreenBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView wizardScreenTitle;
    public final Button wizardScreenNext;
    public final Button wizardScreenQuit;

    /**
     * The two Button parameters share a type, so swapping next and quit at the call site would
     * compile yet bind them reversed.
     */
    private WizardScreenBinding(LinearLayout rootView, TextView title, Button next, Button quit) {
        this.rootView = rootView;
        this.wizardScreenTitle = title;
        this.wizardScreenNext = next;
        this.wizardScreenQuit = quit;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static WizardScreenBinding inflate(LayoutInflater inflater) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.wizard_screen, null, false);
        return new WizardScreenBinding(root, root.findViewById(R.id.wizard_screen_title),
                root.findViewById(R.id.wizard_screen_next), root.findViewById(R.id.wizard_screen_quit));
    }
}
