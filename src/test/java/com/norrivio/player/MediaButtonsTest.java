/*
 * Sends media button and becoming-noisy broadcasts to the app. Each key must reach the page as the
 * javascript: call that the player state calls for. PlayerService.isPlaying and streamType are set
 * by hand to pick the branch.
 */
package com.norrivio.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MediaButtonsTest extends AppTestCase {
    private void press(int action, int keyCode) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final String PREVIOUS_FILE = "javascript:var fileToPlay = ((odFilePlaying - 1) < 0)? "
            + "(config_odFileList.length - 1) : odFilePlaying - 1; odFileClick(fileToPlay);";

    /**
     * Counts key broadcasts passed on under RECEIVER_ACTION. The asserts show that only
     * ACTION_DOWN presses are passed on: 1 after the hook, still 2 after the play/pause down and
     * up, and 5 after three more downs.
     */
    private int pressEvents() {
        return broadcastExtras(MusicIntentReceiver.RECEIVER_ACTION, "action").size();
    }

    @Test
    public void mediaButtonsReachThePage() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(1, pressEvents());
        assertEquals("javascript:streamPlay();", lastUrl(activity));
        PlayerService.isPlaying = true;
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("javascript:streamStop();", lastUrl(activity));
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(2, pressEvents());

        // With no stream type, next stops the stream. With ondemand, previous goes to the prior
        // file and wraps to the last one at index 0. With live, next leaves the page unchanged but
        // is still counted.
        PlayerService.streamType = null;
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("javascript:streamStop();", lastUrl(activity));
        PlayerService.streamType = "ondemand";
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(PREVIOUS_FILE, lastUrl(activity));
        PlayerService.streamType = "live";
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(5, pressEvents());
        assertEquals(PREVIOUS_FILE, lastUrl(activity));
    }

    @Test
    public void unpluggedHeadphonesShowAToast() {
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Headphones disconnected.", ShadowToast.getTextOfLatestToast());
    }
}
