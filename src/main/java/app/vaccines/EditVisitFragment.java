/*
 * Shows the same visit form used for adding, filled from the visit selected in the hosting
 * ActivityVaccines's pager adapter, and saves changes back under that visit's recID. setupViews
 * reads the vaccine, visitDate and recID fields from the selected JSON object, loads name
 * suggestions and starts the date picker at the stored date. The save handler checks the cloud
 * plan flags and the session id, then updates the record through VisitRepository and closes the
 * activity. A JSONException while reading the visit is printed, and the view is returned as far as
 * it was set up.
 */
package app.vaccines;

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

import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.exam.SuggestionAdapter;

import com.melleza.vaccines.ActivityVaccines;

import app.data.AppUtils;
import app.data.BaseFragment;
import app.data.DatabaseHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EditVisitFragment extends BaseFragment {
  String recordId;
  JSONObject visit;
  View rootView;
  Button saveButton;
  AutoCompleteTextView vaccineInput;
  TextView dateLabel;
  ImageButton dateButton;
  String visitDate;
  DatePickerDialog datePicker;

  private void loadVaccineNames() throws JSONException {
    DatabaseHelper database = new DatabaseHelper(getActivity());
    VisitRepository repository = new VisitRepository(database);
    ArrayList<String> vaccineNames = repository.getVaccineNames();

    SuggestionAdapter adapter = new SuggestionAdapter(
        getContext(),
        android.R.layout.simple_dropdown_item_1line,
        android.R.id.text1,
        vaccineNames
    );

    vaccineInput.setAdapter(adapter);

    vaccineInput.setThreshold(1);
  }

  public static EditVisitFragment newInstance() {
    EditVisitFragment fragment = new EditVisitFragment();
    return fragment;
  }

  private void setupViews() throws JSONException {
    // The cast requires the host to be ActivityVaccines, and its selectedVisit must already be set
    // when this view is created.
    ActivityVaccines activity = (ActivityVaccines) getActivity();
    visit = activity.pagerAdapter.selectedVisit;
    saveButton = rootView.findViewById(ViewIds.save_button);
    vaccineInput = rootView.findViewById(ViewIds.vaccine_name);
    dateLabel = rootView.findViewById(ViewIds.date_text);
    dateButton = rootView.findViewById(ViewIds.date_button);

    // getString throws JSONException when a key is missing, which stops setupViews before the
    // buttons get listeners.
    vaccineInput.setText(visit.getString("vaccine"));
    visitDate = visit.getString("visitDate");
    // The parts are day, month and year in positions 0, 1 and 2, matching the picker arguments
    // below.
    String[] dateParts = visitDate.split("/");
    recordId = visit.getString("recID");
    try {
      loadVaccineNames();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    datePicker = new DatePickerDialog(
        getActivity(),
        new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            // The listener's month is zero-based, so one is added; a picked month of 0 is stored
            // as month 1.
            visitDate = AppUtils.formatDate(dayOfMonth, monthOfYear+1, year);
            AppUtils helper = new AppUtils();
            dateLabel.setText(helper.formatDisplayDate(getActivity(), visitDate));
          }
        },
        Integer.parseInt(dateParts[2]),
        Integer.parseInt(dateParts[1]) - 1,
        Integer.parseInt(dateParts[0])
    );
    AppUtils helper = new AppUtils();
    // Shows the visit's stored date until the user picks another.
    dateLabel.setText(helper.formatDisplayDate(getActivity(), visitDate));

    dateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        datePicker.show();
      }
    });

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A cloud plan that is bought but not active yet blocks the edit; unlike adding, no other
        // plan check applies.
        if (canAttachImages && !canUploadToCloud) {
          showSubscribeDialog();
        }
        else {
          String id = fetchSessionToken();
          // A null id opens the purchase screen and leaves the record unchanged.
          if (id == null) {
            openPurchaseScreen(getActivity());
          }
          else {
            String vaccine = vaccineInput.getText().toString().trim();

            if (vaccine.isEmpty()) {
              Toast.makeText(getActivity(), getString(StringIds2.empty_name_warning), Toast.LENGTH_SHORT).show();
            }
            else {
              DatabaseHelper database = new DatabaseHelper(getActivity());
              VisitRepository repository = new VisitRepository(database);
              // The recordId read at setup chooses the row, so only the name, the date and the
              // cloud flag can change.
              repository.updateVisit(recordId, vaccine, visitDate, canUploadToCloud);
              Toast.makeText(getActivity(), getString(StringIds2.saved_message), Toast.LENGTH_SHORT).show();
              getActivity().finish();
            }
          }
        }
      }
    });
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup projectContainer,
      Bundle savedInstanceState
  ) {
    rootView = inflater.inflate(LayoutIds.fragment_vaccine_edit, projectContainer, false);
    // Sets the plan flags that the save handler reads, so it runs before setupViews.
    initWithContext(getActivity());
    try {
      setupViews();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return rootView;
  }
}
