/*
 * Tests recording of a live stream. With storage mounted and the write permission granted, the
 * record button starts a thread named "Recorder Thread". That thread copies the stream from the
 * stub server through the cipher of TuMaatPitaHumBarikTere into a single .sw file in the
 * SikhWorldAudio folder. The tests decrypt the file with the same key text and compare it byte by
 * byte with the server's audio. They also cover each way a recording ends (the button, audio focus
 * loss followed by service destroy, a stopped server, an RTSP url) and the refusals when the
 * permission, the service or the storage is missing.
 */
package com.telretix.sikhworld.audio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.crypto.Cipher;

import stubserver.LinkServer;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private static final String LIVE = "https://localhost:8443/live/1";
    @ClassRule
    public static final Host.Server SERVER = new Host.Server();
    private MediaPlayerActivity activity;
    private ImageButton record;

    private File folder;

    @Before
    public void reset() {
        Host.resetService();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder the recorder writes into, under the external storage root.
        folder = new File(Environment.getExternalStorageDirectory(), "SikhWorldAudio");
    }

    private void playLiveTrack(String url) {
        // An hour-long live track, so playback cannot end during a test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 500));
        activity = Robolectric.buildActivity(MediaPlayerActivity.class, Host.playerIntent(url, "Live", true)).setup().get();
        record = activity.findViewById(R.id.btnRecord);
    }

    private ServiceController<AudioPlayerService> startRecording(String url) {
        playLiveTrack(url);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ServiceController<AudioPlayerService> service = Host.runStartedService();
        // One second of looper time lets the 500 ms preparation finish before the record tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Waits for the recorder thread to end by itself; the screen is then out of recording mode. */
    private void assertTheRecorderEnded() throws InterruptedException {
        // The thread is found by its name because the test holds no reference to it; each join
        // waits up to 5 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("Recorder Thread")) {
                thread.join(5000);
                assertFalse("the recorder still runs", thread.isAlive());
            }
        shadowOf(Looper.getMainLooper()).idle();
        // After the thread ends, the message is hidden and the button shows the record image
        // again.
        assertEquals(View.GONE, activity.findViewById(R.id.recordMessage).getVisibility());
        assertEquals(R.drawable.player_record, Host.imageOf(record));
    }

    /** The one recorded file, decrypted: the live audio from its start, over and over. */
    private byte[] assertTheRecordingHoldsTheStream() throws Exception {
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".sw"));
        Cipher cipher = new GuruKirpa("SikhWorldAudio").getCipher(Cipher.DECRYPT_MODE);
        // doFinal also checks the padding, so a file cut off in the middle of a block fails here.
        byte[] recorded = cipher.doFinal(Files.readAllBytes(files[0].toPath()));
        // Byte i must equal audio[i mod length]; for example, with 1000 audio bytes, recorded byte
        // 1500 must match audio[500].
        for (int i = 0; i < recorded.length; i++)
            assertEquals(SERVER.server.audio[i % SERVER.server.audio.length], recorded[i]);
        return recorded;
    }

    private int notificationIcon() {
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, the service's own.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0).getSmallIcon().getResId();
    }

    private static long recordedLength(File folder) {
        File[] files = folder.listFiles();
        // Zero until the recorder has created its file, and listFiles gives null while the folder
        // does not exist yet.
        return files == null || files.length == 0 ? 0 : files[0].length();
    }

    @Test
    public void recordingWritesTheEncryptedStreamUntilStopped() throws Exception {
        startRecording(LIVE);
        assertEquals(R.drawable.player_stop, Host.imageOf(record));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordMessage).getVisibility());
        // The notification icon switches to the blinking one once recording is under way.
        // Recording runs on another thread, so the looper is driven until the icon appears.
        Host.idleUntil(() -> notificationIcon() == R.drawable.animblink);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Recording : 0:02", ((TextView) activity.findViewById(R.id.recordMessage)).getText().toString());
        // Waits until more than one full pass of the audio plus one 16-byte AES block is on disk,
        // so the file holds at least the start of a repeat.
        Host.idleUntil(() -> recordedLength(folder) > SERVER.server.audio.length + 16);

        record.performClick();
        assertTheRecorderEnded();
        // Stopping the recording puts the notification back to the logo icon.
        assertEquals(R.drawable.logo, notificationIcon());
        assertTrue(assertTheRecordingHoldsTheStream().length > SERVER.server.audio.length);
    }

    @Test
    public void losingAudioFocusWhileRecordingKeepsTheWholeEncryptedFile() throws Exception {
        ServiceController<AudioPlayerService> service = startRecording(LIVE);
        Host.idleUntil(() -> recordedLength(folder) > 1000);
        AudioManager audioManager = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        // The focus listener the service registered is called directly, as the system would call
        // it on a permanent loss.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.destroy();
        assertTheRecorderEnded();
        assertTrue(assertTheRecordingHoldsTheStream().length > 1000);
    }

    @Test
    public void aStreamThatBreaksOrCannotBeOpenedEndsTheRecording() throws Exception {
        ServiceController<AudioPlayerService> service = startRecording(LIVE);
        Host.idleUntil(() -> recordedLength(folder) > 1000);
        // Stopping the server breaks the stream during recording; the recorder must still end and
        // leave a whole encrypted file.
        SERVER.server.stop();
        try {
            assertTheRecorderEnded();
            assertFalse(AudioPlayerService.isRecording);
            assertTheRecordingHoldsTheStream();
        } finally {
            // The class rule's server is replaced so that later tests and the rule's after() have
            // a running one.
            SERVER.server = new LinkServer();
        }
        service.destroy();
        Host.setServiceRunning(false);

        // MediaPlayer plays an RTSP stream, which java.net.URL cannot open.
        startRecording("rtsp://localhost:8554/live");
        // The recorder cannot open this url, so it ends at once and the screen leaves recording
        // mode.
        assertTheRecorderEnded();
    }

    @Test
    public void withoutThePermissionItAsksAndChangesNothing() {
        playLiveTrack(LIVE);
        Host.runStartedService();
        record.performClick();
        // Without the permission, the tap only leads to a storage permission request, and
        // recording does not start.
        assertFalse(AudioPlayerService.isRecording);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void withStorageNotWritableOrNoServiceItSaysSo() {
        playLiveTrack(LIVE);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        record.performClick();
        // With no started service, the reason given is that there is no media, before storage is
        // looked at.
        assertEquals("No Media to record.", ShadowToast.getTextOfLatestToast());

        Host.runStartedService();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        record.performClick();
        // Once a service runs, an unmounted card is the reason given, and recording still does not
        // start.
        assertEquals("SD card is not ready.", ShadowToast.getTextOfLatestToast());
        assertFalse(AudioPlayerService.isRecording);
    }
}
