// Stand-in for the ExoPlayer r1 player library: the error that a failed stream reports.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
