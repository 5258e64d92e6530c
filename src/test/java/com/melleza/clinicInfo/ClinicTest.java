/*
 * Exercises clinic details through the settings hub: adding a clinic, showing it, renaming it, and
 * refusing a blank name. Screens are chained with SettingsHubTest.next. Results are checked on the
 * shown views, through ClinicDao on the local database, and in Firestore documents. The rename
 * test first gives the database a login, a cloud plan and a default unit, and seeds a cloud visit
 * that points at the clinic, so the rename can be seen reaching the cloud.
 */
package com.melleza.clinicInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.melleza.activities.CommonActivitiesList;
import com.melleza.activities.SettingsHubTest;
import com.melleza.firestore.FsDbHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import app.data.DatabaseHelper;
import app.data2.StringIds2;
import app.data2.ViewIds;
import backup.BackupStore;
import clinic.ClinicDao;

@RunWith(RobolectricTestRunner.class)
public class ClinicTest {
    /**
     * A helper on the test application, used to read results back and to seed the login and plan.
     */
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Adds the clinic from the hub and returns the display screen it lands on. */
    private DisplayClinicInfo addClinic(String name) {
        CommonActivitiesList hub = SettingsHubTest.hub();
        hub.findViewById(ViewIds.clinicInfoLayoutId).performClick();
        // While no clinic exists, the clinic tile leads to the add screen.
        AddClinic add = SettingsHubTest.next(hub, AddClinic.class);
        type(add, ViewIds.clinic_name, name);
        type(add, ViewIds.clinic_phone, "0551");
        add.findViewById(ViewIds.save_button).performClick();
        return SettingsHubTest.next(add, DisplayClinicInfo.class);
    }

    @Test
    public void theClinicIsAddedShownAndTheHubThenShowsIt() {
        DisplayClinicInfo shown = addClinic("Hill Clinic");
        assertEquals("Hill Clinic", ((TextView) shown.findViewById(ViewIds.name)).getText().toString());
        assertEquals("0551", ((TextView) shown.findViewById(ViewIds.phone_no)).getText().toString());
        CommonActivitiesList hub = SettingsHubTest.hub();
        hub.findViewById(ViewIds.clinicInfoLayoutId).performClick();
        // With a clinic saved, the same tile now leads straight to the display screen.
        SettingsHubTest.next(hub, DisplayClinicInfo.class);
    }

    @Test
    public void aRenameReachesTheCloudVisitsOfTheClinic() {
        // A login record carrying u1 and unit1, which matches the unit_id of the visit seeded
        // below.
        db.insertLoginRecord("", "", "", "", "u1", "", "unit1", "1", "");
        new BackupStore(db).saveSubscription("cloud_storage_for_doctors");
        new FsDbHandler(db).markUnitDefault("", "", "cloud_storage_for_doctors");
        DisplayClinicInfo shown = addClinic("Hill Clinic");
        String clinicId = new ClinicDao().getClinic(db).optString("id");
        Map<String, Object> visit = new HashMap<>();
        visit.put("item_id", "clinicVisit1");
        visit.put("unit_id", "unit1");
        // f18 links the visit to the clinic by its local id.
        visit.put("f18", clinicId);
        FirebaseFirestore.getInstance().collection("visits").document("clinicVisit1").set(visit);

        shown.findViewById(ViewIds.edit).performClick();
        EditClinic edit = SettingsHubTest.next(shown, EditClinic.class);
        type(edit, ViewIds.clinic_name, "Lake Clinic");
        edit.findViewById(ViewIds.save_button).performClick();
        SettingsHubTest.next(edit, DisplayClinicInfo.class);
        // Idling lets the queued work finish before the documents are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lake Clinic", new ClinicDao().getClinic(db).optString("name"));
        // The places document keyed by the clinic id keeps the phone in f13 after the rename.
        assertEquals("0551", FirebaseFirestore.getInstance().collection("places").document(clinicId).get().getResult().get("f13"));
        // The visit that points at the clinic now carries the new name in its place field.
        assertEquals("Lake Clinic", FirebaseFirestore.getInstance().collection("visits").document("clinicVisit1").get().getResult().get("place"));
    }

    @Test
    public void anEmptyNameIsRefused() {
        CommonActivitiesList hub = SettingsHubTest.hub();
        hub.findViewById(ViewIds.clinicInfoLayoutId).performClick();
        AddClinic add = SettingsHubTest.next(hub, AddClinic.class);
        // A name of only spaces counts as empty.
        type(add, ViewIds.clinic_name, "  ");
        add.findViewById(ViewIds.save_button).performClick();
        assertEquals(add.getString(StringIds2.name_required), ShadowToast.getTextOfLatestToast());
        assertNull(new ClinicDao().getClinic(db));
        // No next screen was started, so the add screen stays open.
        assertNull(shadowOf(add).getNextStartedActivity());
    }
}
