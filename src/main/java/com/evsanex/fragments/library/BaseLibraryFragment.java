/*
 * Shared base for library list screens that builds a LibraryAdapter whose content sources come
 * from the subclass and adds a progress row source after them. The adapter is hosted in a
 * RecyclerView with a scroll listener that reports reaching the last item. Subclasses decide when
 * to fetch via runRequestIfNeeded, which runs once the view exists, and map loading onto the
 * full-screen bar and the progress row via checkProgress and setProgress. The host activity must
 * implement LibraryFragmentCallback, which subclasses use for navigation.
 */
package com.evsanex.fragments.library;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.R;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.fragments.library.adapter.ProgressDataSource;
import com.evsanex.fragments.library.adapter.RecyclerViewGestureTouchListener;
import com.tonicartos.superslim.LayoutManager;

/**
 * Base fragment for library screens showing paged lists in a RecyclerView.
 */
public abstract class BaseLibraryFragment extends ToolbarFragment {
    public static final String LOG_TAG = "BaseLibraryFragment";

    protected LibraryAdapter adapter;

    private ProgressDataSource progressDataSource;

    protected LibraryFragmentCallback libraryCallback;

    protected RecyclerView recyclerView;
    private boolean linearLayout;
    private boolean slimLayout;
    private View progressContainer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Activity activity = (Activity) context;

        // Attaching to an activity without LibraryFragmentCallback throws, before any subclass can
        // use libraryCallback.
        if (activity instanceof LibraryFragmentCallback) {
            libraryCallback = (LibraryFragmentCallback) activity;
        } else {
            throw new ClassCastException("Activity " + activity.getClass().getName() + " must implements "
                    + LibraryFragmentCallback.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate rather than with the view, so the adapter outlives a view rebuild.
        // configureDataSources comes before restoreState so subclasses can refill their sources,
        // and the progress source is added after the content ones.
        adapter = new LibraryAdapter(getActivity());
        configureDataSources(adapter);
        progressDataSource = new ProgressDataSource(getActivity());
        adapter.addDataSource(progressDataSource);

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_library, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) findViewById(R.id.libraryRecyclerView);
        // progressContainer must be assigned before checkProgress, because setProgress writes to
        // it directly.
        progressContainer = findViewById(R.id.initialProgressBar);

        checkProgress();

        recyclerView.setLayoutManager(createLayoutManager());
        // The type flags are read from the layout manager actually installed, so an override of
        // createLayoutManager is picked up; a manager of neither known type leaves both flags
        // false and end-of-list detection off.
        determineLayoutManagerType();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        // Called on every view creation; the subclasses guard it so a held list or a request in
        // flight is not fetched again.
        runRequestIfNeeded();

        // handling clicks
        recyclerView.addOnItemTouchListener(
                new RecyclerViewGestureTouchListener(getActivity(), recyclerView, adapter));
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LayoutManager(getActivity());
    }

    private void determineLayoutManagerType() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            linearLayout = true;
            slimLayout = false;
        } else if (layoutManager instanceof LayoutManager) {
            linearLayout = false;
            slimLayout = true;
        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            boolean scrolledToEnd = false;

            // The end is reached when the last visible position is the last item: with 25 items,
            // position 24 being visible triggers it; an empty list never does because the child
            // count must be positive.
            if (linearLayout) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                if (linearLayoutManager.getChildCount() > 0 &&
                        linearLayoutManager.findLastVisibleItemPosition() ==
                                linearLayoutManager.getItemCount() - 1) {
                    scrolledToEnd = true;
                }
            } else if (slimLayout) {
                LayoutManager superSlimLayoutManager = (LayoutManager) layoutManager;
                if (superSlimLayoutManager.getChildCount() > 0 &&
                        superSlimLayoutManager.findLastVisibleItemPosition() ==
                                superSlimLayoutManager.getItemCount() - 1) {
                    scrolledToEnd = true;
                }
            }

            // Fires on every scroll event while the last item is visible, so onScrolledToEnd can
            // run many times in a row and has to ignore repeats.
            if (scrolledToEnd) {
                onScrolledToEnd();
            }
        }
    };

    protected void onScrolledToEnd() {
    }

    /**
     * The full-screen bar takes priority: when both are requested only it is shown, the progress
     * row shows only when it alone is requested, and with neither both are hidden.
     */
    protected void setProgress(boolean initialProgress, boolean progressBottomItem) {
        if (initialProgress || progressBottomItem) {
            if (initialProgress) {
                progressContainer.setVisibility(View.VISIBLE);
                progressDataSource.setShow(false);
            } else {
                progressContainer.setVisibility(View.GONE);
                progressDataSource.setShow(true);
            }
        } else {
            progressContainer.setVisibility(View.GONE);
            progressDataSource.setShow(false);
        }
    }

    /**
     * Called from onCreate only when there is saved state, after configureDataSources.
     */
    protected void restoreState(Bundle savedInstanceState) {
    }

    protected abstract void configureDataSources(LibraryAdapter adapter);

    protected abstract void runRequestIfNeeded();

    protected abstract void checkProgress();
}
