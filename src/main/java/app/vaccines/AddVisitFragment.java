/*
 * Shows a form for adding a vaccine visit: a name field with suggestions from stored visits, and a
 * date that starts at today and changes through a date picker. onCreateView loads the plan flags
 * and session token from the base fragment before setupViews wires the buttons. Saving checks the
 * plan flags, the session id and a non-empty name. Only then does VisitRepository store the visit,
 * and the hosting activity closes.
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

import app.data.AppUtils;
import app.data.BaseFragment;
import app.data.DatabaseHelper;

import java.util.ArrayList;

import org.json.JSONException;

public class AddVisitFragment extends BaseFragment {

  View rootView;

  AutoCompleteTextView nameInput;
  Button saveButton;

  TextView dateLabel;
  ImageButton dateButton;
  String selectedDate;
  DatePickerDialog datePicker;

  private void setupViews() {

    nameInput = rootView.findViewById(ViewIds.vaccine_name);
    saveButton = rootView.findViewById(ViewIds.save_button);
    dateLabel = rootView.findViewById(ViewIds.date_text);
    dateButton = rootView.findViewById(ViewIds.date_button);

    selectedDate = AppUtils.getTodayDate();
    // The parts are in day/month/year order: dateParts[0] is the day, [1] the month and [2] the
    // year, as the picker arguments below use them.
    String[] dateParts = selectedDate.split("/");
    // A failure while loading suggestions is only printed, so the form still opens without them.
    try {
      loadVisitNames();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // The picker takes a zero-based month, so the stored month is passed minus one; a stored month
    // of 3 opens the picker at 2.
    datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The listener's month is zero-based, so one is added before formatting; a picked month of
        // 2 is stored as 3.
        selectedDate = AppUtils.formatDate(dayOfMonth, month + 1, year);
        AppUtils helper = new AppUtils();
        dateLabel.setText(helper.formatDisplayDate(getActivity(), selectedDate));
      }
    }, Integer.parseInt(dateParts[2]), Integer.parseInt(dateParts[1]) - 1,
        Integer.parseInt(dateParts[0]));

    AppUtils helper = new AppUtils();
    // Shows today's date until the user picks another.
    dateLabel.setText(helper.formatDisplayDate(getActivity(), selectedDate));

    dateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        datePicker.show();
      }
    });

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A cloud plan that is bought but not active yet blocks saving.
        if (canAttachImages && !canUploadToCloud) {
          showSubscribeDialog();
        }
        else {
          // Cloud and local-plan users may add; others only within the free allowance the
          // base computed in limitReached.
          if (canUploadToCloud || hasLocalSubscription) {
            limitReached = true;
          }
          // Following the check above, a user with no cloud or local plan and no free allowance
          // left stops here, and nothing is saved.
          if (!limitReached) {
            showSubscribeNeutralDialog();
          }
          else {
            String id = fetchSessionToken();
            // A null id sends the user to the purchase screen, and nothing is saved.
            if (id == null) {
              openPurchaseScreen(getActivity());
            }
            else {
              String vaccine = nameInput.getText().toString().trim();
              if (vaccine.isEmpty()) {
                Toast.makeText(getActivity(), getString(StringIds2.empty_name_warning), Toast.LENGTH_SHORT).show();
              }
              else {
                DatabaseHelper database = new DatabaseHelper(getActivity());
                VisitRepository repository = new VisitRepository(database);
                repository.insertVisit(vaccine, selectedDate, id, canUploadToCloud);
                Toast.makeText(getActivity(), getString(StringIds2.saved_message), Toast.LENGTH_SHORT).show();
                onPickerShown(getActivity(), "60.", false);
                // Closing the hosting activity also removes this fragment once the visit is
                // stored.
                getActivity().finish();
              }
            }
          }
        }
      }
    });
  }

  /**
   * Fills the autocomplete from vaccine names already stored; with a threshold of 1, suggestions
   * appear after the first typed character.
   */
  private void loadVisitNames() throws JSONException {
    DatabaseHelper database = new DatabaseHelper(getActivity());
    VisitRepository repository = new VisitRepository(database);
    ArrayList<String> names = repository.getVaccineNames();
    SuggestionAdapter adapter = new SuggestionAdapter(
        getContext(),
        android.R.layout.simple_dropdown_item_1line,
        android.R.id.text1,
        names
    );
    nameInput.setAdapter(adapter);

    nameInput.setThreshold(1);
  }


  /**
   * No arguments bundle is set; the fragment takes everything it needs from the database and the
   * base fragment when its view is created.
   */
  public static AddVisitFragment newInstance() {
    AddVisitFragment fragment = new AddVisitFragment();
    return fragment;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState
  ) {
    rootView = inflater.inflate(LayoutIds.fragment_vaccine_edit, container, false);
    // The plan flags must be loaded before setupViews' save button reads them.
    initWithContext(getActivity());
    ensureSessionToken();
    setupViews();
    return rootView;
  }
}
