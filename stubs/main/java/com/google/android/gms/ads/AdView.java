// Stands in for the ad service's banner (com.google.android.gms.ads.AdView). No ad ever loads, so
// the banner stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    /** Destroys the banner: it leaves its container. */
    public void destroy() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
