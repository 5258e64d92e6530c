/*
 * Declares a rewarded-ad activity holding a log tag, a loaded flag and an ad unit id; onCreate
 * only runs the superclass setup.
 */
package com.melleza.ads;

import android.app.Activity;
import android.os.Bundle;

public class RewardedAdActivity extends Activity {
    private final String tag = "RewardedAdActivity";
    private boolean loaded = false;
    private String adUnitId ="ca-app-pub-3940256099942544/5224354917";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

}
