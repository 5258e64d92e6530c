/*
 * Home screen that lists patients by the search text and a search mode. A spinner picks an entry
 * of MODES. Text modes reload at once, while the date modes (visit, appoint, diagnosis) open an
 * inherited popup and reload only through onFilterApplied once startDate and endDate are set.
 * loadPatients asks PatientRepository.queryPatientList for rows and wraps each row in an
 * AppointRecord for a fresh PatientListAdapter. It runs on every keystroke, on resume and after a
 * cloud pull of the patients collection when hasSecondPlan is set. The menu binds the quick search
 * to SearchResultsActivity and starts the other screens.
 */
package com.melleza;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;

import com.melleza.activities.CommonActivitiesList;
import com.melleza.activities.Restore;
import com.melleza.backup.RestoreLocalDb;
import com.melleza.firestore.CloudHandler;
import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.SubscribeHelpJ;
import com.melleza.patient.AddPatient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.data.AppointRecord;
import app.data.BaseActivity;
import app.data.DatabaseHelper;
import app.data2.LayoutIds;
import app.data2.MenuIds;
import app.data2.ViewIds;
import app.patient.PatientListAdapter;
import app.patient.PatientRepository;

/**
 * Home: the patient list with its search modes, the quick search box, and the entries to the
 * screens that only home starts.
 */
public class MainActivitySp extends BaseActivity {

    // search_tab_view values of PatientRepository.queryPatientList, in the order of the mode spinner
    private static final String[] MODES = {"nameId", "mobile", "patientNo", "visit", "appoint", "diagnosis"};

    /**
     * The current search mode, passed unchanged to queryPatientList as its search_tab_view value.
     */
    private String mode = MODES[0];
    private EditText searchInput;
    private ListView patientList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.main_activity_sp);
        searchInput = findViewById(ViewIds.homeSearchInput);
        patientList = findViewById(ViewIds.homePatientList);
        Spinner modeSpinner = findViewById(ViewIds.searchModeSpinner);
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes MODES directly, so the spinner entries must keep the same
                // order and count. A seventh entry would throw ArrayIndexOutOfBoundsException.
                mode = MODES[position];
                if (mode.equals("visit") || mode.equals("appoint")) {
                    // The list is not reloaded here. It waits for the dates, and loadPatients
                    // returns early until both are set.
                    showExtendedPopup(false);
                } else if (mode.equals("diagnosis")) {
                    showDateRangePopup();
                    // The diagnosis box lives in datePopup's content view, so this lookup has to
                    // follow showDateRangePopup. It offers the distinct diagnosis names as
                    // suggestions.
                    AutoCompleteTextView diagnosisInput = datePopup.getContentView().findViewById(ViewIds.serviceInput);
                    diagnosisInput.setAdapter(new ArrayAdapter<>(MainActivitySp.this,
                            android.R.layout.simple_dropdown_item_1line, diagnosisNames()));
                } else {
                    loadPatients();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-runs the full query. In a date mode it does nothing until both
                // dates are set.
                loadPatients();
            }
        });
        // The callback ignores the rows and position it receives and re-reads the list through
        // loadPatients.
        if (hasSecondPlan) {
            DatabaseHelper db = new DatabaseHelper(this);
            new FirestoreSyncer(db).pullDocuments(this, "patients", (rows, position) -> loadPatients(), db, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so this is the first load, and changes made on other
        // screens show up on return.
        loadPatients();
    }

    @Override
    public void onFilterApplied() throws JSONException {
        loadPatients();
    }

    private ArrayList<String> diagnosisNames() {
        ArrayList<String> names = new ArrayList<>();
        JSONArray rows = new DatabaseHelper(this).queryToJsonArray(
                "select distinct f2 name from visits where item_type='71.4.' order by f2");
        for (int i = 0; i < rows.length(); i++) {
            names.add(rows.optJSONObject(i).optString("name"));
        }
        return names;
    }

    /** Lists the patients that the search text and mode select; a date mode waits for its dates. */
    private void loadPatients() {
        boolean dateMode = mode.equals("visit") || mode.equals("appoint") || mode.equals("diagnosis");
        // For example, mode "appoint" with endDate "" returns at once, and the list keeps its
        // previous contents.
        if (dateMode && (startDate.isEmpty() || endDate.isEmpty())) return;
        String diagnosis = "";
        if (mode.equals("diagnosis")) {
            // Only the diagnosis mode sends a diagnosis, trimmed. Every other mode sends "".
            AutoCompleteTextView diagnosisInput = datePopup.getContentView().findViewById(ViewIds.serviceInput);
            diagnosis = diagnosisInput.getText().toString().trim();
        }
        JSONArray rows = new PatientRepository().queryPatientList(searchInput.getText().toString(), mode,
                startDate, endDate, new DatabaseHelper(this), diagnosis);
        ArrayList<AppointRecord> items = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            items.add(new AppointRecord(rows.optJSONObject(i)));
        }
        // Each call replaces the adapter rather than updating the old one.
        patientList.setAdapter(new PatientListAdapter(items, this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.home_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(ViewIds.quickSearch).getActionView();
        // Queries submitted in the action-bar search go to SearchResultsActivity, not to this
        // list.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, SearchResultsActivity.class)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = null;
        if (id == ViewIds.addPatientItem) {
            intent = new Intent(this, AddPatient.class);
        } else if (id == ViewIds.settingsItem) {
            intent = new Intent(this, CommonActivitiesList.class);
        } else if (id == ViewIds.plansItem) {
            intent = new Intent(this, SubscribeHelpJ.class);
        } else if (id == ViewIds.restoreZipItem) {
            intent = new Intent(this, Restore.class);
        } else if (id == ViewIds.restoreLocalItem) {
            intent = new Intent(this, RestoreLocalDb.class).putExtra("tg", "restLocalDb");
        } else if (id == ViewIds.restoreDriveItem) {
            intent = new Intent(this, RestoreLocalDb.class).putExtra("tg", "restCloudDb");
        } else if (id == ViewIds.downloadCloudItem) {
            intent = new Intent(this, CloudHandler.class).putExtra("tg", "getData");
        } else if (id == ViewIds.signOutItem) {
            intent = new Intent(this, SignOut.class);
        }
        // Items that match none of the branches, such as home, fall through to the superclass.
        if (intent == null) return super.onOptionsItemSelected(item);
        startActivity(intent);
        return true;
    }
}
