/*
 * Keeps one BookLoader per activity in a retained fragment without a view, found by tag. get looks
 * the fragment up, or adds one that carries the file path in its arguments. getBookManager builds
 * the loader from that path on its first call. onDetach unhooks the departing activity's listener.
 * onDestroy, which a retained fragment receives only when its activity finishes for good, closes
 * the loader.
 */
package com.evsanex.hlscreens.reading;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evsanex.HLApplication;

import java.io.File;

/**
 * Headless fragment retained across configuration changes, so the BookLoader and what it has
 * loaded outlive a rotation. When the reader closes for good the loader is closed with it.
 */
public class BookLoaderFragment extends Fragment {

    private static final String TAG = BookLoaderFragment.class.getSimpleName();
    private static final String BOOK_PATH = "bookPath";

    private BookLoader bookLoader;

    /**
     * Finds the fragment kept for this activity, or adds a new one for the file. Catalogue and
     * imported files load the same way, so isCatalogueBook changes nothing here.
     */
    public static BookLoaderFragment get(FragmentManager fragmentManager, File bookFile, boolean isCatalogueBook) {
        BookLoaderFragment fragment = (BookLoaderFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new BookLoaderFragment();
            Bundle args = new Bundle();
            args.putString(BOOK_PATH, bookFile.getAbsolutePath());
            fragment.setArguments(args);
            // commit is asynchronous, so the fragment returned may not be attached yet.
            // getBookManager relies only on the arguments, which are set before the commit.
            fragmentManager.beginTransaction().add(fragment, TAG).commit();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this instance, and so bookLoader, across activity recreation; onCreate
        // and onDestroy are then skipped on rotation.
        setRetainInstance(true);
    }

    /**
     * Made on first use, which may come before this fragment is attached; a fragment restored
     * after the process was killed makes a new one and loads again.
     */
    public BookLoader getBookManager() {
        if (bookLoader == null) {
            bookLoader = new BookLoader(HLApplication.get(), new File(getArguments().getString(BOOK_PATH)));
        }
        return bookLoader;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The activity that set the listener is going away; the next one sets its own in onStart.
        if (bookLoader != null) {
            bookLoader.setTextStateListener(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bookLoader != null) {
            bookLoader.close();
        }
    }
}
