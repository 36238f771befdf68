/*
 * Drives the player screen with a non-live 125-second track. It checks the title handed to the
 * service, the buffering and then playback labels, seeking, the play button's stop and restart,
 * repeat, the volume bar, and the up and back navigation. Each test opens the screen fresh after
 * resetService clears the service statics. Tests that need playback call runStartedService
 * themselves, because Robolectric does not start services on its own.
 */
package com.telretix.sikhworld.audio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
    private static final String TRACK = "https://localhost:8443/track.mp3";
    private MediaPlayerActivity activity;

    @Before
    public void open() {
        Host.resetService();
        // Registers a 125000 ms track with a 1000 ms preparation delay for ShadowMediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(125000, 1000));
        activity = Robolectric.buildActivity(MediaPlayerActivity.class, Host.playerIntent(TRACK, "Asa Di Var", false)).setup().get();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theHostsTrackIsShownAndHandedToTheService() {
        assertEquals("Asa Di Var", activity.getSupportActionBar().getTitle());
        assertEquals("Kirtan", activity.getSupportActionBar().getSubtitle());
        // The screen asks for the service itself, and the track travels in the "audioobject"
        // extra.
        Intent started = shadowOf(Host.app()).peekNextStartedService();
        assertEquals("Asa Di Var", ((AudioTemplate) started.getSerializableExtra("audioobject")).Title);
    }

    @Test
    public void theTrackBuffersThenTheLabelsFollowPlaybackAndSeeking() {
        ServiceController<AudioPlayerService> service = Host.runStartedService();
        assertEquals("Buffering...", text(R.id.bufferingText));
        // Until the player is prepared, the buffering text is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bufferingText).getVisibility());

        idleFor(3);
        assertEquals(View.GONE, activity.findViewById(R.id.bufferingText).getVisibility());
        // 125000 ms formats as "2:05". With 1 second of preparation, 3 seconds of looper time
        // leave 2 seconds played, so "0:02".
        assertEquals("2:05", text(R.id.songTotalDurationLabel));
        assertEquals("0:02", text(R.id.songCurrentDurationLabel));
        SeekBar bar = activity.findViewById(R.id.songProgressBar);
        // The seek bar's range is the track length in milliseconds.
        assertEquals(125000, bar.getMax());

        bar.setProgress(60000);
        // The activity is called with fromUser true, as a drag reports it; a setProgress call on
        // its own reports fromUser false.
        activity.onProgressChanged(bar, 60000, true);
        idleFor(1);
        assertTrue(service.get().mediaPlayer.getCurrentPosition() >= 60000);
        // A position of 60000 ms and a little more shows as "1:00" to "1:09", hence the prefix
        // check.
        assertTrue(text(R.id.songCurrentDurationLabel).startsWith("1:0"));
    }

    @Test
    public void playStopsAndRestartsRepeatLoopsAndTheVolumeBarSetsTheVolume() {
        ServiceController<AudioPlayerService> service = Host.runStartedService();
        idleFor(2);
        ImageButton play = activity.findViewById(R.id.btnPlay);
        play.performClick();
        // Tapping the button while playing stops the service instead of pausing it, and the button
        // turns back to play.
        assertEquals(AudioPlayerService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.btn_play, Host.imageOf(play));
        // Destroying the service and emptying the running list complete the stop the app asked
        // for, so the next tap finds no service.
        service.destroy();
        Host.setServiceRunning(false);

        play.performClick();
        // The second tap starts the service again with the same track.
        service = Host.runStartedService();
        assertEquals("Asa Di Var", AudioPlayerService.audioTrackObject.Title);
        assertEquals(R.drawable.btn_pause, Host.imageOf(play));
        idleFor(2);

        ImageButton repeat = activity.findViewById(R.id.btnRepeat);
        repeat.performClick();
        // The looper is run so that any work posted by the tap is done before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AudioPlayerService.isLooping);
        // Repeat is held both in the static flag and on the live MediaPlayer.
        assertTrue(service.get().mediaPlayer.isLooping());
        assertEquals(R.drawable.btn_repeat_focused, Host.imageOf(repeat));

        MenuBuilder menu = new MenuBuilder(activity);
        // A MenuBuilder lets the test inflate the options menu and reach the volume action view
        // without a real toolbar.
        activity.onCreateOptionsMenu(menu);
        SeekBar volume = menu.findItem(R.id.menu_volume).getActionView().findViewById(R.id.volume_bar);
        volume.setProgress(4);
        // Moving the volume bar to 4 sets the music stream volume to 4.
        assertEquals(4, ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void upAndBackGoToTheLiveKirtanList() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(LiveKirtanTabbedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_back));
        assertEquals(LiveKirtanTabbedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The back item also finishes the player screen.
        assertTrue(activity.isFinishing());
    }
}
