/*
 * Shows a form for recording a new allergy entry. The name box offers a dropdown of allergy names
 * already stored, and the date starts at today and can be changed with a date picker. onCreateView
 * inflates the form, runs initWithContext and ensureSessionToken from BaseFragment, then wires the
 * views. The save button checks subscription flags held by BaseFragment and fetches a session
 * token. It then inserts the entry through AllergyRepository and finishes the hosting activity.
 */
package app.records;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.data.AppUtils;
import app.data.BaseFragment;
import app.data.DatabaseHelper;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.exam.SuggestionAdapter;

import java.util.ArrayList;

import org.json.JSONException;

public class AllergyAddFragment extends BaseFragment {

    AutoCompleteTextView allergyInput;
    DatePickerDialog datePicker;
    TextView dateText;
    /**
     * Selected date as day/month/year text split on slashes; the picker listener rewrites it and
     * the save handler stores it as it stands.
     */
    String date;
    View rootView;
    Button saveButton;
    ImageButton dateButton;

    private void setupViews() {

        allergyInput = rootView.findViewById(ViewIds.allergyInput);
        saveButton   = rootView.findViewById(ViewIds.saveButton);
        dateText     = rootView.findViewById(ViewIds.dateText);
        dateButton   = rootView.findViewById(ViewIds.dateButton);

        date = AppUtils.getTodayDate();
        // Index 0 is the day, 1 the month and 2 the year; these parts seed the picker below.
        String[] splitDate = date.split("/");

        // A failed suggestion load is only logged, so the form still opens, just without
        // autocomplete.
        try {
            loadSuggestions();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // DatePickerDialog counts months from zero, so the starting month has 1 subtracted and the
        // listener adds 1 back: a month part of 3 opens the picker at 2, and picking it yields 3
        // again.
        datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                date = AppUtils.formatDate(dayOfMonth,
                        monthOfYear + 1, year);
                AppUtils appUtils = new AppUtils();
                dateText.setText(appUtils.formatDisplayDate( getActivity(), date));
            }

        }, Integer.parseInt(splitDate[2]), Integer.parseInt(splitDate[1])
                - 1, Integer.parseInt(splitDate[0]));

        AppUtils appUtils = new AppUtils();
        dateText.setText(appUtils.formatDisplayDate( getActivity(), date));

        dateButton.setOnClickListener(view -> {
            datePicker.show();
        });

        saveButton.setOnClickListener(view -> {
            // An entry is saved only after it passes each gate in turn: the subscribe prompt, the
            // limit check, the token check, then a non-blank name.
            if( canAttachImages && !canUploadToCloud ){
                showSubscribeDialog();
                return;
            }
            // limitReached is forced true for cloud or local subscribers; for everyone else its
            // inherited value decides whether the neutral subscribe dialog blocks the save.
            if( canUploadToCloud || hasLocalSubscription ){
                limitReached = true;
            }
            if (!limitReached){
                showSubscribeNeutralDialog();
                return;
            }
            // The token goes into the patient slot of insertVisit, so it becomes the row's f10
            // value, which VisitController later filters on.
            String token = fetchSessionToken();
            if (token == null){
                openPurchaseScreen( getActivity());
                return;
            }
            String name = allergyInput.getText().toString().trim();
            if (name.isEmpty()){
                Toast.makeText( getActivity(), getString( StringIds2.enterAllergy), Toast.LENGTH_SHORT).show();
            } else {
                DatabaseHelper dbHelper = new DatabaseHelper( getActivity());
                AllergyRepository allergyRepository = new AllergyRepository( dbHelper);
                allergyRepository.insertVisit(name, date,  token, canUploadToCloud );
                Toast.makeText( getActivity(), getString( StringIds2.saved), Toast.LENGTH_SHORT).show();
                // Item type "61." is the same code AllergyRepository uses to tag allergy rows.
                onPickerShown( getActivity(), "61." ,  false);
                getActivity().finish();
            }
        });
    }

    private void loadSuggestions() throws JSONException {
        DatabaseHelper dbHelper = new DatabaseHelper( getActivity());
        AllergyRepository allergyRepository = new AllergyRepository( dbHelper);
        ArrayList allergyNames = allergyRepository.listAllergyNames();
        SuggestionAdapter adapter = new SuggestionAdapter( getContext(),
                android.R.layout.simple_dropdown_item_1line, android.R.id.text1, allergyNames);
        allergyInput.setAdapter(adapter);
        allergyInput.setThreshold(1);

    }

    public static AllergyAddFragment newInstance() {
        AllergyAddFragment fragment = new AllergyAddFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate( LayoutIds.allergyForm, container, false);
        initWithContext(getActivity());
        ensureSessionToken();
        setupViews();
        return rootView;
    }
}
