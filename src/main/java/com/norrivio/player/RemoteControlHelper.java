package com.norrivio.player;

import android.media.AudioManager;

/**
 * Registers a remote control client with the AudioManager, so that the lock screen shows its state and metadata.
 */
public class RemoteControlHelper {
    public static void registerRemoteControlClient(AudioManager audioManager,
                                                   RemoteControlClientCompat remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClientObject());
    }
}
