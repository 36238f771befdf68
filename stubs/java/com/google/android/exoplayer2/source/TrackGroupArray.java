// Stand-in for ExoPlayer 2 (old API), not the real library: an empty shell.
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}
