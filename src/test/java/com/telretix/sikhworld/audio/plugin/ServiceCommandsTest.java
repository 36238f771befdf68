/*
 * Checks that AudioPlayerService ends playback on a pause command, on loss of audio focus, and on
 * player errors in both the MediaPlayer and ExoPlayer paths, and that a repeated start leaves one
 * live player and no doubled receivers. Each test starts from play(), which opens a
 * MediaPlayerActivity on TRACK and starts the service. It then fires events on the service or its
 * player, idles the main looper where callbacks are posted, and checks the player shadows, how the
 * service was stopped, and the play button.
 */
package com.telretix.sikhworld.audio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServiceCommandsTest {
    private static final String TRACK = "https://localhost:8443/track.mp3";
    private MediaPlayerActivity activity;
    private ServiceController<AudioPlayerService> service;

    @Before
    public void play() {
        Host.resetService();
        // MediaInfo(125000, 500) makes a 125-second track that takes 500 ms of looper time to
        // prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(125000, 500));
        activity = Robolectric.buildActivity(MediaPlayerActivity.class, Host.playerIntent(TRACK, "Asa Di Var", false)).setup().get();
        service = Host.runStartedService();
        // One second of looper time is past the 500 ms preparation, so every test starts with a
        // prepared player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * getNextStoppedService records stopService calls, not stopSelf, so this proves that the
     * activity stopped the service.
     */
    private void assertTheScreenStoppedTheService() {
        assertEquals(AudioPlayerService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.bufferingText).getVisibility());
    }

    @Test
    public void aPauseCommandStopsPlaybackAndTheService() {
        MediaPlayer player = service.get().mediaPlayer;
        // Start id 2 makes this a second command to the service that is already running.
        service.withIntent(new Intent().putExtra(AudioPlayerService.SERVICECMD, AudioPlayerService.CMDPAUSE)).startCommand(0, 2);
        // END is the shadow state after release(), so pausing releases the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aSecondStartKeepsOnePlayerAndOneRegistrationOfEachReceiver() {
        Intent recording = new Intent("com.telretix.sikhworld.audio.plugin.recording");
        int receivers = shadowOf(Host.app()).getReceiversForIntent(recording).size();
        service.startCommand(0, 2);
        // An equal count means the repeat start registered no receiver twice.
        assertEquals(receivers, shadowOf(Host.app()).getReceiversForIntent(recording).size());

        AudioPlayerService.useExoPlayer = true;
        ServiceController<AudioPlayerService> exo = Robolectric.buildService(AudioPlayerService.class, service.getIntent()).create().startCommand(0, 1);
        // The stub SimpleExoPlayer plays through a private MediaPlayer, which is reached here by
        // reflection.
        MediaPlayer first = ReflectionHelpers.getField(ReflectionHelpers.getField(exo.get(), "exoPlayer"), "mediaPlayer");
        exo.startCommand(0, 2);
        // The old player must be released rather than left alive beside the new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void losingAudioFocusStopsTheServiceAndShowsPlay() {
        AudioManager audioManager = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        // Acts as the system would on a permanent loss, using the listener from the service's last
        // focus request.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(R.drawable.btn_play, Host.imageOf((ImageButton) activity.findViewById(R.id.btnPlay)));
    }

    @Test
    public void aMediaPlayerErrorMakesTheScreenStopTheService() {
        // Unlike the pause test, the service is expected to be stopped by the activity through
        // stopService.
        shadowOf(service.get().mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTheScreenStoppedTheService();
        assertEquals(R.drawable.btn_play, Host.imageOf((ImageButton) activity.findViewById(R.id.btnPlay)));
    }

    @Test
    public void anExoPlayerErrorStopsTheServiceAndTheScreenStopsItToo() {
        AudioPlayerService.useExoPlayer = true;
        // No media is known at this address, so the player fails to open it.
        Intent unknown = new Intent(Host.app(), AudioPlayerService.class)
                .putExtra("audioobject", Host.playerIntent("https://localhost:8443/unknown", "Unknown", true).getSerializableExtra("audioobject"));
        // Opening the unknown address fails inside prepare, so its catch reports the error through
        // fail, which posts onPlayerError to the main looper for idle() below.
        ServiceController<AudioPlayerService> exo = Robolectric.buildService(AudioPlayerService.class, unknown).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(exo.get()).isStoppedBySelf());
        assertTheScreenStoppedTheService();
    }
}
