package com.telretix.sikhworld.audio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.LinkServer;

@RunWith(RobolectricTestRunner.class)
public class LiveKirtanListTest {
    private static LinkServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LinkServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void launcherListsTheServersExoPlayerLinks() throws Exception {
        LiveKirtanTabbedActivity activity = Robolectric.buildActivity(LiveKirtanTabbedActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        assertNotNull(list);
        Host.idleUntil(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
    }
}
