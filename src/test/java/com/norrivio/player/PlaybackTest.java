/*
 * Plays real files through PlayerService and MainActivity. The page's bridge starts, seeks and
 * stops the service, and the lock screen client state is checked along the way. The service
 * reports back by broadcast, which the page sees as javascript: calls. Other tests cover a missing
 * type or source, audio focus loss and regain, and metadata sent to both the lock screen and the
 * notification. Private fields of MainActivity, PlayerService and RemoteControlClient are read by
 * reflection.
 */
package com.norrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.google.android.exoplayer.ExoPlayer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

public class PlaybackTest extends AppTestCase {
    /**
     * Reads a private field, such as state, flags or metadata, from the platform
     * RemoteControlClient behind the activity's wrapper, to see what the lock screen was given.
     */
    private static Object lockScreen(MainActivity activity, String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField("mRemoteControlClientCompat");
        field.setAccessible(true);
        RemoteControlClient client = ((RemoteControlClientCompat) field.get(activity)).getActualRemoteControlClientObject();
        Field state = RemoteControlClient.class.getDeclaredField(name);
        state.setAccessible(true);
        return state.get(client);
    }

    private String stream() throws Exception {
        File file = File.createTempFile("stream", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is 4096 zero bytes; the tests check messages and state, not audio
            // output.
            out.write(new byte[4096]);
        }
        return Uri.fromFile(file).toString();
    }

    private List<String> serviceMessages() {
        return broadcastExtras(PlayerService.PLAYERSERVICE_RESULT, "PLAYERSERVICE_MESSAGE");
    }

    private static ServiceController<PlayerService> startService(Intent intent) {
        // Creates the service and delivers the intent with start id 1, since Robolectric does not
        // start services by itself.
        return Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pagePlaysSeeksAndStopsAStream() throws Exception {
        final MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        String src = stream();
        js(activity, "streamPlay", src, "live", 0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        assertEquals(src, started.getStringExtra("streamSrc"));
        assertEquals("live", started.getStringExtra("streamType"));
        assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, lockScreen(activity, "mPlaybackState"));
        // While a stream plays, the lock screen offers pause, stop, next and previous.
        assertEquals(RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS,
                lockScreen(activity, "mTransportControlFlags"));

        ServiceController<PlayerService> service = startService(started);
        // Success reaches the page some time after the start, so the test polls for it.
        waitFor(() -> "javascript:audioStartSuccess(\"success\")".equals(lastUrl(activity)));
        assertTrue(PlayerService.isPlaying);
        assertTrue(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest() != null);

        js(activity, "seekTo", 30);
        // seekTo takes seconds and the player reports milliseconds, so 30 gives 30000.
        assertEquals(30000, PlayerService.exoPlayer.getCurrentPosition());

        // Another stream while one plays: the new one is prepared and started.
        js(activity, "streamPlay", stream(), "ondemand", 0);
        // The same service instance gets start id 2. A second playerstarted message shows the new
        // stream was prepared and started.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        waitFor(() -> Collections.frequency(serviceMessages(), "playerstarted") == 2);

        js(activity, "streamStop");
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(RemoteControlClient.PLAYSTATE_STOPPED, lockScreen(activity, "mPlaybackState"));
        // destroy is called to run the service's teardown. After it, the page gets
        // audioStopSuccess and the Wi-Fi lock must no longer be held.
        service.destroy();
        waitFor(() -> "javascript:audioStopSuccess()".equals(lastUrl(activity)));
        assertFalse(PlayerService.isPlaying);
        Field wifiLock = PlayerService.class.getDeclaredField("mWifiLock");
        wifiLock.setAccessible(true);
        assertFalse(((WifiManager.WifiLock) wifiLock.get(service.get())).isHeld());
    }

    @Test
    public void streamWithoutTypePlaysMissingStreamAndMissingSourceReportErrors() throws Exception {
        final MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // With no streamType extra, playback must still start. A missing file with type live must
        // report an error and send no second playerstarted.
        startService(new Intent(app, PlayerService.class).putExtra("streamSrc", stream()));
        waitFor(() -> serviceMessages().contains("playerstarted"));
        startService(new Intent(app, PlayerService.class).putExtra("streamSrc", "file:///no/such/stream.mp3")
                .putExtra("streamType", "live"));
        waitFor(() -> serviceMessages().contains("error"));
        assertEquals(1, Collections.frequency(serviceMessages(), "playerstarted"));

        // With no streamSrc at all, the error reaches the page at once, with no polling needed.
        startService(new Intent(app, PlayerService.class));
        assertEquals("javascript:audioStartError(\"error\")", lastUrl(activity));
    }

    @Test
    public void audioFocusStopsAndResumesAndSleepTimerKeepsPlaying() throws Exception {
        ServiceController<PlayerService> service = startService(new Intent(app, PlayerService.class)
                .putExtra("streamSrc", stream()).putExtra("streamType", "sleeptimer"));
        waitFor(() -> PlayerService.isPlaying);
        // playWhenReady is cleared and a buffering state is reported; the sleeptimer stream is
        // expected to set playWhenReady again.
        PlayerService.exoPlayer.setPlayWhenReady(false);
        service.get().onPlayerStateChanged(false, ExoPlayer.STATE_BUFFERING);
        assertTrue(PlayerService.exoPlayer.getPlayWhenReady());

        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(
                Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss stops playback and sends playerstopped. A later gain starts it again
        // with playWhenReady set and a second playerstarted, while a permanent loss stops it at
        // once.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitFor(() -> !PlayerService.isPlaying);
        assertEquals("playerstopped", serviceMessages().get(serviceMessages().size() - 1));
        PlayerService.exoPlayer.setPlayWhenReady(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> Collections.frequency(serviceMessages(), "playerstarted") == 2);
        assertTrue(PlayerService.isPlaying);
        assertTrue(PlayerService.exoPlayer.getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(PlayerService.isPlaying);
    }

    @Test
    public void updateMetaSetsLockScreenAndNotificationText() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final byte[] art = Files.readAllBytes(new File("src/main/res/drawable/ic_launcher.png").toPath());
        server.createContext("/art.png", exchange -> {
            exchange.sendResponseHeaders(200, art.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(art);
            }
        });
        server.start();
        try {
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
            MainActivity activity = controller.get();
            // Pausing posts the notification, whose text updateMeta then changes.
            controller.pause();
            // The artwork URL points at a local HTTP server on a free port that serves the
            // launcher icon, so the download returns real image bytes.
            js(activity, "updateMeta", "Artist", "Title", 180000L,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/art.png");
            Bundle metadata = (Bundle) lockScreen(activity, "mMetadata");
            // The bundle keys are the editor's int keys as strings; the expected values show which
            // key holds the artist, the title and the duration.
            assertEquals("Artist", metadata.getString("2"));
            assertEquals("Title", metadata.getString("7"));
            assertEquals(180000L, metadata.getLong("9"));
            assertNotNull(lockScreen(activity, "mOriginalArtwork"));
            // The text is "Title - Artist" when both are set, whichever one is present when only
            // one is set, and the app name when neither is.
            assertEquals("Title - Artist", notificationText());
            js(activity, "updateMeta", null, "Title", 0L, null);
            assertEquals("Title", notificationText());
            js(activity, "updateMeta", "Artist", null, 0L, null);
            assertEquals("Artist", notificationText());
            js(activity, "updateMeta", null, null, 0L, null);
            assertEquals("Norrivio Player", notificationText());
        } finally {
            server.stop(0);
        }
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
