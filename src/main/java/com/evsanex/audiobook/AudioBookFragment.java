/*
 * Hosts the audiobook player screen and renders whatever the presenter pushes through the View
 * methods. The Builder puts the book folder path and book info into the arguments. onCreate turns
 * them into a presenter that uses the shared player instance. onViewCreated binds the views and
 * forwards button clicks, seek bar moves and chapter taps to the presenter. onResume and onPause
 * are passed straight on, and the presenter starts calling back into the view only from onResume,
 * after the view fields are filled.
 */
package com.evsanex.audiobook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.audiobook.model.AudioBook;
import com.evsanex.audiobook.model.Chapter;
import com.evsanex.fragments.ToolbarFragment;

import java.io.File;

public class AudioBookFragment extends ToolbarFragment implements AudioBookContract.View, View.OnClickListener {

    /**
     * Argument keys; BOOK_INFO is public, while FILE_PATH is used only by the Builder and
     * onCreate.
     */
    public static final String BOOK_INFO = "bookInfo";
    private static final String FILE_PATH = "file_path";

    private View loading;
    private View mainContent;

    private View play;
    private View pause;

    private View prev;
    private View next;
    private SeekBar timeSeekBar;
    private SeekBar volumeSeekBar;
    private TextView currentTimeTextView;
    private TextView durationTextView;
    private RecyclerView recyclerView;
    /**
     * True while the user drags the time seek bar; setTime then ignores the periodic updates so
     * the thumb and labels are not pulled back under the finger.
     */
    private boolean timeLabelFromUser;
    private AudioBookContract.Presenter presenter;
    private ChaptersAdapter adapter;
    private ImageView icon;
    private FullBookInfo bookInfo;
    private TextView bookTitle;
    private TextView author;

    /**
     * The folder goes into the arguments as an absolute path string, and onCreate turns it back
     * into a File.
     */
    public static AudioBookFragment newInstance(FullBookInfo bookInfo, File file) {
        return new Builder(file.getAbsolutePath(), bookInfo)
                .withBack()
                .build();
    }

    public static class Builder extends ToolbarFragment.Builder<AudioBookFragment> {

        private final String filePath;
        private final FullBookInfo bookInfo;

        public Builder(String filePath, FullBookInfo bookInfo) {
            this.filePath = filePath;
            this.bookInfo = bookInfo;
        }

        @Override
        protected void setupArgs(@NonNull Bundle args) {
            // super runs first so the base builder's own arguments stay in the bundle beside the
            // two added here.
            super.setupArgs(args);
            args.putString(FILE_PATH, filePath);
            args.putParcelable(BOOK_INFO, bookInfo);
        }

        @Override
        protected AudioBookFragment createFragment() {
            return new AudioBookFragment();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the presenter, and with it the loaded book, across
        // configuration changes. Only the views are rebuilt, and the presenter's onResume takes
        // its already-loaded branch.
        setRetainInstance(true);
        String filePath = getArguments().getString(FILE_PATH);
        bookInfo = getArguments().getParcelable(BOOK_INFO);
        // The presenter is created before any view exists; it is safe because the presenter first
        // touches the view in onResume, after onViewCreated.
        presenter = new AudioBookPresenter(getContext(), bookInfo,
                this,new File(filePath), AudioPlayerImpl.get(getContext()));
    }

    @Nullable
    @Override
    public android.view.View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                          @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_book, container, false);
    }

    @Override
    public void onViewCreated(android.view.View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        icon = (ImageView) findViewById(R.id.bookIcon);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ChaptersAdapter();
        recyclerView.setAdapter(adapter);

        loading = findViewById(R.id.progressBar);
        mainContent = findViewById(R.id.mainContent);

        play = findViewById(R.id.play);
        prev = findViewById(R.id.buttonPrev);
        next = findViewById(R.id.buttonNext);
        pause = findViewById(R.id.pause);

        play.setOnClickListener(this);
        pause.setOnClickListener(this);
        prev.setOnClickListener(this);
        next.setOnClickListener(this);

        timeSeekBar = (SeekBar) findViewById(R.id.seekBar);
        volumeSeekBar = (SeekBar) findViewById(R.id.volumeSeekBar);

        currentTimeTextView = (TextView) findViewById(R.id.timeCurrent);
        durationTextView = (TextView) findViewById(R.id.timeTotal);
        bookTitle = (TextView) findViewById(R.id.audioBookName);
        author = (TextView) findViewById(R.id.audioBookAuthor);

        // A seek is sent once, when the drag ends, rather than for every intermediate progress
        // value.
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                timeLabelFromUser = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                timeLabelFromUser = false;
                presenter.seekChanged(seekBar.getProgress());
            }
        });

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also fires for programmatic changes, so setVolume from the presenter passes
                // through here and sets the stream to the value it just read.
                presenter.volumeChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        adapter.setOnClickListener(new ChaptersAdapter.OnClickListener() {
            @Override
            public void onChapterClick(Chapter chapter) {
                presenter.chapterClicked(chapter);
            }
        });

        setTitle(getString(R.string.audio_book_title));
        // The layout may have no bookIcon view; then no image is requested.
        if (icon != null) {
            // The icon view's layout height is passed as the size for the requested image URL.
            int height = icon.getLayoutParams().height;
            String url = RequestBuilder.constructBookIconUrl(getContext(), bookInfo, height);
            HLApplication.picasso()
                    .load(url)
                    .noPlaceholder()
                    .into(icon);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    public void showLoading() {
        loading.setVisibility(android.view.View.VISIBLE);
        mainContent.setVisibility(android.view.View.GONE);
    }

    @Override
    public void hideLoading() {
        mainContent.setVisibility(android.view.View.VISIBLE);
        loading.setVisibility(android.view.View.GONE);
    }

    @Override
    public void updateAudioControls(boolean prevEnabled, boolean nextEnabled, boolean isPlaying) {
        prev.setEnabled(prevEnabled);
        next.setEnabled(nextEnabled);
        // Disabled buttons are drawn at half opacity.
        prev.setAlpha(prevEnabled ? 1.0f : 0.5f);
        next.setAlpha(nextEnabled ? 1.0f : 0.5f);
        // Play and pause share one place on screen: exactly one of the two is visible.
        play.setVisibility(isPlaying ? android.view.View.GONE : android.view.View.VISIBLE);
        pause.setVisibility(isPlaying ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    @Override
    public void setTime(int currentPosition, int totalDuration) {
        // Updates are skipped while dragging; the first poll after release repaints both the bar
        // and the labels.
        if (timeLabelFromUser) {
            return;
        }
        // Max is set before progress so the new position is not clamped to an older, shorter
        // duration.
        timeSeekBar.setMax(totalDuration);
        timeSeekBar.setProgress(currentPosition);

        currentTimeTextView.setText(timeToText(currentPosition));
        durationTextView.setText(timeToText(totalDuration));
    }

    /**
     * Converts milliseconds to minutes and seconds with no hour field: 125400 ms gives 125 s, so 2
     * min 5 s and "02:05", while 3725000 ms gives "62:05".
     */
    private String timeToText(int time) {
        time = time / 1000;
        int sec = time % 60;
        int min = time / 60;
        return String.format("%02d:%02d", min, sec);
    }

    @Override
    public void setCurrentChapter(Chapter currentChapter) {
        adapter.setCurrentChapter(currentChapter);
    }

    @Override
    public void setVolume(int currentVolume, int maxVolume) {
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
    }

    @Override
    public void showBook(AudioBook book) {
        adapter.setChapters(book.getChapters());
        bookTitle.setText(book.getMetaInfo().getName());
        author.setText(book.getMetaInfo().getAuthor());
    }

    @Override
    public void onClick(android.view.View v) {
        // Views are compared by identity with the fields bound in onViewCreated; any other view is
        // ignored.
        if (v == play) {
            presenter.playClicked();
        } else if (v == pause) {
            presenter.pauseClicked();
        } else if (v == prev) {
            presenter.prevClicked();
        } else if(v == next) {
            presenter.nextClicked();
        }
    }
}
