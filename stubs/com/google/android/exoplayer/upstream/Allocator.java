// Stand-in for the ExoPlayer r1 player library: the buffer allocator's type.
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
