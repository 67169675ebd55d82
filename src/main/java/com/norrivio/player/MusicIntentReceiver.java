/*
 * Turns system audio broadcasts into app-level commands. A headphones-unplugged (audio becoming
 * noisy) broadcast only shows a short toast. For a media-button broadcast, the key event is read
 * and, on key-down, its key code is mapped to an action word. That word is sent out again as a
 * broadcast with action RECEIVER_ACTION and an "action" extra. Key-up events are ignored, so each
 * press sends one command.
 */
package com.norrivio.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

public class MusicIntentReceiver extends BroadcastReceiver {
    /**
     * Receivers of the rebroadcast filter on this action and read the "action" extra.
     */
    public static final String RECEIVER_ACTION = "com.norrivio.player.mediapressevent";

    /**
     * This is a field, not a local, so a key code outside the switch sends whatever value it last
     * held, or null if it was never set.
     */
    private String myAction;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            Toast.makeText(ctx, "Headphones disconnected.", Toast.LENGTH_SHORT).show();
        }

        else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            // Any failure here, such as a missing extras bundle or key event, is caught and only
            // printed, so that press sends nothing.
            try {
                KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode())
                    {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            myAction = "play";
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            myAction = "pause";
                            break;

                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            myAction = "stop";
                            break;

                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            myAction = "next";
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            myAction = "prev";
                            break;

                        // The headset hook and the play/pause key both map to the same toggle
                        // command.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            myAction = "togglePlayPause";
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            myAction = "togglePlayPause";
                            break;
                    }

                    // Create my own intent with this action.
                    Intent i = new Intent();
                    i.putExtra("action", myAction);
                    i.setAction(MusicIntentReceiver.RECEIVER_ACTION);

                    // Then send the broadcast.
                    ctx.sendBroadcast(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
