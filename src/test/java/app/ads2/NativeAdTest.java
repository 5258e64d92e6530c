/*
 * Checks under Robolectric that the SpO2 list, with ads enabled, shows only its records when no ad
 * is filled. It also checks that an ad row built by that list's adapter stays hidden. The test
 * seeds a patient, the ad store and two visits rows directly in the database. It then opens the
 * screen, switches to the list page and drains the main looper before reading views.
 */
package app.ads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melleza.MedRecordsTile;
import com.melleza.spo2.ActivitySpo2;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.data.AppointRecord;
import app.data.DatabaseHelper;
import app.data2.ViewIds;
import app.visits.Spo2Adapter;
import app.visits.VisitListFragment;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    @Test
    public void aListWithAdsOnShowsItsRecordsAndNoAdRowWhenNoAdIsFilled() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        MedRecordsTile.currentPatient(db);
        // Creating the store should leave ads enabled, which the next line asserts.
        new AdUnitStore(db);
        assertTrue(AdUnitStore.isEnabled(db));
        db.runStatement("insert into visits (item_id, item_type, f2, f4, f5, f7, f9, f10) values "
                + "('101.', '66.', '97', '70', '', '08:00', '05/03/2026', '1.'), ('102.', '66.', '95', '88', '', '20:00', '06/03/2026', '1.')");

        ActivitySpo2 screen = MedRecordsTile.open(ViewIds.spo2Layout, ActivitySpo2.class);
        screen.viewPager.setCurrentItem(1);
        // Idling runs the queued page change, so the list fragment exists before it is searched
        // for.
        shadowOf(Looper.getMainLooper()).idle();
        VisitListFragment list = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof VisitListFragment) list = (VisitListFragment) f;
        ListView rows = list.getView().findViewById(ViewIds.a3);
        assertEquals(2, rows.getAdapter().getCount());
        // The second row is still a record (view type 0), not an inserted ad.
        assertEquals(0, ((AppointRecord) rows.getAdapter().getItem(1)).viewType);

        // An ad row of this list asks the loader for a native ad; with no fill it stays hidden.
        AppointRecord adSlot = new AppointRecord(new JSONArray());
        adSlot.setViewType(1);
        ArrayList<AppointRecord> withAd = new ArrayList<>();
        withAd.add(adSlot);
        // A hand-built row of view type 1 goes through the list's own adapter, so the ad path is
        // exercised even though no ad is filled.
        View adRow = new Spo2Adapter(withAd, screen, list, "perDay").getView(0, null, rows);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, adRow.findViewById(ViewIds.nativeTemplateView).getVisibility());
    }
}
