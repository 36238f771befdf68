package com.telretix.sikhworld.audio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private static final String LIVE = "https://localhost:8443/live/1";
    @ClassRule
    public static final Host.Server SERVER = new Host.Server();
    private MediaPlayerActivity activity;
    private ImageButton record;

    @Before
    public void playLiveTrack() {
        Host.resetService();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3600000, 500));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MediaPlayerActivity.class, Host.playerIntent(LIVE, "Live", true)).setup().get();
        record = activity.findViewById(R.id.btnRecord);
    }

    private int notificationIcon() {
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0).getSmallIcon().getResId();
    }

    private static long recordedLength(File folder) {
        File[] files = folder.listFiles();
        return files == null || files.length == 0 ? 0 : files[0].length();
    }

    @Test
    public void recordingWritesTheEncryptedStreamUntilStopped() throws Exception {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.runStartedService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        record.performClick();
        assertEquals(R.drawable.player_stop, Host.imageOf(record));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordMessage).getVisibility());
        Host.idleUntil(() -> notificationIcon() == R.drawable.animblink);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Recording : 0:02", ((TextView) activity.findViewById(R.id.recordMessage)).getText().toString());
        File folder = new File(Environment.getExternalStorageDirectory(), "SikhWorldAudio");
        Host.idleUntil(() -> recordedLength(folder) > SERVER.server.audio.length + 16);

        record.performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("Recorder Thread"))
                thread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.recordMessage).getVisibility());
        assertEquals(R.drawable.logo, notificationIcon());

        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".sw"));
        Cipher cipher = new GuruKirpa("SikhWorldAudio").getCipher(Cipher.DECRYPT_MODE);
        byte[] recorded = cipher.doFinal(Files.readAllBytes(files[0].toPath()));
        assertTrue(recorded.length > SERVER.server.audio.length);
        for (int i = 0; i < recorded.length; i++)
            assertEquals(SERVER.server.audio[i % SERVER.server.audio.length], recorded[i]);
    }

    @Test
    public void withoutThePermissionItAsksAndChangesNothing() {
        Host.runStartedService();
        record.performClick();
        assertFalse(AudioPlayerService.isRecording);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void withStorageNotWritableOrNoServiceItSaysSo() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        record.performClick();
        assertEquals("No Media to record.", ShadowToast.getTextOfLatestToast());

        Host.runStartedService();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        record.performClick();
        assertEquals("SD card is not ready.", ShadowToast.getTextOfLatestToast());
        assertFalse(AudioPlayerService.isRecording);
    }
}
