/*
 * Base class for fragments, adding a generic findViewById that searches only the fragment's own
 * view tree.
 */
package com.evsanex.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base fragment giving subclasses a view lookup inside their own layout.
 */
public class BaseFragment extends Fragment {

    /**
     * Looks the id up in the fragment's view; returns null while there is no view or when the
     * layout has no such id. Generic like View.findViewById, so callers may assign without a
     * cast.
     */
    protected <T extends View> T findViewById(int id) {
        View view = getView();
        // getView is null before onCreateView returns and after onDestroyView, so calls outside
        // that window get null.
        return view != null ? view.<T>findViewById(id) : null;
    }
}
