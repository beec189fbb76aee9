/*
 * Describes the book player the presenter drives: loading a book folder with its chapters,
 * transport and seeking, chapter state, a single state-change listener, and an observable that
 * emits once the player can be used.
 */
package com.evsanex.audiobook;

import com.evsanex.audiobook.model.Chapter;

import java.io.File;
import java.util.List;

import rx.Observable;

public interface AudioPlayer {
    void load(File bookFolder, List<Chapter> chapters);

    void play();

    void pause();

    void dispose();

    boolean hasNext();

    boolean hasPrev();

    void next();

    void prev();

    int position();

    int duration();

    boolean isPaused();

    boolean isPlaying();

    void seek(int current);

    void playChapter(Chapter chapter);

    Observable<Chapter> chapterChangeObservable();

    void setListener(Listener listener);

    interface Listener {
        void onPlayerStateChanged();
    }

    File getCurrentFile();

    Chapter getCurrentChapter();

    Observable<AudioPlayer> initObservable();
}
