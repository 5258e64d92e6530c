/*
 * Builds the edit form for an existing visit; VisitPagerAdapter returns it as page 1. onCreateView
 * takes visitData from the host's pagerAdapter. bindViews fills the form from that visitData or,
 * when it is null, from the intent extras through loadFromIntent, then builds the date picker and
 * listeners. Compared with PathologyFragment, the data also carries "radID" and "oldImgUrl", which
 * the media buttons send on to CameraAPI. Submitting calls uploadPendingFilesToFolder, and
 * onUploadComplete updates the record by radiologyId.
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

import com.melleza.ActivityPathology;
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

public class RadiologyFragment extends BaseFragment {

    View rootView;
    TextView dateLabel;
    DatePickerDialog datePicker;
    ImageButton dateButton;
    EditText reportInput;
    AutoCompleteTextView titleInput;
    ImageButton photoButton;
    MediaThumbnails imageUploader;
    ImageButton videoButton;
    /**
     * Copied from the host's pagerAdapter in onCreateView. When it is non-null, it takes priority
     * over the intent extras.
     */
    JSONObject visitData;
    /**
     * Identifies the record being edited. It is read from "radID", carried through the camera
     * extras and passed first to updateVisit.
     */
    String radiologyId;
    /**
     * Day/month/year string, split in bindViews to seed the date picker.
     */
    String visitDate;

    /**
     * JSONObject.getString throws on a missing key, so a visitData lacking any key read below ends
     * the method with a JSONException. onCreateView only prints it, and the date picker and
     * listeners after that point are not set.
     */
    private void bindViews() throws JSONException {
        dateLabel = (TextView) rootView.findViewById(ViewIds.B2);
        // Start with an empty list so later pendingFiles.length() and toString() calls work even
        // when no images are loaded.
        pendingFiles = new JSONArray();

        titleInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.u5);
        reportInput = (EditText) rootView.findViewById(ViewIds.x5);
        nameInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.V0);
        browseButton = (ImageButton) rootView.findViewById(ViewIds.k);
        secondaryInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.N4);
        browseSecondaryButton = (ImageButton) rootView.findViewById(ViewIds.t);
        submitButton = (Button) rootView.findViewById(ViewIds.R5);
        attachmentTable = (TableLayout) rootView.findViewById(ViewIds.s5);
        photoButton = (ImageButton) rootView.findViewById(ViewIds.v5);
        videoButton = (ImageButton) rootView.findViewById(ViewIds.w5);
        pickMenuButton = (ImageButton) rootView.findViewById(ViewIds.t5);
        dateButton = (ImageButton) rootView.findViewById(ViewIds.A2);
        imageUploader = new MediaThumbnails();

        if (visitData != null) {
            AppUtils appUtils = new AppUtils();
            // Each getString here is required, with no default: "radID", "radTitle", "radRep",
            // "doctorName", "placeName", "f1", "visitDate", "oldImgUrl" and "imgUrl".
            radiologyId = visitData.getString("radID");
            titleInput.setText(visitData.getString("radTitle"));
            reportInput.setText(visitData.getString("radRep"));
            nameInput.setText((visitData.getString("doctorName")));
            secondaryInput.setText((visitData.getString("placeName")));
            // The date is rebuilt from two stored fields through getDateFromStamp, not copied as
            // it is in loadFromIntent.
            visitDate = AppUtils.getDateFromStamp(visitData.getString("f1"), visitData.getString("visitDate"));
            // folderId is inherited from BaseFragment. It goes out with the camera extras and is
            // passed last to updateVisit.
            folderId = visitData.getString("oldImgUrl");
            String imgUrlStr = visitData.getString("imgUrl");
            // An empty or null "imgUrl" leaves pendingFiles as the empty array, and thumbnails are
            // only drawn when there is something to parse.
            if (imgUrlStr != null && !imgUrlStr.equals("")) {
                pendingFiles = new JSONArray(visitData.getString("imgUrl"));
                // pendingFiles must be assigned before populateRows, which is handed this fragment.
                imageUploader.populateRows(getActivity(), this);
            }
        } else {
            // Without visitData, the form fills from the "stData" and "imgUrl" extras, the same
            // keys the media buttons put on their intents.
            loadFromIntent();
        }

        // visitDate is in day/month/year form
        String[] fields = visitDate.split("/");
        // fields[1] minus one gives the dialog its zero-based month, and onDateSet adds the one
        // back when it writes visitDate.
        datePicker = new DatePickerDialog(
                getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        visitDate = AppUtils.formatDate(day, month + 1, year);
                        AppUtils appUtils = new AppUtils();
                        dateLabel.setText(appUtils.formatDisplayDate(getActivity(), visitDate));
                    }
                },
                Integer.parseInt(fields[2]),
                Integer.parseInt(fields[1])-1,
                Integer.parseInt(fields[0])
        );
        // Shows the starting date before the user opens the picker.
        AppUtils appUtils = new AppUtils();
        dateLabel.setText(appUtils.formatDisplayDate(getActivity(), visitDate));
        // Runs last, so datePicker exists before the date button can show it.
        setListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        System.out.println("++++++++++++++++++++++++++++++++++++>>>>>>>>>>>>>>>>>22");
        rootView = inflater.inflate(LayoutIds.p0, group,false);
        // The cast requires the host to be ActivityPathology. Its pagerAdapter.visitData must be
        // set before this page is created, or the intent path is used instead.
        visitData = ((ActivityPathology) getActivity()).pagerAdapter.visitData;
        initWithContext(getActivity());
        try {
            bindViews();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Returns a new fragment with no arguments; all state is pulled from the host in onCreateView.
     */
    public static RadiologyFragment newInstance(String newString) {
        System.out.println("++++++++++++++++++++++++++++++++++++>>>>>>>>>>>>>>>>>..");
        return new RadiologyFragment();
    }

    /**
     * Starts pendingFiles empty, then fills the form from "stData". That payload must contain
     * "radID", "radTitle", "radRep", "doctorName", "placeName", "visitDate" and "oldImgUrl", and a
     * missing key throws up through bindViews.
     */
    private void loadFromIntent() throws JSONException{
        pendingFiles = new JSONArray();
        Intent activityIntent = getActivity().getIntent();
        Bundle data = activityIntent.getExtras();
        if (data != null) {
            String stData = data.getString("stData");
            if (stData != null) {
                System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>" + stData);
                JSONObject jsonData;
                jsonData = new JSONObject(stData);
                radiologyId = jsonData.getString("radID");
                AppUtils appUtils = new AppUtils();
                titleInput.setText(jsonData.getString("radTitle"));
                reportInput.setText(jsonData.getString("radRep"));
                nameInput.setText(jsonData.getString("doctorName"));
                secondaryInput.setText(jsonData.getString("placeName"));
                visitDate = jsonData.getString("visitDate");
                folderId = jsonData.getString("oldImgUrl");
            }
            String imgUrlStr = data.getString("imgUrl");
            System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>imgUrlStr>>" + imgUrlStr);
            // Any non-null "imgUrl" extra is parsed as a JSON array string and replaces the empty
            // list before thumbnails are drawn.
            if (imgUrlStr != null) {
                pendingFiles = new JSONArray(data.getString("imgUrl"));
                imageUploader.populateRows(getActivity(), this);
            }
        }
    }

    /**
     * Same wiring as PathologyFragment's listeners. The media snapshots also carry "radID" and
     * "oldImgUrl", and the submit path has no limitReached check.
     */
    private void setListeners() {
        bindNameListeners();
        bindSecondaryListeners();

        titleInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    // Same autocomplete arguments as the add form. Returning false lets the text
                    // field still receive the touch.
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
                // Includes radiologyId and folderId, so loadFromIntent can restore which record
                // and folder are being edited after the camera screen.
                JSONObject stObject = new JSONObject();
                try {
                    stObject.put("radID", radiologyId);
                    stObject.put("radTitle", titleInput.getText());
                    stObject.put("radRep", reportInput.getText());
                    stObject.put("doctorName", nameInput.getText());
                    stObject.put("placeName", secondaryInput.getText());
                    stObject.put("visitDate", visitDate);
                    stObject.put("oldImgUrl", folderId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent recordActivityIntent = new Intent(getActivity(), CameraAPI.class);
                recordActivityIntent.putExtra("mediaType", "img");
                recordActivityIntent.putExtra("stData", stObject.toString());
                // pendingFiles travels as a JSON string, so files already attached are kept with
                // the draft.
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
                    stObject.put("radID", radiologyId);
                    stObject.put("radTitle", titleInput.getText());
                    stObject.put("radRep", reportInput.getText());
                    stObject.put("doctorName", nameInput.getText());
                    stObject.put("placeName", secondaryInput.getText());
                    stObject.put("visitDate", visitDate);
                    stObject.put("oldImgUrl", folderId);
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
                // A cloud plan that is bought but not active yet is sent to subscribe; nothing is
                // saved.
                if (canAttachImages && !canUploadToCloud) {
                    showSubscribeDialog();
                    return;
                }

                // After the plan check, either attached files or a non-blank title and report are
                // enough to reach the validators and submitForm.
                if (pendingFiles.length() > 0) {
                    if (validateNameInput() && validateSecondaryInput()) {
                        submitForm();
                    }
                } else {
                    // Checks come in order, so a blank title shows its toast even when the report
                    // is also blank.
                    if (titleInput.getText().toString().trim().equals("")) {
                        Toast.makeText(getActivity(), getString(StringIds2.P2),
                                Toast.LENGTH_SHORT).show();
                    } else if (reportInput.getText().toString().trim().equals("")) {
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
     * Editing goes through uploadPendingFilesToFolder, whereas PathologyFragment inserts.
     */
    public void submitVisit() {
        uploadPendingFilesToFolder();
    }

    public void submitForm() {
        submitVisit();
    }

    /**
     * Updates by radiologyId instead of inserting and passes folderId last. No session token is
     * passed, unlike the insert in PathologyFragment. Afterwards it shows a toast and finishes the
     * host activity.
     */
    @Override
    protected void onUploadComplete() {
        DatabaseHelper db = new DatabaseHelper(getActivity());
        RadiologyRepository submitter = new RadiologyRepository(db);

        submitter.updateVisit(
                radiologyId,
                titleInput.getText().toString().trim(),
                reportInput.getText().toString().trim(),
                pendingFiles.toString(),
                visitDate,
                nameResult,
                secondaryResult,
                nameInput.getText().toString(),
                secondaryInput.getText().toString(),
                canUploadToCloud,
                getActivity(),
                folderId
        );

        Toast.makeText(getActivity(), getString(StringIds2.L3), Toast.LENGTH_SHORT).show();
        getActivity().finish();
    }
}
