/*
 * Shows the books held in the local favorites store as a single-column list and lets the user open
 * or download them. onViewCreated builds the RecyclerView, adapter and BooksDataSource and
 * installs the click callback. onResume runs after that setup, reloads the list from BookDbManager
 * each time, and switches between the list and the empty view. Tapping a downloaded book hands it
 * to the host activity, which onAttach requires to implement HLBaseBooksFragment.Callback.
 * Otherwise the book is queued for priority download once storage permission is held, and a denied
 * permission request closes the activity.
 */
package com.evsanex.hlscreens.main.favorites;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.download.DownloadModule;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.fragments.library.adapter.RecyclerViewGestureTouchListener;
import com.evsanex.hlscreens.BookDbManager;
import com.evsanex.hlscreens.main.common.BookViewHolder;
import com.evsanex.hlscreens.main.common.BooksDataSource;
import com.evsanex.hlscreens.main.common.HLBaseBooksFragment;
import com.tonicartos.superslim.LayoutManager;

import java.util.List;

//this fragments uses simple common BookViewHolder
public class FavoritesFragment extends ToolbarFragment {

    /**
     * Request code that ties the storage permission request to its result in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_STORAGE_REQUEST = 1221;

    private HLBaseBooksFragment.Callback callback;

    private RecyclerView recyclerView;
    private LibraryAdapter adapter;
    private BooksDataSource booksDataSource;
    private LayoutManager layoutManager;
    private BookDbManager favoritesManager = new BookDbManager();
    private View emptyView;


    public static FavoritesFragment withBack() {
        return new Builder().withBack().build();
    }

    public static FavoritesFragment withMenu() {
        return new Builder().withMenu().build();

    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host must implement the callback; a failed cast is rethrown with a message naming
        // the host activity.
        Activity act = (Activity) context;
        try {
            callback = (HLBaseBooksFragment.Callback) act;
        } catch (ClassCastException e) {
            throw new ClassCastException(act.toString()
                    + " must implement FavoritesFragmentListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_favorites, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first keeps the list from gathering duplicates, since every resume adds the
        // full stored set again; this also picks up favorites changed while this screen was
        // hidden.
        booksDataSource.clear();
        final List<Book> favoritesBook = favoritesManager.getFavoritesBook();
        booksDataSource.addItems(favoritesBook);
        recyclerView.setVisibility(favoritesBook.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        emptyView.setVisibility(favoritesBook.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Consuming every touch that reaches the root stops taps on empty areas from falling
        // through to views behind this fragment.
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return true;
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyView);
        layoutManager = new LayoutManager(getActivity());
        adapter = new LibraryAdapter(getContext());
        // One column gives a plain vertical list.
        adapter.setColumns(1);
        booksDataSource = new BooksDataSource(getContext());
        adapter.addDataSource(booksDataSource);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(
                new RecyclerViewGestureTouchListener(getActivity(), recyclerView, adapter));

        booksDataSource.setCallback(new BookViewHolder.Callback() {
            @Override
            public void onBookClicked(final Book book, final DownloadModule bookDownloadModule) {
                // A book that isn't downloaded and has a total size of zero or less is ignored. A
                // missing permission triggers a request and drops this tap, so the user must tap
                // again once it is granted.
                if (bookDownloadModule.isDownloaded()) {
                    callback.openBook(book, bookDownloadModule);
                } else if (bookDownloadModule.getTotalSize() > 0) {
                    if (isStoragePermissionGranted()) {
                        //dispatch to download helper
                        HLApplication.get().getDownloadServiceHelper().addPriorityDownload(bookDownloadModule);
                    }
                }
            }
        });
        setTitle(getString(R.string.hl_favorites_title));
    }

    /**
     * Besides checking, this asks for the permission when it is missing, so calling it has a side
     * effect.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_STORAGE_REQUEST);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_STORAGE_REQUEST) {
            // Only a single explicit denial finishes the activity; an empty result array, as when
            // the request is interrupted, leaves the screen open.
            if (grantResults.length == 1 &&
                    grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                getActivity().finish();
            }
        }
    }

    //============================================================================================
    // Builder
    //============================================================================================

    public static class Builder extends ToolbarFragment.Builder<FavoritesFragment> {

        /**
         * Supplies the instance that the withBack and withMenu factories build.
         */
        @Override
        protected FavoritesFragment createFragment() {
            return new FavoritesFragment();
        }
    }
}
