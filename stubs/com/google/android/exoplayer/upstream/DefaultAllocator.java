// Stand-in for the ExoPlayer r1 player library: nothing is buffered, so nothing is allocated.
package com.google.android.exoplayer.upstream;

public class DefaultAllocator implements Allocator {
    public DefaultAllocator(int individualAllocationSize) {
    }
}
