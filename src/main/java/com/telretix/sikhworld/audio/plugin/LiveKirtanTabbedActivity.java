package com.telretix.sikhworld.audio.plugin;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telretix.sikhworld.audio.plugin.common.AdMobGenerator;

/**
 * The launcher: the Live Kirtan list, with the ad banner under it.
 */
public class LiveKirtanTabbedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_kirtan_tabbed);
        // This must come after setContentView, because before it findViewById gives null; the
        // banner goes into bottom_banner.
        new AdMobGenerator().setBottomLinearSmartBannerAdView(this, findViewById(R.id.bottom_banner));
    }
}
