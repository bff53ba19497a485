/*
 * Stand-in for the ad service, which is not rebuilt: it shows no ad and leaves the screens' ad
 * area empty.
 */
package com.bradator.gurinewsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    /** Shows no ad: the ad area stays hidden. */
    static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Nothing to refresh. */
    static void onRestart() {
    }
}
