/*
 * Shows a banner ad at the bottom of a caller-supplied LinearLayout.
 * setBottomLinearSmartBannerAdView stores the activity and layout, asks getAdType which kind of ad
 * to show, and only for type 5 (when Connectivity allows AdMob) adds a "Loading ad..." TextView
 * and starts loading an AdView sized to the screen width. The AdListener then swaps the
 * placeholder for the banner on success. On failure it clears the slot, sets forceAdType and calls
 * the setup method again, which then adds nothing. returnValue tracks whichever view currently
 * sits in the layout, so removeAdView and the callbacks depend on it staying current.
 */
package com.telretix.sikhworld.audio.plugin.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.telretix.sikhworld.audio.plugin.Connectivity;
import com.telretix.sikhworld.audio.plugin.R;

public class AdMobGenerator {
    /**
     * The view this class last put in _linearLayout: the placeholder TextView or the AdView. It
     * stays null until the type-5 path runs.
     */
    private Object returnValue;

    private ProgressDialog progressDialog;
    private AppCompatActivity _activity;
    /**
     * Zero means the ad type comes from Connectivity; any other value makes getAdType return 1 for
     * the rest of this instance's life.
     */
    private int forceAdType = 0;
    private LinearLayout _linearLayout;
    private long bannerId = 1553616426986L;

    private final String TAG = "com.telretix.sikhworld.audio.plugin";

    private TextView adPlaceHolder;

    /**
     * Removes only the view returnValue points at; returnValue itself is left unchanged, so
     * callers reassign it afterwards.
     */
    private void removeAdView() {
        if (returnValue == null)
            return;

        if (returnValue instanceof TextView)
            _linearLayout.removeView((TextView) returnValue);

        if (returnValue instanceof AdView)
            _linearLayout.removeView((AdView) returnValue);
    }

    /**
     * Returns the view now tracked in returnValue, which can be null or a view from an earlier
     * call when no ad is added this time.
     */
    public Object setBottomLinearSmartBannerAdView(final AppCompatActivity Activity, final LinearLayout App_Bottom_Banner) {
        dismissDialog();
        _linearLayout = App_Bottom_Banner;

        _activity = Activity;
        // Types 2, 3 and 4 return before any view is added; a type that matches no branch also
        // ends at the final return untouched.
        if (getAdType(Activity) == 2) return returnValue;
        if (getAdType(Activity) == 4) return returnValue;

        LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        adParams.weight = 0;
        adParams.gravity = Gravity.BOTTOM | Gravity.CENTER;

        if (getAdType(Activity) == 3) return returnValue;

        // Both conditions must hold; a type of 5 alone is not enough.
        if (getAdType(Activity) == 5 && Connectivity.isAdmobAllowed(Activity)) {
            // The placeholder and the banner share these params, so both take the fixed height
            // from R.dimen.text_view_height instead of wrapping their content.
            LinearLayout.LayoutParams adParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, _activity.getResources().getDimensionPixelSize(R.dimen.text_view_height));
            adParams1.weight = 0;
            adParams1.gravity = Gravity.BOTTOM | Gravity.CENTER;
            final AdView adView = new AdView(Activity);
            adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
            adPlaceHolder = new TextView(_activity);
            adPlaceHolder.setText("Loading ad...");
            adPlaceHolder.setTextSize(16);
            adPlaceHolder.setPadding(5, 5, 5, 5);
            adPlaceHolder.setBackgroundColor(_activity.getResources().getColor(R.color.lightgray));
            adPlaceHolder.setLayoutParams(adParams1);

            // The placeholder is recorded so that onAdLoaded or onAdFailedToLoad can remove it
            // from the layout.
            returnValue = adPlaceHolder;
            App_Bottom_Banner.addView(adPlaceHolder, adParams1);

            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.parseColor("#fdad5c"));
            adView.setBackground(shape);
            loadAdmobBanner(adView, App_Bottom_Banner, adParams1);
        }

        return returnValue;
    }

    private void loadAdmobBanner(final AdView adView, final LinearLayout 
            topLayout, final LinearLayout.LayoutParams params) {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdSize(getAdSize());
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Removes the placeholder, or this banner on a refresh, then adds the banner with
                // the same fixed-height params.
                removeAdView();
                returnValue = adView;
                adView.setLayoutParams(params);
                topLayout.addView(adView, params);

            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // First removes the view in the slot, the placeholder or a banner loaded before,
                // then points returnValue at the AdView and removes it too, which is then no
                // longer there.
                removeAdView();
                returnValue = adView;
                removeAdView();
                // After this, getAdType returns 1. The recursive call below then matches no branch
                // and returns at once, so a failed load leaves the slot empty and no retry
                // follows.
                forceAdType = 1;
                setBottomLinearSmartBannerAdView(_activity, _linearLayout);
            }

            @Override
            public void onAdOpened() {
                Connectivity.saveAdmobLastUsedDate(_activity);
            }


            @Override
            public void onAdClosed() {
            }


            @Override
            public void onAdClicked() {
                Toast.makeText(_activity, "Clicked", Toast.LENGTH_SHORT).show();
            }
        });

    }

    private AdSize getAdSize() {
        Display display = _activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        // Converts the width from pixels to dp, dropping any fraction; for example 1080 px at
        // density 2.75 gives 392.7, which becomes 392 dp for the adaptive banner.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(_activity, adWidth);
    }

    private int getAdType(Context context) {
        // Every non-zero forced value collapses to type 1; only 0 defers to the stored setting.
        if (forceAdType != 0) return 1;

        return Connectivity.getAdType(context);

    }

    private void showLoadingDialog() {
    }

    /**
     * Dismisses the dialog only if it is showing, then drops the reference. Any exception from the
     * dismiss is swallowed, so this never throws.
     */
    private void dismissDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        } catch (Exception e) {
        }
    }
}
