/*
 * Follows a tapped live link from end to end. The launcher's list starts AudioPlayerService with
 * the track, the service posts a notification that reopens the player, and the player shows the
 * track and its time until the stream ends and the service stops itself. ShadowMediaPlayer is
 * given an 8-second stream with a 500 ms preparation delay, so the timing can be checked by
 * advancing the looper clock.
 */
package com.telretix.sikhworld.audio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LiveLinkTest {
    @ClassRule
    public static final Host.Server SERVER = new Host.Server();

    @Before
    public void reset() {
        Host.resetService();
    }

    @Test
    public void aTappedLinkPlaysInTheForegroundAndOpensThePlayerUntilItEnds() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://localhost:8443/live/2"), new ShadowMediaPlayer.MediaInfo(8000, 500));
        LiveKirtanTabbedActivity launcher = Robolectric.buildActivity(LiveKirtanTabbedActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.listView);
        Host.idleUntil(() -> list.getAdapter() != null);
        // Position 1 is the second server link, the Bangla Sahib entry, whose url is registered
        // above.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        // The tap records the link's player choice in a static field of the service.
        assertTrue(AudioPlayerService.useExoPlayer);
        AudioTemplate track = (AudioTemplate) shadowOf(Host.app()).peekNextStartedService().getSerializableExtra("audioobject");
        assertTrue(track.IsLiveKirtan);
        assertEquals("https://localhost:8443/live/2", track.url);
        assertEquals("Live Kirtan", track.ParentTitle);
        ServiceController<AudioPlayerService> service = Host.runStartedService();

        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Live Kirtan - Bangla Sahib", shadowOf(notification).getContentTitle());
        assertEquals("Live Kirtan", shadowOf(notification).getContentText());
        // The notification's content intent opens the player screen.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MediaPlayerActivity.class.getName(), opens.getComponent().getClassName());

        Intent player = shadowOf(launcher).getNextStartedActivity();
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class, player).setup().get();
        assertEquals("Live Kirtan - Bangla Sahib", activity.getSupportActionBar().getTitle());
        assertEquals("Live Kirtan", activity.getSupportActionBar().getSubtitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRecord).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With 500 ms spent preparing, 3 seconds of looper time leave about 2.5 seconds played,
        // which shows as "0:02".
        assertEquals("0:02", ((TextView) activity.findViewById(R.id.songCurrentDurationLabel)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Eight more seconds take playback past the 8-second end, after which the service stops
        // itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
