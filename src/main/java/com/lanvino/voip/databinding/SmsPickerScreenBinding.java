/*
 * Inflates the SMS picker layout and binds its search field, selection text, done button and list
 * into final fields at construction, so the screen using it reads each view without further
 * lookups.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;

/** View binding of sms_picker_screen.xml, written by hand in the generated form. */
public final class SmsPickerScreenBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final EditText smsPickerSearch;
    public final TextView smsPickerSelected;
    public final Button smsPickerDone;
    public final ListView smsPickerList;

    /**
     * Lookups run once here; an id the layout lacks yields a null field.
     */
    private SmsPickerScreenBinding(LinearLayout rootView) {
        this.rootView = rootView;
        smsPickerSearch = rootView.findViewById(R.id.sms_picker_search);
        smsPickerSelected = rootView.findViewById(R.id.sms_picker_selected);
        smsPickerDone = rootView.findViewById(R.id.sms_picker_done);
        smsPickerList = rootView.findViewById(R.id.sms_picker_list);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static SmsPickerScreenBinding inflate(LayoutInflater inflater) {
        // The cast needs a LinearLayout root, which is returned unattached because no parent is
        // given.
        return new SmsPickerScreenBinding((LinearLayout) inflater.inflate(R.layout.sms_picker_screen, null, false));
    }
}
