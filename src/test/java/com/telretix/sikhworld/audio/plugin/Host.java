/*
 * Shared test helpers that do Android's part. They provide a class rule that runs the stub link
 * server, a loop that drives the main looper until app threads report back, and builders for the
 * player intent and for the started AudioPlayerService. runStartedService must follow the app's
 * own start request, because it takes the intent the app queued. setServiceRunning sets the
 * running-services list that ActivityManager reports, and resetService clears the service's static
 * fields between tests.
 */
package com.telretix.sikhworld.audio.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubserver.LinkServer;

/** The host's part in the tests: what Android itself does around the app. */
final class Host {
    /** The stub link server, running for the tests of one class. */
    static final class Server extends ExternalResource {
        LinkServer server;

        @Override
        protected void before() throws Exception {
            server = new LinkServer();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper while the app's threads answer. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The test fails after 10 seconds of waiting. The 20 ms sleep gives background threads
        // time to post their results to the looper.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static Intent playerIntent(String url, String title, boolean live) {
        AudioTemplate track = new AudioTemplate();
        track.url = url;
        track.Title = title;
        track.ParentTitle = "Kirtan";
        track.IsLiveKirtan = live;
        return new Intent(app(), MediaPlayerActivity.class).putExtra("audioobject", track);
    }

    /**
     * Runs the service start that the app asked for, and reports the service as running. The
     * stops asked for before it are done with.
     */
    static ServiceController<AudioPlayerService> runStartedService() {
        // Takes the next queued start intent. The loop after it drains every queued stop, so a
        // later getNextStoppedService check sees only new stops.
        Intent intent = shadowOf(app()).getNextStartedService();
        while (shadowOf(app()).getNextStoppedService() != null) ;
        setServiceRunning(true);
        // Passes flags 0 and start id 1, as a first start would.
        return Robolectric.buildService(AudioPlayerService.class, intent).create().startCommand(0, 1);
    }

    static void setServiceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), AudioPlayerService.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    static int imageOf(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /**
     * Static fields outlive a single test in the same JVM, so each test class that uses the
     * service calls this first.
     */
    static void resetService() {
        AudioPlayerService.audioTrackObject = null;
        AudioPlayerService.isRecording = false;
        AudioPlayerService.isLooping = false;
    }
}
