// Stand-in for ExoPlayer 2 (old API), not the real library: an empty shell.
package com.google.android.exoplayer2.trackselection;

public class AdaptiveTrackSelection {
    public static final class Factory implements TrackSelection.Factory {
        public Factory(com.google.android.exoplayer2.upstream.BandwidthMeter bandwidthMeter) {
        }
    }
}
