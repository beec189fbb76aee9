/*
 * Exposes a bound AudioPlayerService as an AudioPlayer. A single static instance binds to the
 * service, and each player call is forwarded to it. The connection callback stores the service and
 * pushes this instance into a subject. initObservable therefore emits at once when the service is
 * already connected, and otherwise waits for that push. get binds again after unbind has released
 * the binding.
 */
package com.evsanex.audiobook;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evsanex.audiobook.model.Chapter;

import java.io.File;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

public class AudioPlayerImpl implements AudioPlayer {

    /**
     * One instance for the whole process, created by the first get call.
     */
    private static AudioPlayerImpl audioPlayer;
    /**
     * Receives this instance each time the service connects; initObservable replays it through
     * cache.
     */
    private PublishSubject<AudioPlayer> publishSubject = PublishSubject.create();

    private AudioPlayerService service;
    private boolean mBound = false;
    private Observable<AudioPlayer> initObservable = publishSubject.cache();

    private AudioPlayerImpl(Context context) {
        Intent intent = new Intent(context, AudioPlayerService.class);
        // Binding is asynchronous; service stays null until onServiceConnected runs, while the
        // binding itself holds (and is to be undone by unbind) from here.
        mBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the player service: take its instance from the binder and notify waiting subscribers
            AudioPlayerService.ServiceBinder binder = (AudioPlayerService.ServiceBinder) service;
            AudioPlayerImpl.this.service = binder.getService();
            mBound = true;
            publishSubject.onNext(AudioPlayerImpl.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; service keeps its last reference.
            mBound = false;
        }
    };

    /**
     * The first caller's context is the one the service is bound with; after an unbind, the next
     * caller's context binds it again (the started service's instance answers meanwhile).
     */
    public static AudioPlayerImpl get(Context context) {
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayerImpl(context);
        } else if (!audioPlayer.mBound) {
            audioPlayer.mBound = context.bindService(new Intent(context, AudioPlayerService.class),
                    audioPlayer.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        return audioPlayer;
    }

    /**
     * Like the other forwarding methods, this dereferences service directly, so it may only be
     * called after initObservable has emitted.
     */
    public void load(File bookFolder, List<Chapter> chapters) {
        service.load(bookFolder, chapters);
    }

    public void play() {
        service.play();
    }

    public void pause() {
        service.pause();
    }

    public void dispose() {
        // dispose is the one call that allows an unconnected player.
        if (service != null) {
            service.dispose();
        }
    }

    public void unbind(Context context) {
        // Does nothing when not bound; clearing mBound lets the next get bind again.
        if (mBound) {
            context.unbindService(serviceConnection);
            mBound = false;
        }
    }

    public boolean hasNext() {
        return service.hasNext();
    }

    public boolean hasPrev() {
        return service.hasPrev();
    }

    public void next() {
        service.next();
    }

    public void prev() {
        service.prev();
    }

    public void playChapter(Chapter chapter) {
        service.playChapter(chapter);
    }

    @Override
    public Observable<Chapter> chapterChangeObservable() {
        return null;
    }

    @Override
    public int position() {
        return service.getCurrentPosition();
    }

    @Override
    public int duration() {
        return service.getDuration();
    }

    @Override
    public boolean isPaused() {
        return service.isPaused();
    }

    @Override
    public boolean isPlaying() {
        return service.isPlaying();
    }

    @Override
    public void seek(int current) {
        service.seek(current);
    }

    @Override
    public void setListener(Listener listener) {
        service.setListener(listener);
    }

    @Override
    public File getCurrentFile() {
        return service.getBookFolder();
    }

    @Override
    public Chapter getCurrentChapter() {
        return service.getCurrentChapter();
    }

    @Override
    public Observable<AudioPlayer> initObservable() {
        // Once the service is connected, callers get this instance at once rather than the cached
        // subject, which may have emitted before anyone subscribed to it.
        if (service != null) {
            return Observable.just(this);
        } else {
            return initObservable;
        }
    }
}
