// Stand-in for ExoPlayer 2 (old API), not the real library: the error given to onPlayerError.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
