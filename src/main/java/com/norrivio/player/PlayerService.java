/*
 * A started service that plays one audio stream URL through a single ExoPlayer. onCreate requests
 * audio focus, creates the player and builds a Runnable that prepares an extractor source and
 * audio renderer from the static streamSrc. onStartCommand stores the stream extras and then runs
 * that Runnable on a thread, so the URL is always set before preparation starts. Player-state
 * callbacks and audio-focus changes update the shared isPlaying and canStart flags. Outcomes are
 * broadcast as PLAYERSERVICE_RESULT intents whose message is "error", "playerstarted" or
 * "playerstopped".
 */
package com.norrivio.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.Util;

public class PlayerService extends Service implements ExoPlayer.Listener {
    /**
     * This is the intent action that sendResult broadcasts, so listeners filter on it.
     */
    public static final String PLAYERSERVICE_RESULT = "com.norrivio.player.PlayerService.PLAYERSERVICE_RESULT";

    /**
     * It is null until onCreate creates it, and null again after onDestroy.
     */
    public static ExoPlayer exoPlayer;

    /**
     * It is static, and the prepare Runnable reads it directly, so preparation uses the URL most
     * recently set by onStartCommand.
     */
    private static String streamSrc;
    public static String streamType;
    private int streamPos;

    private boolean canStart = false;

    public static boolean isPlaying = false;

    /**
     * 256 segments of 64 KiB give a 16,777,216-byte (16 MiB) buffer limit, which is passed to the
     * sample source.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    private static AudioManager audioManager;
    /**
     * This holds the result of the single focus request made in onCreate, and later focus changes
     * never update it. The Runnable prepares only while it equals AUDIOFOCUS_REQUEST_GRANTED, so
     * if focus was denied, every later preparation does nothing.
     */
    private static int audioFocusRequest;

    private WifiManager.WifiLock mWifiLock;

    /**
     * A Thread can run only once, so each new preparation wraps the same Runnable in a fresh
     * Thread.
     */
    private Thread prepareThread;
    private Runnable prepareRunnable;

    @Override
    public void onCreate() {
        Log.e("CirrusMobile", "PlayerService onCreate");
        //register AudioManager to receive audio focus notifications
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audioFocusRequest = audioManager.requestAudioFocus(afChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        // One renderer slot matches the single audio renderer that is passed to prepare.
        exoPlayer = ExoPlayer.Factory.newInstance(1);
        exoPlayer.addListener(this);

        // prepareThread is an instance field, so on a new service it is null and is created here.
        // It is not started here; onStartCommand or a focus gain starts it.
        if (null == prepareThread)
        {
            prepareThread = new Thread(prepareRunnable = new Runnable() {
                public void run() {
                    if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        try {
                            Uri radioUri = Uri.parse(streamSrc);
                            Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

                            String userAgent = Util.getUserAgent(PlayerService.this, "ExoPlayer");

                            // A null transfer listener means no bandwidth events are reported.
                            DefaultUriDataSource dataSource = new DefaultUriDataSource(PlayerService.this, null, userAgent);
                            ExtractorSampleSource sampleSource = new ExtractorSampleSource(
                                    radioUri, dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);
                            MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);
                            // Together with setPlayWhenReady, this makes playback begin once the
                            // player is ready, which onPlayerStateChanged reports as
                            // "playerstarted".
                            exoPlayer.prepare(audioRenderer);
                            exoPlayer.setPlayWhenReady(true);
                            // Cleared so a later focus gain does not prepare the stream again.
                            canStart = false;
                        } catch (Exception e) {
                            // Any exception while building or preparing the source is printed and
                            // reported as an "error" broadcast, instead of ending the thread
                            // silently.
                            e.printStackTrace();
                            sendResult("error");
                        }
                    }
                }
            });
        } else {
            prepareThread.interrupt();
        }

        // Cleared once the stream is prepared; a focus loss sets it again, so that the focus gain
        // after it prepares the stream anew.
        canStart = true;

        // Set a wifi lock to get maximum time in Wifi standby mode
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        // The lock is created here, but only a start command that carries a stream URL acquires
        // it.
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "g6_lock");
        // Each start command acquires it and onDestroy releases it once.
        mWifiLock.setReferenceCounted(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // check if intent is null or url is null
        if (intent == null || intent.getStringExtra("streamSrc") == null) {
            // if url is null, tell about it immediately
            sendResult("error");
        } else {
            mWifiLock.acquire();

            // The extras are stored before the thread starts because the Runnable reads these
            // fields, not the intent.
            streamSrc = intent.getStringExtra("streamSrc");
            streamType = intent.getStringExtra("streamType");
            streamPos = intent.getIntExtra("streamPos", 0);

            Log.d("CirrusMobile", "PlayerService onStartCommand streamSrc = " + streamSrc);
            Log.d("CirrusMobile", "PlayerService onStartCommand streamType = " + streamType);
            Log.d("CirrusMobile", "PlayerService onStartCommand streamPos = " + streamPos);

            if (exoPlayer != null) {
                // A stream that is already playing is stopped before the new one is prepared.
                if (isPlaying) {
                    exoPlayer.stop();
                }
                // Thread.start() throws if the thread has already been started, so a later start
                // command prepares its stream on a new thread.
                if (prepareThread.getState() != Thread.State.NEW) {
                    prepareThread = new Thread(prepareRunnable);
                }
                prepareThread.start();
            }
        }
        // With START_NOT_STICKY, the system does not restart a killed service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients cannot bind to this service; it works only by start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e("CirrusMobile", "playerService onDestroy()");
        // Clearing the static reference makes the focus listener's null checks skip all work after
        // destruction.
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer = null;
        }

        // The lock may never have been taken, because only start commands with a URL acquire it.
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        audioManager.abandonAudioFocus(afChangeListener);

        if (prepareThread != null) { prepareThread.interrupt(); }
    }

    //handle the change
    private final AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        // Focus codes other than the three handled here, such as a transient loss with ducking,
        // are ignored.
        public void onAudioFocusChange(int focusChange) {
            // Stop on focus loss and set canStart so a later focus gain prepares the stream again.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (exoPlayer != null) {
                    exoPlayer.stop();
                    canStart = true;
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (exoPlayer != null) {
                    // The stream is prepared again only when a loss has set canStart and isPlaying
                    // is false; a fresh Thread is built because a finished one cannot restart.
                    if (canStart) {
                        if (!isPlaying) {
                            prepareThread = new Thread(prepareRunnable);
                            prepareThread.start();
                        }
                    }
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss clears isPlaying as well, so the isPlaying check on the next
                // gain passes.
                if (exoPlayer != null) {
                    exoPlayer.stop();
                    isPlaying = false;
                    canStart = true;
                }
            }
        }
    };

    // Broadcast a PLAYERSERVICE_RESULT intent carrying the given message.
    private void sendResult(String message) {
        Log.e("CirrusMobile", "PlayerService sending result: " + message);
        Intent intent = new Intent(PLAYERSERVICE_RESULT);
        // A null message gives a broadcast with no PLAYERSERVICE_MESSAGE extra.
        if(message != null)
            intent.putExtra("PLAYERSERVICE_MESSAGE", message);
        sendBroadcast(intent);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d("CirrusMobile", "player state " + getStateString(playbackState));

        // States are compared through getStateString's one-letter codes: "R" is ready and "I" is
        // idle. Ready clears canStart, so a later focus gain does not prepare a playing stream
        // again.
        if (getStateString(playbackState).equals("R")) { //If ready
            Log.e("CirrusMobile", "PlayerService playerStarted()");
            sendResult("playerstarted");
            canStart = false;
            isPlaying = true;
        } else if (getStateString(playbackState).equals("I")) {
            Log.e("CirrusMobile", "PlayerService playerStopped()");
            sendResult("playerstopped");
            isPlaying = false;
        } else {
            // Buffering, preparing and ended states set playWhenReady again, but only when
            // streamType is "sleeptimer".
            if ("sleeptimer".equals(streamType)) {
                exoPlayer.setPlayWhenReady(true);
            }
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // An error reports "error" and clears isPlaying, but leaves canStart as it was.
        Log.e("CirrusMobile", "playerException = " + e);
        sendResult("error");
        isPlaying = false;
    }

    /**
     * Maps an ExoPlayer state constant to a one-letter code, and any unknown value gives "?"; for
     * example, STATE_BUFFERING gives "B".
     */
    private String getStateString(int s) {
        String text = "";
        switch (s) {
            case ExoPlayer.STATE_BUFFERING:
                text += "B";
                break;
            case ExoPlayer.STATE_ENDED:
                text += "E";
                break;
            case ExoPlayer.STATE_IDLE:
                text += "I";
                break;
            case ExoPlayer.STATE_PREPARING:
                text += "P";
                break;
            case ExoPlayer.STATE_READY:
                text += "R";
                break;
            default:
                text += "?";
                break;
        }
        return text;
    }
}
