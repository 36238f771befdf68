// Stand-in for ExoPlayer 2 (old API), not the real library: makes the MediaPlayer-backed player.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
    /**
     * All three arguments are ignored here, unlike ExoPlayer, which builds the player from them.
     */
    public static SimpleExoPlayer newSimpleInstance(RenderersFactory renderersFactory,
            TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer();
    }
}
