/*
 * Inflates the directory tab layout and resolves its search box, progress bar, empty-state text
 * and result list into final fields once at construction; inflate is the sole way to build one.
 */
package com.lanvino.voip.databinding;

import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.lanvino.voip.R;

/** View binding of directory_tab_screen.xml, written by hand in the generated form, shared by the LDAP and BroadWorks directory tabs. */
public final class DirectoryTabScreenBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final EditText directoryTabSearch;
    public final ProgressBar directoryTabProgress;
    public final TextView directoryTabEmpty;
    public final ListView directoryTabList;

    /**
     * An id absent from the layout leaves its field null, since findViewById returns null when
     * nothing matches.
     */
    private DirectoryTabScreenBinding(LinearLayout rootView) {
        this.rootView = rootView;
        directoryTabSearch = rootView.findViewById(R.id.directory_tab_search);
        directoryTabProgress = rootView.findViewById(R.id.directory_tab_progress);
        directoryTabEmpty = rootView.findViewById(R.id.directory_tab_empty);
        directoryTabList = rootView.findViewById(R.id.directory_tab_list);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static DirectoryTabScreenBinding inflate(LayoutInflater inflater) {
        // The root comes back unattached because the parent is null, and the cast requires a
        // LinearLayout root.
        return new DirectoryTabScreenBinding((LinearLayout) inflater.inflate(R.layout.directory_tab_screen, null, false));
    }
}
