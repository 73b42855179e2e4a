/*
 * Inflates a layout whose root is a ListView and exposes that single view twice: as the binding's
 * root and as its named list field.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.widget.ListView;

import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;

/** View binding of broad_works_master_list_screen.xml, written by hand in the generated form. */
public final class BroadWorksMasterListScreenBinding implements ViewBinding {
    private final ListView rootView;
    public final ListView broadWorksMasterListScreenList;

    private BroadWorksMasterListScreenBinding(ListView rootView) {
        this.rootView = rootView;
        this.broadWorksMasterListScreenList = rootView;
    }

    @Override
    public ListView getRoot() {
        return rootView;
    }

    public static BroadWorksMasterListScreenBinding inflate(LayoutInflater inflater) {
        // The null parent leaves the root unattached, so the caller must add it to a container
        // itself.
        return new BroadWorksMasterListScreenBinding((ListView) inflater.inflate(R.layout.broad_works_master_list_screen, null, false));
    }
}
