// Stand-in for the ExoPlayer r1 player library: the audio renderer only holds its source; nothing is decoded.
package com.google.android.exoplayer;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class MediaCodecAudioTrackRenderer {
    private final ExtractorSampleSource source;

    public MediaCodecAudioTrackRenderer(ExtractorSampleSource source) {
        this.source = source;
    }

    ExtractorSampleSource getSource() {
        return source;
    }
}
