/*
 * Tests the launcher's live list against the stub link server: the titles it lists, the encrypted
 * token sent with the request, and the banner below the list. It also covers three failure paths:
 * no network, an error answer, and an answer that arrives after the screen is destroyed. The
 * server rule lives for the whole class, so forgetToken clears the last received token before each
 * test, which keeps one test's request from passing another test's check.
 */
package com.telretix.sikhworld.audio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;

@RunWith(RobolectricTestRunner.class)
public class LiveKirtanListTest {
    @ClassRule
    public static final Host.Server SERVER = new Host.Server();

    @Before
    public void forgetToken() {
        SERVER.server.lastToken = null;
    }

    @Test
    public void launcherListsTheServersExoPlayerLinksAboveTheBanner() throws Exception {
        LiveKirtanTabbedActivity activity = Robolectric.buildActivity(LiveKirtanTabbedActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // The list is filled by an asynchronous request, so the adapter appears only after the
        // server has answered.
        Host.idleUntil(() -> list.getAdapter() != null);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text1)).getText().toString());
        assertEquals(Arrays.asList("Live Kirtan - Darbar Sahib", "Live Kirtan - Bangla Sahib", "Live Kirtan - Hazur Sahib"), titles);
        // Decrypting the token the server received must give the package name followed by "|", the
        // way AmritVarsha builds it.
        assertTrue(new MeraTuRakhwala().bakshde(SERVER.server.lastToken).startsWith(activity.getPackageName() + "|"));

        View container = activity.findViewById(R.id.container);
        View banner = activity.findViewById(R.id.bottom_banner);
        ViewGroup root = (ViewGroup) banner.getParent();
        // The banner comes later than the list container among their shared parent's children.
        assertTrue(root.indexOfChild(banner) > root.indexOfChild(container));
    }

    @Test
    public void withoutNetworkItSaysSoAndSendsNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        LiveKirtanTabbedActivity activity = Robolectric.buildActivity(LiveKirtanTabbedActivity.class).setup().get();
        // The sleep gives any stray request thread time to reach the server before lastToken is
        // checked as null.
        Thread.sleep(300);
        Host.idleUntil(() -> true);

        assertEquals("Not Connected to Internet", ShadowToast.getTextOfLatestToast());
        // No list view is inflated when there is no network.
        assertNull(activity.findViewById(R.id.listView));
        assertNull(SERVER.server.lastToken);
    }

    @Test
    public void aRefusedRequestShowsError() throws Exception {
        String server = URLs.SERVER;
        // "https://localhost:8443/none", gzipped then Base64-encoded: the stub answers 404 there.
        URLs.SERVER = "H4sIAAAAAAAAA8soKSkottLXz8lPTszJyC8usbIwMTHWz8vPSwUA9v+y8BsAAAA=";
        try {
            Robolectric.buildActivity(LiveKirtanTabbedActivity.class).setup();
            Host.idleUntil(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // URLs.SERVER is static, so it is restored even when the wait times out; later tests
            // then use the working endpoint.
            URLs.SERVER = server;
        }
    }

    @Test
    public void anAnswerAfterTheScreenHasGoneIsDropped() {
        ActivityController<LiveKirtanTabbedActivity> launcher = Robolectric.buildActivity(LiveKirtanTabbedActivity.class).setup();
        Fragment fragment = launcher.get().getSupportFragmentManager().getFragments().get(0);
        // The fragment is kept after destroy so its callback can still be called on the detached
        // screen.
        launcher.destroy();
        // Retrofit answers through this callback on the main thread.
        Callback<Object> answer = ReflectionHelpers.getField(fragment, "callbackList");
        answer.success(new ArrayList<ClassLiveKirtan>(), null);
        answer.failure(RetrofitError.networkError("https://localhost:8443/GetKirtanLinks", new IOException("reset")));
        // Neither a success nor a failure may show a toast once the screen has gone.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void theTokenCipherRoundTripsAndRejectsWhatItCannotRead() {
        MeraTuRakhwala cipher = new MeraTuRakhwala();
        // The round trip uses a fixed time value, so the check does not depend on the clock.
        assertEquals("com.example|1700000000000", cipher.bakshde(cipher.karKirpa("com.example|1700000000000")));
        // Text that bachale did not produce makes decryption fail, and rakhLe turns that into an
        // empty string instead of an exception.
        assertEquals("", new GuruKirpa("key").rakhLe("bm90IGNpcGhlciB0ZXh0"));
    }
}
