/*
 * Robolectric tests of the banner that AdMobGenerator puts into a LinearLayout. They cover the
 * launcher's own slot, the placeholder text a new banner shows until the main looper runs, and the
 * three cases that add nothing: no network, ad types 2 to 4, and an ad opened within the last day.
 * The launcher is built before each test, and showBanner fills a new, detached layout so each case
 * is checked apart from the launcher's slot.
 */
package com.telretix.sikhworld.audio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.telretix.sikhworld.audio.plugin.common.AdMobGenerator;
import com.telretix.sikhworld.audio.plugin.common.clsSharedPreferenceFromContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
    private LiveKirtanTabbedActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(LiveKirtanTabbedActivity.class).setup().get();
    }

    private LinearLayout showBanner() {
        LinearLayout layout = new LinearLayout(activity);
        new AdMobGenerator().setBottomLinearSmartBannerAdView(activity, layout);
        return layout;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLauncherShowsTheBannerAfterItsPlaceholder() {
        LinearLayout launcherBanner = activity.findViewById(R.id.bottom_banner);
        assertEquals(1, launcherBanner.getChildCount());
        assertTrue(launcherBanner.getChildAt(0) instanceof AdView);
        // The ad service calls onAdLoaded again each time the banner refreshes.
        ReflectionHelpers.<AdListener>getField(launcherBanner.getChildAt(0), "adListener").onAdLoaded();
        // Still one child, so a repeated onAdLoaded must not add the AdView a second time.
        assertEquals(1, launcherBanner.getChildCount());

        LinearLayout layout = showBanner();
        assertEquals("Loading ad...", ((TextView) layout.getChildAt(0)).getText().toString());
        // Running the queued main-looper tasks replaces the placeholder text with the AdView.
        idle();
        assertEquals(1, layout.getChildCount());
        assertTrue(layout.getChildAt(0) instanceof AdView);
    }

    @Test
    public void withoutNetworkTheSlotStaysEmptyAndNoLoadFollows() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        LinearLayout layout = showBanner();
        idle();
        assertEquals(0, layout.getChildCount());
        // The network is restored and the looper run again, and the slot stays empty, so no
        // delayed retry adds a banner later.
        shadowOf(cm).setActiveNetworkInfo(network);
        idle();
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void adTypesTwoThreeAndFourAddNothing() {
        for (int type = 2; type <= 4; type++) {
            // setIntSetting takes the value before the key; "ad_type" is the key that
            // Connectivity.getAdType reads.
            new clsSharedPreferenceFromContext(activity).setIntSetting(type, "ad_type");
            LinearLayout layout = showBanner();
            idle();
            assertEquals("type " + type, 0, layout.getChildCount());
        }
    }

    @Test
    public void anOpenedAdHidesTheBannerForADay() {
        AdView adView = (AdView) ((LinearLayout) activity.findViewById(R.id.bottom_banner)).getChildAt(0);
        // The listener's onAdOpened is fired directly, as the ad service would fire it, and the
        // next banner then stays away.
        ReflectionHelpers.<AdListener>getField(adView, "adListener").onAdOpened();
        LinearLayout layout = showBanner();
        idle();
        assertEquals(0, layout.getChildCount());

        // A date 25 hours back is past the 24-hour gap in Connectivity.isAdmobAllowed, so the
        // banner comes back.
        new clsSharedPreferenceFromContext(activity).setDateSetting(new Date(System.currentTimeMillis() - 25 * 3600 * 1000L), "admob_last_used_date");
        layout = showBanner();
        idle();
        assertEquals(1, layout.getChildCount());
    }
}
