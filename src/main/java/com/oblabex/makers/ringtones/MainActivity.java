// SKELETON
package com.oblabex.makers.ringtones;

import android.app.Activity;

import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity {
    public static AdView adView;
}
