/*
 * Opens the allergy form filled in with an existing entry and saves the changes back to the same
 * row. The entry is a JSONObject read from pendingData on the hosting ActivityAllergies' pager
 * adapter. Its keys allergy, visitDate and recID match the column aliases in
 * AllergyRepository.queryVisits. onCreateView inflates the form, runs initWithContext and then
 * setupViews. A missing key stops setup partway and is only logged, and the view is still
 * returned.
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

import com.melleza.allergy.ActivityAllergies;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AllergyListFragment extends BaseFragment {


  Button saveButton;
  AutoCompleteTextView allergyInput;
  TextView dateText;
  ImageButton dateButton;
  DatePickerDialog datePicker;
  JSONObject allergyRecord;
  String recordId;
  String date;
  View rootView;

  private void loadSuggestions() throws JSONException {
    DatabaseHelper dbHelper = new DatabaseHelper( getActivity());
    AllergyRepository allergyRepository = new AllergyRepository( dbHelper);
    ArrayList allergyNames = allergyRepository.listAllergyNames();
    SuggestionAdapter adapter = new SuggestionAdapter( getContext(),
        android.R.layout.simple_dropdown_item_1line, android.R.id.text1, allergyNames);
    allergyInput.setAdapter(adapter);
    allergyInput.setThreshold(1);
  }

  public static AllergyListFragment newInstance() {
    AllergyListFragment fragment = new AllergyListFragment();
    return fragment;
  }

  private void setupViews() throws JSONException {

    // The host must be an ActivityAllergies with pendingData already set; any other activity fails
    // this cast.
    allergyRecord = ((ActivityAllergies) getActivity()).pagerAdapter.pendingData;
    saveButton  = rootView.findViewById(ViewIds.saveButton);
    allergyInput = rootView.findViewById(ViewIds.allergyInput);
    dateText = rootView.findViewById(ViewIds.dateText);
    dateButton   = rootView.findViewById(ViewIds.dateButton);

    allergyInput.setText(allergyRecord.getString("allergy"));

    // The stored date must be day/month/year text, because the picker start below parses its three
    // parts as integers.
    date = allergyRecord.getString("visitDate");
    String[] splitDate = date.split("/");
    // recordId picks the row to update; the save never touches the patient field f10.
    recordId = allergyRecord.getString("recID");

    try {
      loadSuggestions();
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // DatePickerDialog months are zero-based, hence the minus 1 when opening and the plus 1 when a
    // date is picked.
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

    // Unlike the add form, saving here has no limitReached check. The token is required but not
    // passed on, since updateVisit changes only f1, f2 and f9.
    saveButton.setOnClickListener(view -> {
      if( canAttachImages && !canUploadToCloud ){
        showSubscribeDialog();
        return;
      }
      String token = fetchSessionToken();
      if (token == null) {
        openPurchaseScreen( getActivity());
        return;
      }
      String allergy = allergyInput.getText().toString().trim();
      if (allergy.isEmpty()){
        Toast.makeText( getActivity(), getString(StringIds2.allergyRequired), Toast.LENGTH_SHORT).show();
      } else {
        DatabaseHelper dbHelper = new DatabaseHelper( getActivity());
        AllergyRepository allergyRepository = new AllergyRepository( dbHelper);
        // updateVisit writes the local row first and copies the change to Firestore only when
        // canUploadToCloud is set.
        allergyRepository.updateVisit(getContext(), recordId, allergy, date, canUploadToCloud);

        Toast.makeText( getActivity(), getString( StringIds2.saved), Toast.LENGTH_SHORT).show();
        getActivity().finish();
      }
    });
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    rootView = inflater.inflate( LayoutIds.allergyForm, container, false);
    initWithContext(getActivity());
    try {
      setupViews();
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return rootView;
  }
}
