package com.melleza.ads;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import app.data.CloudContactsHelper;

import i4.a_2;

import app.ads2.AdUnitStore;

import y3.f_2;
import y3.k_2;
import y3.l_2;

/**
 * Activity that exists only to load one interstitial ad, show it as soon as it loads, and close
 * itself.
 */
public class InterstitialAdActivity extends Activity {
    private a_2 interstitialAd;
    private String logTag = InterstitialAdActivity.class.getSimpleName();


    private void showAdOrFinish() {
        if (interstitialAd != null) {
            interstitialAd.show(InterstitialAdActivity.this);
            // Throws if the intent carries no extras bundle; the value read here is not used
            // afterwards.
            String feat=getIntent().getExtras().getString("feature");
            CloudContactsHelper dbHelper = new CloudContactsHelper(this);
            AdUnitStore au=new AdUnitStore(dbHelper);
            // The record of a shown ad is written straight after show is called, without waiting
            // for the shown callback.
            au.markAdShown();
            finish();
        } else {
            android.widget.Toast.makeText(this, "Ad did not load", android.widget.Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    public void loadAd() {
        // The load starts from onCreate and runs asynchronously; the activity finishes on both the
        // loaded path and the failed path.
        a_2.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new f_2.a_2().c(), new i4.b_2() {
                    @Override
                    public void onAdLoaded(a_2 ad) {
                        interstitialAd = ad;
                        interstitialAd.setFullScreenContentCallback(new k_2() {
                                                                        @Override
                                                                        public void b() {
                                                                            // Clearing the reference after dismissal means
                                                                            // showAdOrFinish takes its else branch if it runs
                                                                            // again.
                                                                            interstitialAd = null;
                                                                            Log.d("TAG", "The ad was dismissed.");
                                                                        }

                                                                        @Override
                                                                        public void c(y3.a_2 adError) {
                                                                            interstitialAd = null;
                                                                            Log.d("TAG", "The ad failed to show.Samir");
                                                                        }

                                                                        @Override
                                                                        public void e() {
                                                                            Log.d("TAG", "The ad was shown.");
                                                                        }
                                                                    });
                        // Show is called from inside onAdLoaded, so the callback is already
                        // attached before the ad can report dismissal or failure.
                        showAdOrFinish(); // Show the ad immediately

                    }

                    @Override
                    public void onAdFailedToLoad(l_2 loadAdError) {
                        Log.i(logTag, loadAdError.c());
                        interstitialAd = null;
                        // On a load failure the activity closes without the toast that
                        // showAdOrFinish would display.
                        finish();
                    }
                });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadAd();
    }

}
