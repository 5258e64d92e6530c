// Stand-in for com.google.android.gms.location.places.ui.PlacePicker (play-services-places, whose
// picker service is shut down and which is not served here). build() gives an intent for the
// picker, which no app here answers; getPlace() reads the Place that a result intent carries under
// EXTRA_PLACE.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;

public class PlacePicker {
    public static final String EXTRA_PLACE = "selected_place";

    public static Place getPlace(Intent intent, Context context) {
        return (Place) intent.getSerializableExtra(EXTRA_PLACE);
    }

    public static class IntentBuilder {
        /**
         * Never throws here; the library throws when Play services is missing.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE").setPackage("com.google.android.gms");
        }
    }
}
