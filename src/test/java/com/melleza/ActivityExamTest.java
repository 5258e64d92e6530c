/*
 * Runs the exam screen under Robolectric. Two exams are entered with the same vitals, one list row
 * is checked for its vitals text, and an edit changes that exam's report. The stored rows are then
 * read back: reports from item_type '71.' and the diagnosis from its own child row. Another test
 * checks that a form with no symptom, diagnosis or report is refused with a toast and stores
 * nothing.
 */
package com.melleza;

import static com.melleza.RecordScreens.choosePatient;
import static com.melleza.RecordScreens.open;
import static com.melleza.RecordScreens.openList;
import static com.melleza.RecordTabs.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.data.DatabaseHelper;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.exam.EditExamFragment;
import app.exam.ExamListFragment;
import app.exam.NewExamFragment;

@RunWith(RobolectricTestRunner.class)
public class ActivityExamTest {

    private DatabaseHelper db;

    @Before
    public void setUp() {
        choosePatient();
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Every exam gets the same temperature, weight and height, so only the three text fields
     * differ between calls.
     */
    private ActivityExam fillNewExam(String symptom, String diagnosis, String report) {
        ActivityExam screen = open(ActivityExam.class);
        View form = page(screen, NewExamFragment.class).getView();
        ((TextView) form.findViewById(ViewIds.symptomInput)).setText(symptom);
        ((TextView) form.findViewById(ViewIds.diagnosisInput)).setText(diagnosis);
        ((TextView) form.findViewById(ViewIds.examReportInput)).setText(report);
        ((TextView) form.findViewById(ViewIds.tempInput)).setText("38.6");
        ((TextView) form.findViewById(ViewIds.weightInput)).setText("64");
        ((TextView) form.findViewById(ViewIds.heightInput)).setText("168");
        form.findViewById(ViewIds.submitButton).performClick();
        return screen;
    }

    @Test
    public void recordsTwoExamsListsThemAndStoresAnEdit() throws Exception {
        assertTrue(fillNewExam("Fever", "Flu", "Rest").isFinishing());
        assertTrue(fillNewExam("Cough", "", "Chest clear").isFinishing());

        ActivityExam screen = open(ActivityExam.class);
        View[] rows = openList(screen, page(screen, ExamListFragment.class), ViewIds.examList);
        assertEquals(3, rows.length); // header and two exams
        View rest = null;
        for (int i = 1; i < rows.length; i++)
            if (((TextView) rows[i].findViewById(ViewIds.reportText)).getText().toString().equals("Rest")) rest = rows[i];
        // The gathered texts also serve as the assertion message, so a failure prints what the row
        // showed.
        String vitals = MedRecordsTile.texts(rest);
        assertTrue(vitals, vitals.contains("Temperature: 38.6 °C") && vitals.contains("Weight: 64 kg") && vitals.contains("Height: 168 cm"));
        rest.findViewById(ViewIds.editButton).performClick();

        View edit = page(screen, EditExamFragment.class).getView();
        assertEquals("Fever", ((TextView) edit.findViewById(ViewIds.symptomInput)).getText().toString());
        ((TextView) edit.findViewById(ViewIds.examReportInput)).setText("Rest at home");
        edit.findViewById(ViewIds.submitButton).performClick();

        // The main exam row keeps the report in f2; rows for both exams exist, one of them edited.
        JSONArray exams = db.queryToJsonArray("select f2 from visits where item_type='71.' and f10='1.' order by f2");
        assertEquals("[{\"f2\":\"Chest clear\"},{\"f2\":\"Rest at home\"}]", exams.toString());
        // The diagnosis is stored as a separate '71.4.' row. The second exam had an empty
        // diagnosis, so only Flu is found.
        assertEquals("[{\"f2\":\"Flu\"}]", db.queryToJsonArray("select f2 from visits where item_type='71.4.'").toString());
    }

    @Test
    public void anEmptyExamIsRefusedWithItsMessage() {
        // A report made of one space still counts as empty.
        ActivityExam screen = fillNewExam("", "", " ");
        assertEquals(screen.getString(StringIds2.emptyExamMessage), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.queryToJsonArray("select item_id from visits").length());
    }
}
