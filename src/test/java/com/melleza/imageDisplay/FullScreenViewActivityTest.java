/*
 * Checks that tapping the patient's ID card opens it in the full-screen viewer. It writes a small
 * JPEG into the app's images folder and stores a patient row whose f22 points to it. The patient's
 * JSON from PatientRepository goes to DisplayPatientInfo, and the intent the card's tap starts is
 * used to build FullScreenViewActivity, whose pager must hold one page.
 */
package com.melleza.imageDisplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.data.DatabaseHelper;
import app.patient.PatientRepository;
import app.data2.ViewIds;
import com.melleza.patient.DisplayPatientInfo;

@RunWith(RobolectricTestRunner.class)
public class FullScreenViewActivityTest {

    @Test
    public void opensThePatientsStoredIdCardFullScreen() throws Exception {
        // getExternalFilesDir creates the folder if it is missing, so the file can be written
        // straight away.
        File card = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("MedRecords/media/images"), "card.jpeg");
        try (FileOutputStream out = new FileOutputStream(card)) {
            // A 40×30 bitmap compressed at quality 90 gives a small JPEG that can be decoded.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The card path goes into f22 as a bound parameter, and f6 is left empty.
        db.getWritableDatabase().execSQL("insert into patients (item_id, item_type, f2, f6, f22) values ('1.', '6.', 'Alice Brown', '', ?)",
                new Object[]{card.getPath()});
        // The JSON comes from the repository, so the extra matches what the app itself would pass
        // to the screen.
        String patient = new PatientRepository().getPatient("1.", db).getJSONObject(0).toString();
        DisplayPatientInfo view = Robolectric.buildActivity(DisplayPatientInfo.class,
                new Intent().putExtra("patientData", patient)).setup().get();
        view.findViewById(ViewIds.ssn_card).performClick();

        Intent intent = shadowOf(view).getNextStartedActivity();
        FullScreenViewActivity viewer = Robolectric.buildActivity(FullScreenViewActivity.class, intent).setup().get();
        // The pager is taken as the first child of the content root, since the viewer's layout has
        // no id to look it up by.
        ViewPager pager = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, pager.getAdapter().getCount());
        // Besides the adapter count, one page view must actually have been created.
        assertEquals(1, pager.getChildCount());
    }
}
