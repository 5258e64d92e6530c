/*
 * Builds the form for adding a new visit record. onCreateView inflates the layout and makes sure a
 * session token exists. bindViews then finds the widgets, restores any draft from the activity
 * intent and attaches listeners. The photo and video buttons pack the typed values as the "stData"
 * extra and pendingFiles as the "imgUrl" extra for CameraAPI; loadFromIntent reads back those same
 * keys. Submitting checks the plan flags and required fields, then calls uploadPendingFiles. The
 * overridden onUploadComplete inserts the record through RadiologyRepository.insertVisit and
 * finishes the host activity.
 */
package app.pathology;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melleza.library.CameraAPI;

import app.data.AppUtils;
import app.data.BaseFragment;
import app.data.DatabaseHelper;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PathologyFragment extends BaseFragment {

    View rootView;
    TextView dateLabel;
    DatePickerDialog datePicker;
    ImageButton dateButton;
    EditText resultInput;
    AutoCompleteTextView titleInput;
    ImageButton photoButton;
    /**
     * loadFromIntent calls populateRows on this object once pendingFiles is restored, so it must
     * be created in bindViews before loadFromIntent runs.
     */
    MediaThumbnails imageUploader;
    ImageButton videoButton;
    /**
     * Day/month/year string. It starts as today's date and can be replaced by "stData" or by the
     * date picker. The photo and video buttons send it, and onUploadComplete stores it.
     */
    String visitDate;

    /**
     * nameInput, browseButton, secondaryInput, browseSecondaryButton, pickMenuButton, submitButton
     * and attachmentTable are not declared in this class, so they are inherited from BaseFragment
     * and shared with its helpers. All lookups must finish before loadFromIntent, which writes
     * restored text into the inputs and sets dateLabel.
     */
    private void bindViews() {

        dateLabel = (TextView) rootView.findViewById(ViewIds.B2);
        titleInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.z5);
        dateButton = (ImageButton) rootView.findViewById(ViewIds.A2);
        resultInput = (EditText) rootView.findViewById(ViewIds.E5);
        nameInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.V0);
        browseButton = (ImageButton) rootView.findViewById(ViewIds.k);
        secondaryInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.N4);
        browseSecondaryButton = (ImageButton) rootView.findViewById(ViewIds.t);
        photoButton = (ImageButton) rootView.findViewById(ViewIds.C5);
        videoButton = (ImageButton) rootView.findViewById(ViewIds.D5);
        pickMenuButton = (ImageButton) rootView.findViewById(ViewIds.B5);
        submitButton = (Button) rootView.findViewById(ViewIds.c6);
        attachmentTable =(TableLayout) rootView.findViewById(ViewIds.A5);

        imageUploader = new MediaThumbnails();
        System.out.println("------------------------------------------");
        try {
            // A bad "stData" or "imgUrl" payload only has its stack trace printed here.
            // loadFromIntent builds the date picker and label in a finally block, so both are
            // still set when the restore fails partway.
            loadFromIntent();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Listeners go on last so that datePicker, created inside loadFromIntent, already exists
        // when the date button can first be tapped.
        setListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {

        // ensureSessionToken runs before bindViews; onUploadComplete later passes the base's
        // sessionToken into insertVisit.
        rootView = inflater.inflate(LayoutIds.q0, group,false);
        ensureSessionToken();
        initWithContext(getActivity());
        bindViews();
        return rootView;
    }

    /**
     * Takes no arguments. All starting state comes from the host activity's intent, read in
     * loadFromIntent.
     */
    public static PathologyFragment newInstance() {
        return new PathologyFragment();
    }

    /**
     * Resets visitDate to today and pendingFiles to an empty array, then overwrites them from the
     * intent extras. It reads the same "stData" and "imgUrl" keys the photo and video buttons put
     * on their intents.
     */
    private void loadFromIntent()throws JSONException{

        visitDate = AppUtils.getTodayDate();
        pendingFiles = new JSONArray();
        Intent activityIntent = getActivity().getIntent();


        Bundle data = activityIntent.getExtras();
        try {
            if (data != null) {
                String stData = data.getString("stData");
                // Keys here differ from RadiologyFragment: "radResult" is used instead of "radRep" and
                // "radID". A missing key throws; the date picker is still created from visitDate.
                if (stData != null) {
                    System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>" + stData);
                    JSONObject jsonData = null;
                    jsonData = new JSONObject(stData);
                    titleInput.setText(jsonData.getString("radTitle"));
                    resultInput.setText(jsonData.getString("radResult"));
                    nameInput.setText(jsonData.getString("doctorName"));
                    secondaryInput.setText(jsonData.getString("placeName"));
                    visitDate = jsonData.getString("visitDate");
                }
                // "imgUrl" is read whether or not "stData" was present, so attached files can be
                // restored without any form text.
                String imgUrlStr = data.getString("imgUrl");
                System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>imgUrlStr>>" + imgUrlStr);
                if (imgUrlStr != null) {
                    // The extra must hold a JSON array string. For example, a two-entry array
                    // gives pendingFiles.length() of 2, and the submit handler then skips the
                    // title and result checks.
                    pendingFiles = new JSONArray(data.getString("imgUrl"));
                    // pendingFiles is assigned first because populateRows is handed this fragment
                    // rather than the array.
                    imageUploader.populateRows(getActivity(), this);
                }
            }
        } finally {
            // visitDate is in day/month/year form
            String[] fields = visitDate.split("/");
            // The dialog takes a zero-based month. After splitting into {day, month, year}, the
            // year comes from fields[2], the month is fields[1] minus one and the day is
            // fields[0]. A string without two slashes makes this step throw.
            datePicker = new DatePickerDialog(
                    getActivity(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            // Adding one turns the picker's 0 to 11 month back into the 1 to 12
                            // form that the split above expects.
                            visitDate = AppUtils.formatDate(day, month + 1, year);
                            AppUtils appUtils = new AppUtils();
                            dateLabel.setText(appUtils.formatDisplayDate(getActivity(), visitDate));
                        }
                    },
                    Integer.parseInt(fields[2]),
                    Integer.parseInt(fields[1])-1,
                    Integer.parseInt(fields[0])
            );
            AppUtils appUtils = new AppUtils();
            // Shows the starting date, either today or the restored value, before the user opens
            // the picker.
            dateLabel.setText(appUtils.formatDisplayDate(getActivity(), visitDate));
        }
    }

    /**
     * The two bind calls set up the base's name and secondary fields. The rest adds title
     * autocomplete, the date dialog, media capture, the pick menu and submit.
     */
    private void setListeners() {
        bindNameListeners();
        bindSecondaryListeners();

        titleInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    // Autocomplete is set up again on every touch. Returning false leaves the
                    // event unconsumed, so the text field still handles the touch as usual.
                    setupAutoComplete(titleInput, "73.", "f3", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker.show();
            }
        });

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Snapshots the form under the keys loadFromIntent reads back: "radTitle",
                // "radResult", "doctorName", "placeName" and "visitDate".
                JSONObject stObject = new JSONObject();
                try {
                    stObject.put("radTitle", titleInput.getText());
                    stObject.put("radResult", resultInput.getText());
                    stObject.put("doctorName", nameInput.getText());
                    stObject.put("placeName", secondaryInput.getText());
                    stObject.put("visitDate", visitDate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent recordActivityIntent = new Intent(getActivity(), CameraAPI.class);
                System.out.println("***********************************" + stObject.toString());
                System.out.println(pendingFiles);
                System.out.println(pendingFiles.toString());
                recordActivityIntent.putExtra("mediaType", "img");
                recordActivityIntent.putExtra("stData", stObject.toString());
                // The current pendingFiles is sent as a JSON string, so files already attached
                // travel with the draft.
                recordActivityIntent.putExtra("imgUrl", pendingFiles.toString());
                recordActivityIntent.putExtra("activity", "ActivityPath");
                startActivity(recordActivityIntent);
            }
        });

        // Identical to the photo handler except that "mediaType" is "vid".
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject stObject = new JSONObject();
                try {
                    stObject.put("radTitle", titleInput.getText());
                    stObject.put("radResult", resultInput.getText());
                    stObject.put("visitDate", visitDate);
                    stObject.put("doctorName", nameInput.getText());
                    stObject.put("placeName", secondaryInput.getText());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent recordActivityIntent = new Intent(getActivity(), CameraAPI.class);
                System.out.println("***********************************" + stObject.toString());
                System.out.println(pendingFiles);
                System.out.println(pendingFiles.toString());
                recordActivityIntent.putExtra("mediaType", "vid");
                recordActivityIntent.putExtra("stData", stObject.toString());
                recordActivityIntent.putExtra("imgUrl", pendingFiles.toString());
                recordActivityIntent.putExtra("activity", "ActivityPath");
                startActivity(recordActivityIntent);
            }
        });

        pickMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPickerMenu();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When canAttachImages is true but canUploadToCloud is false, the subscribe dialog
                // opens and nothing else is checked.
                if (canAttachImages && !canUploadToCloud) {
                    showSubscribeDialog();
                    return;
                }

                // Cloud upload or a local plan allows saving; otherwise limitReached keeps the
                // free allowance the base computed.
                if (canUploadToCloud || hasLocalSubscription) {
                    limitReached = true;
                }

                // A false value here ends the click with the neutral subscribe dialog, and none of
                // the field checks below run.
                if (!limitReached) {
                    showSubscribeNeutralDialog();
                    return;
                }

                // With files attached, title and result may be empty and only the two validators
                // run. Without files, the title and then the result must be non-blank after
                // trimming, so a title of spaces only shows the first toast.
                if (pendingFiles.length() > 0) {
                    // && short-circuits, so validateSecondaryInput runs only after
                    // validateNameInput returns true.
                    if (validateNameInput() && validateSecondaryInput()) {
                        submitForm();
                    }
                } else {
                    if (titleInput.getText().toString().trim().equals("")) {
                        Toast.makeText(getActivity(), getString(StringIds2.P2),
                                Toast.LENGTH_SHORT).show();
                    } else if (resultInput.getText().toString().trim().equals("")) {
                        Toast.makeText(getActivity(), getString(StringIds2.Q2),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (validateNameInput() && validateSecondaryInput()) {
                            submitForm();
                        }
                    }
                }
            }
        });
    }

    /**
     * Only starts uploadPendingFiles; the record itself is written in onUploadComplete.
     */
    public void submitVisit() {
        uploadPendingFiles();
    }

    public void submitForm() {
        submitVisit();
    }

    /**
     * Inserts the record with the trimmed title and result, pendingFiles as a JSON string,
     * sessionToken and visitDate. It also passes the base's nameResult and secondaryResult
     * together with the raw name and secondary text, and the canUploadToCloud flag.
     */
    @Override
    protected void onUploadComplete() {
        DatabaseHelper db = new DatabaseHelper(getActivity());

        RadiologyRepository submitter = new RadiologyRepository(db);
        submitter.insertVisit(
                titleInput.getText().toString().trim(),
                resultInput.getText().toString().trim(),
                pendingFiles.toString(),
                sessionToken,
                visitDate,
                nameResult,
                secondaryResult,
                nameInput.getText().toString(),
                secondaryInput.getText().toString(),
                canUploadToCloud,
                getActivity()
        );

        Toast.makeText(getActivity(), getString(StringIds2.b3), Toast.LENGTH_SHORT).show();
        // Called with the same "73." value that the title autocomplete uses, after the insert call
        // has returned.
        onPickerShown(getActivity(), "73.", false);
        // finish() closes the whole host activity, not only this page of the pager.
        getActivity().finish();
    }
}
