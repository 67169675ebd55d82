/*
 * Wraps a RemoteControlClient built from a media button PendingIntent and passes playback state,
 * transport flags and metadata edits straight to it. Metadata goes through the nested editor:
 * editMetadata returns a wrapper whose put calls chain, and the client shows the values only once
 * apply is called. RemoteControlHelper reaches the wrapped client through the package-private
 * getter to register it with the AudioManager.
 */
package com.norrivio.player;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * The lock screen's remote control client: playback state, transport controls and metadata, through
 * android.media.RemoteControlClient.
 */
public class RemoteControlClientCompat {
    private final RemoteControlClient mActualRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        mActualRemoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    /**
     * With startEmpty false the editor starts from the metadata the client already holds, so keys
     * that are not put again keep their earlier values; with true it starts from none.
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
    }

    public void setPlaybackState(int state) {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    /**
     * Package-private, so only classes in this package, such as RemoteControlHelper, can reach the
     * wrapped platform object.
     */
    final RemoteControlClient getActualRemoteControlClientObject() {
        return mActualRemoteControlClient;
    }

    public static class MetadataEditorCompat {
        public static final int METADATA_KEY_ARTWORK = RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK;

        private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

        private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
            mActualMetadataEditor = actualMetadataEditor;
        }

        public MetadataEditorCompat putString(int key, String value) {
            mActualMetadataEditor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mActualMetadataEditor.putBitmap(key, bitmap);
            return this;
        }

        public MetadataEditorCompat putLong(int key, long value) {
            mActualMetadataEditor.putLong(key, value);
            return this;
        }

        public void apply() {
            mActualMetadataEditor.apply();
        }
    }
}
