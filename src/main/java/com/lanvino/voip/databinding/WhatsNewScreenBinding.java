/*
 * Inflates the what's-new layout and binds its image, title, description and skip and next
 * buttons; unlike the bindings that look views up in their constructor, inflate does the lookups
 * and passes the found views to a private constructor that only stores them.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;

/** View binding of whats_new_screen.xml, written by hand in the generated form. */
public final class WhatsNewScreenBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView whatsNewScreenImage;
    public final TextView whatsNewScreenTitle;
    public final TextView whatsNewScreenDescription;
    public final Button whatsNewScreenSkip;
    public final Button whatsNewScreenNext;

    /**
     * Argument order must match the call in inflate: image, title, description, skip, next;
     * swapping the two Button arguments would still compile and bind the wrong views.
     */
    private WhatsNewScreenBinding(LinearLayout rootView, ImageView image, TextView title, TextView description,
            Button skip, Button next) {
        this.rootView = rootView;
        this.whatsNewScreenImage = image;
        this.whatsNewScreenTitle = title;
        this.whatsNewScreenDescription = description;
        this.whatsNewScreenSkip = skip;
        this.whatsNewScreenNext = next;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static WhatsNewScreenBinding inflate(LayoutInflater inflater) {
        // With a null parent the root is returned unattached.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.whats_new_screen, null, false);
        return new WhatsNewScreenBinding(root, root.findViewById(R.id.whats_new_screen_image),
                root.findViewById(R.id.whats_new_screen_title), root.findViewById(R.id.whats_new_screen_description),
                root.findViewById(R.id.whats_new_screen_skip), root.findViewById(R.id.whats_new_screen_next));
    }
}
