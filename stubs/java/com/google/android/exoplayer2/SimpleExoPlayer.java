// Stand-in for ExoPlayer 2 (old API), not the real library: it hands the playback on to
// android.media.MediaPlayer and reports MediaPlayer's events as ExoPlayer states, posted to the
// listeners on the main thread as ExoPlayer does.
package com.google.android.exoplayer2;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;

    SimpleExoPlayer() {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (playWhenReady)
                    mp.start();
                setState(STATE_READY);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(STATE_ENDED);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(new ExoPlaybackException("MediaPlayer error " + what + ", " + extra));
                return true;
            }
        });
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        try {
            // Only an ExtractorMediaSource can be played here; any other MediaSource fails this
            // cast and becomes a player error, whereas ExoPlayer accepts any MediaSource.
            mediaPlayer.setDataSource(((ExtractorMediaSource) mediaSource).uri.toString());
            mediaPlayer.prepareAsync();
            setState(STATE_BUFFERING);
        } catch (Exception e) {
            fail(new ExoPlaybackException(String.valueOf(e)));
        }
    }

    /**
     * Only stores the flag for the prepared callback; unlike ExoPlayer, setting it on a player
     * that is already ready neither starts nor pauses playback.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    public long getContentPosition() {
        return playbackState == STATE_IDLE ? 0 : mediaPlayer.getCurrentPosition();
    }

    public void stop() {
        if (playbackState != STATE_IDLE)
            mediaPlayer.stop();
        setState(STATE_IDLE);
    }

    public void release() {
        listeners.clear();
        playbackState = STATE_IDLE;
        mediaPlayer.release();
    }

    private void fail(ExoPlaybackException error) {
        playbackState = STATE_IDLE;
        handler.post(() -> {
            for (EventListener listener : listeners)
                listener.onPlayerError(error);
        });
    }

    private void setState(int state) {
        if (state == playbackState)
            return;
        playbackState = state;
        handler.post(() -> {
            for (EventListener listener : listeners)
                listener.onPlayerStateChanged(playWhenReady, state);
        });
    }
}
