package com.oblabex.makers.ringtones;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.AdView;
import com.oblabex.makers.ringtones.viewpager.ControlActivity;

import unnamed.AdsConfig;

/**
 * The launcher: makes the shared banner when ads are on, then opens the main screen.
 */
public class MainActivity extends Activity {

    /** The banner both editors show; RingtoneEditActivity destroys it and clears it. */
    public static AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AdsConfig.showAds) {
            adView = new AdView(getApplicationContext());
        }
        startActivity(new Intent(this, ControlActivity.class));
        finish();
    }
}
