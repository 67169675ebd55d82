// Stand-in for the ExoPlayer r1 player library: the type of DefaultUriDataSource's listener.
package com.google.android.exoplayer.upstream;

public interface TransferListener {
}
