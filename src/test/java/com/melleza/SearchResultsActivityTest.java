/*
 * Checks search from query to patient screen. Two patients are written straight into the database,
 * and a search intent with a name prefix opens the results screen, whose list must hold just the
 * match. Tapping that row must start the patient screen with the patient as JSON, and that screen
 * must then show the stored name and phone.
 */
package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.DatabaseHelper;
import app.data2.ViewIds;
import com.melleza.patient.DisplayPatientInfo;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsActivityTest {

    @Test
    public void findsOneOfTwoPatientsByNamePrefixAndOpensIt() throws Exception {
        // The two rows differ only in id, name and phone, so the prefix query below can match the
        // second row and not the first.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                "insert into patients (item_id, item_type, f1, f2, f6, f13) values "
                        + "('1.', '6.', '~and@01/01/2026', 'Alice Brown', '', '0551'), ('2.', '6.', '~and@01/01/2026', 'Bob Green', '', '0662')");
        // What home's search box sends.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Bo");
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
        ListView list = results.findViewById(ViewIds.resultList);
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(results).getNextStartedActivity();
        // The started intent carries the patient as a JSON string. Its id must equal the matched
        // row's item_id, which shows the tap resolved to the right patient.
        assertEquals("2.", new JSONObject(intent.getStringExtra("patientData")).getString("id"));
        DisplayPatientInfo view = Robolectric.buildActivity(DisplayPatientInfo.class, intent).setup().get();
        assertEquals("Bob Green", ((TextView) view.findViewById(ViewIds.patient_full_name)).getText().toString());
        assertEquals("0662", ((TextView) view.findViewById(ViewIds.patient_phone)).getText().toString());
    }
}
