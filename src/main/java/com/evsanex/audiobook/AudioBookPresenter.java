/*
 * Drives the audiobook screen. On the first resume it reads the book's Info.xml on an io thread
 * and waits for the player service to connect, zipping both into one cached result. When that
 * result arrives it builds the reading tracker, loads the book into the player if another folder
 * is loaded, and shows the book. Afterwards every control action and every player or settings
 * notification goes through updateAudioControls, which repaints the controls and volume and counts
 * each newly reached chapter. A handler pushes position and duration to the view every 50 ms
 * between onResume and onPause, and onPause undoes what onResume registered.
 */
package com.evsanex.audiobook;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.ReadingTracker;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.audiobook.model.AudioBook;
import com.evsanex.audiobook.model.Chapter;
import com.evsanex.audiobook.model.Content;
import com.evsanex.user.SubscriptionManager;
import com.evsanex.utils.IoUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.util.Collection;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class AudioBookPresenter implements AudioBookContract.Presenter {

    /**
     * Fraction of the chapters used as the tracker's threshold: 12 chapters give (int) (12 * 0.2)
     * = 2.
     */
    private static final float PERCENT_THRESHOLD = 0.2f;

    private final Context context;
    /**
     * One preference file per book folder, named after the folder's hash code, holding a flag for
     * each chapter id already counted.
     */
    private final SharedPreferences sharedPreferences;
    private final SettingsContentObserver settingsContentObserver;
    private final Handler handler;
    private final AudioBookContract.View view;
    private final File bookFile;
    private final AudioPlayer audioPlayer;
    private final FullBookInfo bookInfo;
    private final AudioManager audioManager;
    private final XStream xstream;
    private Subscription subscription;
    private AudioBook audioBook;
    /**
     * A dummy tracker lets updateAudioControls count chapters before initFinish replaces it with
     * the real one.
     */
    private ReadingTracker readingTracker;

    private final Runnable updateTimeRunable = new Runnable() {
        @Override
        public void run() {
            view.setTime(audioPlayer.position(), audioPlayer.duration());
            // The runnable reposts itself, so it keeps running every 50 ms until onPause removes
            // it.
            handler.postDelayed(this, 50);
        }
    };

    /**
     * Kept across pauses so a later onResume subscribes again to the same cached result instead of
     * reading the book again.
     */
    private Observable<Void> initObservable;

    public AudioBookPresenter(Context context, FullBookInfo bookInfo, AudioBookContract.View view,
                              File bookFile, AudioPlayer audioPlayer) {
        this.context = context;
        this.bookInfo = bookInfo;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.view = view;
        this.bookFile = bookFile;
        this.audioPlayer = audioPlayer;
        this.sharedPreferences = context.getSharedPreferences(String.valueOf(bookFile.hashCode()), Context.MODE_PRIVATE);
        this.readingTracker = ReadingTracker.dummy();

        xstream = new XStream(new PureJavaReflectionProvider());
        // Starts from no allowed types, then allows null, primitives, any Collection and every
        // type under com.evsanex, so Info.xml can only produce those.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypesByWildcard(new String[]{"com.evsanex.**"});
        // Elements with no matching field are skipped rather than failing the parse.
        xstream.ignoreUnknownElements();
        xstream.processAnnotations(AudioBook.class);
        // The Image element is read as Content.Resource.
        xstream.alias("Image", Content.Resource.class);

        // The Handler is bound to the looper of the thread that builds the presenter, the
        // fragment's onCreate, so the time runnable and the settings observer run there.
        handler = new Handler();
        settingsContentObserver = new SettingsContentObserver(handler);
    }

    @Override
    public void onResume() {
        // Descendants are included, so any change under system settings reaches the observer,
        // which then reads the stream volume again.
        context.getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, settingsContentObserver);

        // audioBook is still null on the first run or when an earlier load has not finished.
        if (audioBook == null) {
            view.setTime(0, 0);
            if (initObservable != null) {
                this.subscription = initObservable.subscribe(initFinish, initFailed);
            } else {
                initObservable = createInitObservable();
                subscription = initObservable
                        .subscribe(initFinish, initFailed);
            }
            view.showLoading();
        } else {
            // The book is already loaded (the instance was retained): reattach the listener and
            // restart polling without reading anything.
            audioPlayer.setListener(audioPlayerListener);
            handler.postDelayed(updateTimeRunable, 50);
            view.showBook(audioBook);
            view.hideLoading();
            updateAudioControls();
        }
    }

    private final Action1<Void> initFinish = new Action1<Void>() {
        @Override
        public void call(Void aVoid) {
            SubscriptionManager subscriptionManager = HLApplication.get().getPurchaseManager().getSubscriptionManager();
            int pageCount = 0;

            if (audioBook.getChapters() != null) {
                pageCount = audioBook.getChapters().size();
            }
            // Each chapter is one page for the tracker, with the threshold taken from
            // PERCENT_THRESHOLD.
            readingTracker = new ReadingTracker(context, subscriptionManager, bookInfo.getSubscriptionTrigger(), bookInfo.getId(),
                    pageCount, (int) (pageCount * PERCENT_THRESHOLD));

            audioPlayer.setListener(audioPlayerListener);

            // Loading is skipped when the player already holds this folder, so returning to the
            // book it is playing keeps its chapter and position.
            if (!bookFile.equals(audioPlayer.getCurrentFile())) {
                audioPlayer.load(bookFile, audioBook.getChapters());
            }

            view.hideLoading();
            view.showBook(audioBook);

            updateAudioControls();
            handler.postDelayed(updateTimeRunable, 50);
        }
    };

    /**
     * Info.xml missing, unreadable or malformed: the book cannot be opened, and the user is told
     * so while the screen stays on its loading view.
     */
    private final Action1<Throwable> initFailed = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            Toast.makeText(context, R.string.book_cannot_open_book, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onPause() {
        context.getContentResolver().unregisterContentObserver(settingsContentObserver);
        // The listener is attached only once the book has loaded, so it is cleared only then.
        if (audioBook != null) {
            audioPlayer.setListener(null);
        }
        // Unsubscribing stops delivery of a pending result; initObservable stays cached for the
        // next onResume.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }

        handler.removeCallbacks(updateTimeRunable);
    }

    @Override
    public void playClicked() {
        audioPlayer.play();
        updateAudioControls();
    }

    @Override
    public void prevClicked() {
        // The player moves only when a neighbour exists; the controls are refreshed either way.
        if (audioPlayer.hasPrev()) {
            audioPlayer.prev();
        }
        updateAudioControls();
    }

    @Override
    public void nextClicked() {
        if (audioPlayer.hasNext()) {
            audioPlayer.next();
        }
        updateAudioControls();
    }

    @Override
    public void seekChanged(int progress) {
        audioPlayer.seek(progress);
    }

    @Override
    public void pauseClicked() {
        audioPlayer.pause();
        updateAudioControls();
    }

    @Override
    public void volumeChanged(int progress) {
        // The volume bar's progress is used directly as the music stream's volume index; flags 0
        // means no system volume panel is shown.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
    }

    @Override
    public void chapterClicked(Chapter chapter) {
        // Unlike the buttons, no refresh follows here directly.
        audioPlayer.playChapter(chapter);
    }

    private void updateAudioControls() {
        // Every value is read fresh from the player and the audio manager, so repeated calls only
        // repaint, apart from the one-time chapter count below.
        view.setCurrentChapter(audioPlayer.getCurrentChapter());
        view.updateAudioControls(audioPlayer.hasPrev(), audioPlayer.hasNext(), audioPlayer.isPlaying());
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        view.setVolume(volume, maxVolume);

        // Each chapter counts as one page for the reading tracker, only the first time it is reached
        if (!sharedPreferences.getBoolean(audioPlayer.getCurrentChapter().getId(), false)) {
            readingTracker.proceedToPage(1);
            // apply() updates the in-memory value at once and writes to disk later, so a quick
            // repeated call does not count the chapter twice.
            sharedPreferences.edit().putBoolean(audioPlayer.getCurrentChapter().getId(), true).apply();
        }
    }

    private Observable<AudioBook> readBook() {
        return Observable
                .defer(new Func0<Observable<AudioBook>>() {
                    @Override
                    public Observable<AudioBook> call() {
                        // defer delays the read until subscription; it then runs on an io thread,
                        // and the parsed book is delivered on the main thread.
                        File file = new File(bookFile, "Info.xml");
                        String text = IoUtils.readText(file, null);
                        return Observable.just((AudioBook) xstream.fromXML(text));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Called on the presenter's handler thread whenever a system setting changes while the
     * observer is registered.
     */
    public class SettingsContentObserver extends ContentObserver {

        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Until the book has loaded there are no controls to refresh nor chapter to count.
            if (audioBook != null) {
                updateAudioControls();
            }

        }
    }

    private AudioPlayer.Listener audioPlayerListener = new AudioPlayer.Listener() {
        @Override
        public void onPlayerStateChanged() {
            // A player state change repaints the controls and may count a newly reached chapter.
            updateAudioControls();
        }
    };
    /**
     * zip waits for both the parsed book and the connected player; the book is stored as a side
     * effect and the emitted Void is null. cache() makes every subscriber get that one result.
     */
    private Observable<Void> createInitObservable() {
        return Observable.zip(
                readBook(), audioPlayer.initObservable(), new Func2<AudioBook, AudioPlayer, Void>() {
                    @Override
                    public Void call(AudioBook audioBook, AudioPlayer audioPlayer) {
                        AudioBookPresenter.this.audioBook = audioBook;
                        return null;
                    }
                }).cache();
    }
}
