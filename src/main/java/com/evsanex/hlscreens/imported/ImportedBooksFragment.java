/*
 * Shows the stored imported books as a vertical list under a toolbar, with an empty-state view
 * when there are none. The views are wired once in onViewCreated. Each onResume then reloads the
 * list from the manager, which also prunes entries whose files are gone, so coming back from
 * another screen refreshes it. Tapping a row logs an analytics event and opens the file in the
 * reading screen.
 */
package com.evsanex.hlscreens.imported;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.hlscreens.reading.ReadingActivity;

import java.io.File;
import java.util.List;

public class ImportedBooksFragment extends ToolbarFragment {

    /**
     * Built along with the fragment object, so its Realm instance is opened as soon as the
     * fragment is constructed.
     */
    private final ImportedBooksManager booksManager = new ImportedBooksManager();

    private RecyclerView recyclerView;
    private View emptyView;
    private BooksAdapter adapter;

    public static ImportedBooksFragment withMenu() {
        return new Builder().withMenu().build();
    }

    public static ImportedBooksFragment withBack() {
        return new Builder().withBack().build();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_imported_books, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Consume all touches so they don't fall through to views underneath
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                return true;
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new BooksAdapter(getContext());
        recyclerView.setAdapter(adapter);
        // Setting the listener after setAdapter still works, because the adapter's internal
        // callback reads the listener only when a click happens.
        adapter.setOnBookClickListener(new OnBookClickListener());
        setTitle(getString(R.string.my_files_section));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loaded here rather than in onViewCreated, so files deleted while the user was away
        // disappear when the screen returns.
        List<ImportedBook> importedBooks = booksManager.importedBooks();
        adapter.setBooks(importedBooks);
        // Toggles the empty state from the same list that was handed to the adapter, so the two
        // always agree.
        emptyView.setVisibility(importedBooks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Only tells the shared toolbar builder which fragment class to instantiate.
     */
    public static class Builder extends ToolbarFragment.Builder<ImportedBooksFragment> {
        @Override
        protected ImportedBooksFragment createFragment() {
            return new ImportedBooksFragment();
        }
    }

    private class OnBookClickListener implements BookViewHolder.Callback {
        @Override
        public void onBookClicked(ImportedBook book) {
            HLApplication.getTracker()
                    .send(new HitBuilders.EventBuilder()
                            .setCategory("UI")
                            .setAction( "HL_My_File_Open")
                            .build());
            // The stored value is an absolute path, so it is turned back into a File unchanged.
            startActivity(ReadingActivity.createIntent(getContext(), new File(book.getFile())));
        }
    }
}
