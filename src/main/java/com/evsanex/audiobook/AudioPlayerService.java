/*
 * Plays an audiobook's chapter files through one MediaPlayer held by a bound foreground service. A
 * screen binds, gets the service through ServiceBinder, calls load with the book folder and
 * chapter list, and sets a listener. After that, play, pause, seek and the chapter moves all act
 * on the shared player. Every state change goes through notifyStateChanged, which refreshes the
 * notification and calls the listener. Only openChapter creates players, and it releases the old
 * one first, so at most one MediaPlayer exists at a time.
 */
package com.evsanex.audiobook;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.evsanex.R;
import com.evsanex.audiobook.model.Chapter;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Foreground service that plays one book folder chapter by chapter with a MediaPlayer, moves on to
 * the next chapter when one ends and shows the current chapter in its notification.
 */
public class AudioPlayerService extends Service {
    private static final String LOG_TAG = "AudioPlayerService";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * The same id is used for startForeground and for later notify calls, so each update replaces
     * the foreground notification.
     */
    private static final int NOTIFICATION_ID = 1001;

    private final IBinder binder = new ServiceBinder();

    private File bookFolder;
    private List<Chapter> chapters;
    /**
     * Index into chapters of the selected chapter, or -1 when no book is loaded or the requested
     * index was out of range.
     */
    private int currentIndex = -1;

    /**
     * Holds the current chapter's audio; null before load and after dispose. prepared is false when
     * the chapter's file could not be opened.
     */
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    /**
     * Set only by pause; play, releasePlayer and opening a new chapter clear it, so a book that
     * was never started reports not paused.
     */
    private boolean paused;

    private AudioPlayer.Listener listener;

    public class ServiceBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O onward; IMPORTANCE_LOW shows the
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Every start, including the startForegroundService at app start, goes foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, createNotification());
        // The system does not recreate the service after killing it; the loaded book is kept only
        // in fields.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Replaces the current book and prepares its first chapter without starting it.
     */
    public void load(File bookFolder, List<Chapter> chapters) {
        this.bookFolder = bookFolder;
        this.chapters = chapters;
        // On an empty chapter list, opening index 0 leaves currentIndex at -1 with no player.
        openChapter(0);
        notifyStateChanged();
    }

    public void play() {
        // Needs a prepared player that is not already playing; a call while playing, or with no
        // playable chapter, does nothing and sends no update.
        if (mediaPlayer != null && prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            paused = false;
            notifyStateChanged();
        }
    }

    public void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
            notifyStateChanged();
        }
    }

    /**
     * Stops playback and forgets the book and its screen's listener, so the next screen loads it again.
     */
    public void dispose() {
        releasePlayer();
        bookFolder = null;
        chapters = null;
        currentIndex = -1;
        listener = null;
        // Runs after the listener has been cleared, so only the notification is updated, and it
        // switches to the idle text.
        notifyStateChanged();
    }

    public boolean hasNext() {
        // True when a later chapter exists: with 5 chapters, indices 0 to 3 have a next chapter
        // and index 4 does not.
        return chapters != null && currentIndex >= 0 && currentIndex < chapters.size() - 1;
    }

    public boolean hasPrev() {
        return chapters != null && currentIndex > 0;
    }

    public void next() {
        if (hasNext()) {
            playAt(currentIndex + 1);
        }
    }

    public void prev() {
        if (hasPrev()) {
            playAt(currentIndex - 1);
        }
    }

    public void playChapter(Chapter chapter) {
        if (chapters == null) {
            return;
        }
        // indexOf matches with Chapter.equals; a chapter that is not in the loaded list is
        // ignored.
        int index = chapters.indexOf(chapter);
        if (index >= 0) {
            playAt(index);
        }
    }

    /**
     * Milliseconds into the current chapter; 0 when nothing is prepared.
     */
    public int getCurrentPosition() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getDuration() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    public void seek(int position) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    public void setListener(AudioPlayer.Listener listener) {
        this.listener = listener;
    }

    public File getBookFolder() {
        return bookFolder;
    }

    public Chapter getCurrentChapter() {
        if (chapters != null && currentIndex >= 0 && currentIndex < chapters.size()) {
            return chapters.get(currentIndex);
        }
        return null;
    }

    private void playAt(int index) {
        openChapter(index);
        // Unlike load, this starts playback at once; paused is already false because releasePlayer
        // cleared it.
        if (prepared) {
            mediaPlayer.start();
        }
        notifyStateChanged();
    }

    /**
     * Releases the previous player and prepares the chapter at index from the book folder. A
     * missing or unreadable file leaves the chapter selected but not playable.
     */
    private void openChapter(int index) {
        // Releasing first also resets prepared and paused, so both flags always describe the new
        // player.
        releasePlayer();
        if (chapters == null || index < 0 || index >= chapters.size()) {
            currentIndex = -1;
            return;
        }
        currentIndex = index;
        // Chapter file names are resolved relative to the book folder.
        File file = new File(bookFolder, chapters.get(index).getFile());
        mediaPlayer = new MediaPlayer();
        // Set before prepare, so this player has the completion listener for its whole life.
        mediaPlayer.setOnCompletionListener(completionListener);
        try {
            mediaPlayer.setDataSource(file.getAbsolutePath());
            // A synchronous prepare that blocks the calling thread until the file is ready; on an
            // error, prepared stays false and the new player is kept.
            mediaPlayer.prepare();
            prepared = true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot open chapter file " + file, e);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulled so later checks see no player at all instead of a released one.
            mediaPlayer = null;
        }
        prepared = false;
        paused = false;
    }

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Chains through the book: when chapter 2 of 5 ends, chapter 3 opens and starts; at
            // the last chapter playback stops and only the state change is reported.
            if (hasNext()) {
                playAt(currentIndex + 1);
            } else {
                notifyStateChanged();
            }
        }
    };

    /**
     * Tells the screen and refreshes the notification with the current chapter.
     */
    private void notifyStateChanged() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, createNotification());
        if (listener != null) {
            listener.onPlayerStateChanged();
        }
    }

    private Notification createNotification() {
        Chapter chapter = getCurrentChapter();
        // With no current chapter, for example after dispose, the notification shows the idle
        // text.
        String text = chapter != null ? chapter.getName() : getString(R.string.audio_notification_idle);
        // Marked ongoing, so the user cannot swipe the notification away while the service runs.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
    }
}
