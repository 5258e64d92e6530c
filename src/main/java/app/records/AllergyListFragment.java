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

import app.common.AppUtils;
import app.common.BaseFragment;
import app.common.DatabaseHelper;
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
    DatabaseHelper dbHelper = new DatabaseHelper( s());
    AllergyRepository allergyRepository = new AllergyRepository( dbHelper);
    ArrayList allergyNames = allergyRepository.listVaccines();
    SuggestionAdapter adapter = new SuggestionAdapter( z(),
        android.R.layout.simple_dropdown_item_1line, android.R.id.text1, allergyNames);
    allergyInput.setAdapter(adapter);
    allergyInput.setThreshold(1);
  }

  public static AllergyListFragment newInstance() {
    AllergyListFragment fragment = new AllergyListFragment();
    return fragment;
  }

  private void setupViews() throws JSONException {

    allergyRecord = ((ActivityAllergies) s()).pagerAdapter.selectedRecord;
    saveButton  = rootView.findViewById(ViewIds.saveButton);
    allergyInput = rootView.findViewById(ViewIds.allergyInput);
    dateText = rootView.findViewById(ViewIds.dateText);
    dateButton   = rootView.findViewById(ViewIds.dateButton);

    allergyInput.setText(allergyRecord.getString("allergy"));

    date = AppUtils.getTodayDate();
    String[] splitDate = date.split("/");
    recordId = allergyRecord.getString("recID");

    try {
      loadSuggestions();
    } catch (JSONException e) {
      e.printStackTrace();
    }

    datePicker = new DatePickerDialog(s(), new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year,
                            int monthOfYear, int dayOfMonth) {
        date = AppUtils.formatDate(dayOfMonth,
            monthOfYear + 1, year);
        AppUtils appUtils = new AppUtils();
        dateText.setText(appUtils.formatDisplayDate( s(), date));
      }

    }, Integer.parseInt(splitDate[2]), Integer.parseInt(splitDate[1])
        - 1, Integer.parseInt(splitDate[0]));

    AppUtils appUtils = new AppUtils();
    dateText.setText(appUtils.formatDisplayDate( s(), date));

    dateButton.setOnClickListener(view -> {
      datePicker.show();
    });

    saveButton.setOnClickListener(view -> {
      if( canAttachImages && !canUploadToCloud ){
        showSubscribeDialog();
        return;
      }
      String token = fetchSessionToken();
      if (token == null) {
        openPurchaseScreen( s());
        return;
      }
      String allergy = allergyInput.getText().toString().trim();
      if (allergy.isEmpty()){
        Toast.makeText( s(), Z(StringIds2.allergyRequired), Toast.LENGTH_SHORT).show();
      } else {
        DatabaseHelper dbHelper = new DatabaseHelper( s());
        AllergyRepository allergyRepository = new AllergyRepository( dbHelper);
        allergyRepository.updateVisit(z(), recordId, allergy, date, canUploadToCloud);

        Toast.makeText( s(), Z( StringIds2.saved), Toast.LENGTH_SHORT).show();
        s().finish();
      }
    });
  }


  @Override
  public View z0(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    rootView = inflater.inflate( LayoutIds.allergyForm, container, false);
    initWithContext(s());
    try {
      setupViews();
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return rootView;
  }
}
