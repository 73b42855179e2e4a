/*
 * Inflates the contact display layout and looks up its avatar, name, description, phone and
 * history containers and action buttons once, in the private constructor, so callers reach each
 * view through a final field instead of repeated lookups. The only entry point is inflate, which
 * builds the ScrollView root with no parent and hands it to the constructor.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;

/** View binding of contact_display_screen.xml, written by hand in the generated form. */
public final class ContactDisplayScreenBinding implements ViewBinding {
    private final ScrollView rootView;
    public final ImageView contactDisplayAvatar;
    public final TextView contactDisplayName;
    public final TextView contactDisplayDescription;
    public final LinearLayout contactDisplayPhones;
    public final Button contactDisplayCall;
    public final Button contactDisplayVideo;
    public final Button contactDisplayIm;
    public final Button contactDisplayHistory;
    public final LinearLayout contactDisplayHistoryItems;
    public final ImageButton contactDisplayFavorite;
    public final Button contactDisplayEdit;
    public final Button contactDisplayDelete;
    public final Button contactDisplayAddToContacts;
    public final Button contactDisplayConference;
    public final Button contactDisplayWeb;
    public final Button contactDisplayPushToTalk;
    public final Button contactDisplayRequestAuth;

    /**
     * Each lookup searches the whole tree under the scroll view; an id missing from the layout
     * leaves its field null rather than failing, because findViewById returns null on no match, so
     * callers of an optional view must check it.
     */
    private ContactDisplayScreenBinding(ScrollView rootView) {
        this.rootView = rootView;
        contactDisplayAvatar = rootView.findViewById(R.id.contact_display_avatar);
        contactDisplayName = rootView.findViewById(R.id.contact_display_name);
        contactDisplayDescription = rootView.findViewById(R.id.contact_display_description);
        contactDisplayPhones = rootView.findViewById(R.id.contact_display_phones);
        contactDisplayCall = rootView.findViewById(R.id.contact_display_call);
        contactDisplayVideo = rootView.findViewById(R.id.contact_display_video);
        contactDisplayIm = rootView.findViewById(R.id.contact_display_im);
        contactDisplayHistory = rootView.findViewById(R.id.contact_display_history);
        contactDisplayHistoryItems = rootView.findViewById(R.id.contact_display_history_items);
        contactDisplayFavorite = rootView.findViewById(R.id.contact_display_favorite);
        contactDisplayEdit = rootView.findViewById(R.id.contact_display_edit);
        contactDisplayDelete = rootView.findViewById(R.id.contact_display_delete);
        contactDisplayAddToContacts = rootView.findViewById(R.id.contact_display_add_to_contacts);
        contactDisplayConference = rootView.findViewById(R.id.contact_display_conference);
        contactDisplayWeb = rootView.findViewById(R.id.contact_display_web);
        contactDisplayPushToTalk = rootView.findViewById(R.id.contact_display_push_to_talk);
        contactDisplayRequestAuth = rootView.findViewById(R.id.contact_display_request_auth);
    }

    /**
     * Returns the same scroll view passed at construction, which contains every bound view.
     */
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ContactDisplayScreenBinding inflate(LayoutInflater inflater) {
        // The cast assumes the layout's root element is a ScrollView and throws ClassCastException
        // otherwise; with a null parent and attachToRoot false the root comes back unattached, so
        // the caller must add it to its hierarchy.
        return new ContactDisplayScreenBinding((ScrollView) inflater.inflate(R.layout.contact_display_screen, null, false));
    }
}
