/*
 * Shows a book text file in a paged BookView, reading it on a background task and remembering the
 * reading position per file. onCreate starts the load once; because the instance is retained, the
 * task and loaded text survive view recreation. Whichever comes last, the task finishing or the
 * view being created, calls setText, which waits for the view's first layout, installs a
 * TxtBookViewDelegate and jumps to the saved location. Page changes write the location under the
 * file path in a private preferences file.
 */
package com.evsanex.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.evsanex.R;
import com.evsanex.bookview.BookView;
import com.evsanex.bookview.BookViewDelegate;
import com.evsanex.bookview.txt.TxtBookViewDelegate;
import com.evsanex.settings.SettingsManager;
import com.evsanex.utils.IoUtils;
import com.evsanex.utils.Utils;

import java.io.File;

public class BookPreviewFragment extends ToolbarFragment
{
    public static final String LOG_TAG = "BookPreviewFragment";
    private static final String FILE_PATH = "filePath";
    /**
     * Indexed by the background setting, which must be between 0 and 3.
     */
    private static final int[] BACKGROUNDS = {R.drawable.hl_reading_background_1,
            R.drawable.hl_reading_background_2,
            R.drawable.hl_reading_background_3,
            R.drawable.hl_reading_background_4};
    /**
     * Holds one saved location per file path, used as the key.
     */
    private SharedPreferences preferences;

    public static BookPreviewFragment newInstance(String filePath)
    {
        return new Builder(filePath).withBack().build();
    }

    private View progressView;
    private BookView bookView;
    private String filePath;
    private FragmentLoadTask task;
    private String data;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences("fragment", Context.MODE_PRIVATE);
        // The retained instance keeps task and data across configuration changes, so the file is
        // not read again.
        setRetainInstance(true);

        filePath = getArguments().getString(FILE_PATH);

        // Only the first onCreate starts the load; later ones on the retained instance reuse the
        // task.
        if (task == null)
        {
            task = new FragmentLoadTask();
            task.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_book_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        SettingsManager settingsManager = new SettingsManager(getContext(), null);
        if (settingsManager.isNightMode())
            findViewById(R.id.previewContainer).setBackgroundResource(R.drawable.hl_reading_background_night);
        else
            findViewById(R.id.previewContainer).setBackgroundResource(BACKGROUNDS[settingsManager.getBackgroundResourceIndex()]);

        bookView = (BookView) findViewById(R.id.previewBookView);
        progressView = findViewById(R.id.progressView);

        // Text already loaded by the task is shown at once; otherwise the spinner shows until
        // onPostExecute calls setText.
        if (data != null)
            setText();
        else
        {
            bookView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        }

        bookView.setBookViewListener(new BookView.BookViewListener()
        {
            @Override
            public void onPageChanged(BookViewDelegate bookViewDelegate)
            {
                // Saved on every page change, so reopening the same file resumes here.
                preferences.edit().putInt(filePath, bookViewDelegate.getCurrentLocation()).apply();

            }

            @Override
            public void onTapNonPagingArea()
            {

            }
        });

        setTitle(getString(R.string.book));
    }

    private void setText()
    {
        // Pages are cut to the view's size, so the text waits for the view's first layout.
        final BookView view = bookView;
        if (!view.isLaidOut())
        {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Removed first so the listener fires once; the recursive call then finds the
                    // view laid out and continues.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setText();
                }
            });
            return;
        }
        progressView.setVisibility(View.INVISIBLE);
        bookView.setVisibility(View.VISIBLE);

        SettingsManager settingsManager = new SettingsManager(getContext(), null);
        TxtBookViewDelegate viewDelegate = new TxtBookViewDelegate(bookView, data, settingsManager);
        bookView.setBookViewDelegate(viewDelegate);

        // A file with no saved location opens at 0.
        int location = preferences.getInt(filePath, 0);
        viewDelegate.goToLocation(location);
    }

    private class FragmentLoadTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            // Files ending in .zip are read as text from inside the archive; any other path is
            // read as plain text.
            boolean zip = filePath.endsWith(".zip");
            String data;
            if (zip)
                data = IoUtils.readTextFromZip(new File(filePath), null);
            else
                data = Utils.readFile(filePath);
            return data;
        }

        @Override
        protected void onPostExecute(String data)
        {
            super.onPostExecute(data);
            BookPreviewFragment.this.data = data;

            // If the view does not exist yet, onViewCreated shows the stored data instead.
            if (bookView != null)
                setText();
        }
    }

    /**
     * Builds the fragment with the file path stored in its arguments, which onCreate reads back.
     */
    public static class Builder extends ToolbarFragment.Builder<BookPreviewFragment>
    {
        private final String filePath;

        public Builder(String filePath)
        {
            this.filePath = filePath;
        }

        @Override
        protected void setupArgs(Bundle args)
        {
            super.setupArgs(args);
            args.putString(FILE_PATH, filePath);
        }

        @Override
        protected BookPreviewFragment createFragment()
        {
            return new BookPreviewFragment();
        }
    }
}
