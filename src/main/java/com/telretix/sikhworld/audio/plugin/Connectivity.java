/*
 * Answers three questions from device state and stored settings: whether a network is connected,
 * which ad type is stored, and whether a day has passed since an ad was opened.
 * saveAdmobLastUsedDate writes the date that isAdmobAllowed later reads, both through the same
 * preference key.
 */
package com.telretix.sikhworld.audio.plugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telretix.sikhworld.audio.plugin.common.clsSharedPreferenceFromContext;

import java.util.Date;

public class Connectivity {
    private static final String AD_TYPE = "ad_type";
    private static final String ADMOB_LAST_USED_DATE = "admob_last_used_date";
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network when this is null, and that reads as not connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The stored ad type; 5, the type that shows the AdMob banner, when none is stored.
     */
    public static int getAdType(Context context) {
        return new clsSharedPreferenceFromContext(context).getIntSetting(AD_TYPE, 5);
    }

    /**
     * False while an ad was opened less than a day ago.
     */
    public static boolean isAdmobAllowed(Context context) {
        Date lastUsed = new clsSharedPreferenceFromContext(context).getDateSetting(ADMOB_LAST_USED_DATE);
        // Allowed from exactly 24 hours on: with the date saved at 10:00, a check at 09:59 the
        // next day gives false and one at 10:00 gives true.
        return new Date().getTime() - lastUsed.getTime() >= ONE_DAY;
    }

    public static void saveAdmobLastUsedDate(Context context) {
        new clsSharedPreferenceFromContext(context).setDateSetting(new Date(), ADMOB_LAST_USED_DATE);
    }
}
