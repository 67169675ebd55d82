// Stand-in for the ExoPlayer r1 player library, which no registry here serves: it opens the stream and
// reports the player's states, but decodes and plays nothing.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {
        /**
         * Ignores the renderer count, which the library uses to size the player.
         */
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayer();
        }
    }

    private final Handler eventHandler;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean playWhenReady;
    private volatile int state = STATE_IDLE;
    private volatile long positionMs;

    private ExoPlayer() {
        Looper looper = Looper.myLooper();
        eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Opens the renderer's source on a thread of its own and reads its first bytes.
     */
    public void prepare(final MediaCodecAudioTrackRenderer renderer) {
        setState(STATE_PREPARING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream stream = renderer.getSource().open();
                    try {
                        stream.read(new byte[1024]);
                    } finally {
                        stream.close();
                    }
                } catch (final IOException e) {
                    if (state == STATE_PREPARING) {
                        eventHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (Listener listener : listeners) {
                                    listener.onPlayerError(new ExoPlaybackException(e));
                                }
                            }
                        });
                        setState(STATE_IDLE);
                    }
                    return;
                }
                // One successful 1024-byte read counts as ready here, and STATE_ENDED is never
                // set.
                if (state == STATE_PREPARING) {
                    setState(STATE_BUFFERING);
                    setState(STATE_READY);
                }
            }
        }).start();
    }

    /**
     * Unlike the library, this notifies no listener and never calls onPlayWhenReadyCommitted.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
    }

    /**
     * Returns the last seek target; the library's position advances during playback, but this stub
     * never plays.
     */
    public long getCurrentPosition() {
        return positionMs;
    }

    public void stop() {
        setState(STATE_IDLE);
    }

    private void setState(final int newState) {
        state = newState;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, newState);
                }
            }
        });
    }
}
