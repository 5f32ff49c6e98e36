package com.telsaria.dovadobvsvdsdvhsd;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad service: ads are not rebuilt. It shows no ad, leaves the ad layout empty
 * and lets the screen run.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void onActivityRestart() {
    }
}
