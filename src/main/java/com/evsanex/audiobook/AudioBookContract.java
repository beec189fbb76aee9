/*
 * Defines the two sides of the audiobook player screen: the view shows loading state, the book,
 * the current chapter, the controls, time and volume, while the presenter receives lifecycle and
 * user events.
 */
package com.evsanex.audiobook;

import com.evsanex.audiobook.model.AudioBook;
import com.evsanex.audiobook.model.Chapter;

public class AudioBookContract {

    public interface View {
        void hideLoading();

        void setCurrentChapter(Chapter currentChapter);

        void updateAudioControls(boolean prevEnabled, boolean nextEnabled, boolean isPlaying);

        void showLoading();


        /**
         * The fragment reads both values as milliseconds.
         */
        void setTime(int currentPosition, int totalDuration);

        /**
         * Both volume values share one scale whose top is maxVolume.
         */
        void setVolume(int currentVolume, int maxVolume);

        void showBook(AudioBook book);
    }

    public interface Presenter {
        void onPause();

        void onResume();

        void playClicked();

        void pauseClicked();

        void prevClicked();

        void nextClicked();

        void seekChanged(int progress);

        void volumeChanged(int progress);

        void chapterClicked(Chapter chapter);
    }
}
