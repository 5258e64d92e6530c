package com.melleza.firebase;

import android.app.Activity;
import android.os.Bundle;

import app.patient.RatingPrompt;

/**
 * Opened from the "please update the app" notification: takes the user to the app's store page.
 */
public class FirebaseNotificationHandler extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RatingPrompt.openPlayStore(this);
        // This activity has no layout, so it finishes at once and leaves no blank screen behind.
        finish();
    }
}
