/*
 * Loads an interstitial ad as soon as the activity is created, shows it the moment it loads,
 * counts that showing through AdUnitStore, and finishes the activity whether or not an ad loads.
 * loadAd hands a callback to the ads SDK. onAdLoaded stores the ad in the interstitialAd field,
 * attaches full-screen callbacks that clear that field when the ad is dismissed or fails to show,
 * then calls showAdOrFinish. A load failure logs the SDK message and finishes without showing
 * anything.
 */
package com.melleza.ads;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import app.data.DatabaseHelper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.ads2.AdUnitStore;

public class InterstitialAdActivity extends Activity {
    private InterstitialAd interstitialAd;
    private String logTag = InterstitialAdActivity.class.getSimpleName();


    /**
     * Shows the stored ad, adds one to the counter that AdUnitStore keeps in the app database, and
     * finishes. With no ad loaded it shows a short toast before finishing, so both branches close
     * the activity.
     */
    private void showAdOrFinish() {
        if (interstitialAd != null) {
            interstitialAd.show(InterstitialAdActivity.this);
            String feat=getIntent().getExtras().getString("feature");
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            AdUnitStore au=new AdUnitStore(dbHelper);
            au.incrementCounter();
            finish();
        } else {
            android.widget.Toast.makeText(this, "Ad did not load", android.widget.Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    public void loadAd() {
        // The request uses default settings. Results arrive later on the callback below, so no
        // code right after this call can rely on interstitialAd being set.
        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        // The full-screen callback is attached before show is called, so dismissal
                        // and show failures of this ad are reported to it.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                                                        @Override
                                                                        public void onAdDismissedFullScreenContent() {
                                                                            // Clearing the field on dismissal means a later
                                                                            // showAdOrFinish call takes the toast branch rather
                                                                            // than reusing an ad that was already shown.
                                                                            interstitialAd = null;
                                                                            Log.d("TAG", "The ad was dismissed.");
                                                                        }

                                                                        @Override
                                                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                                            interstitialAd = null;
                                                                            Log.d("TAG", "The ad failed to show.Samir");
                                                                        }

                                                                        @Override
                                                                        public void onAdShowedFullScreenContent() {
                                                                            Log.d("TAG", "The ad was shown.");
                                                                        }
                                                                    });
                        showAdOrFinish(); // Show the ad immediately

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i(logTag, loadAdError.getMessage());
                        interstitialAd = null;
                        finish();
                    }
                });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading starts at once. No content view is set, so the activity stays blank until the ad
        // shows or the activity finishes.
        loadAd();
    }

}
