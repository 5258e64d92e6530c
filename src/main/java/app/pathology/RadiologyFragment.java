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
import app.data.CloudContactsHelper;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit form for an existing radiology record. Fields come from the pager adapter's visitData when
 * it is set, otherwise from the launching intent's extras.
 */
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
    JSONObject visitData;
    String radiologyId;
    String visitDate;

    /**
     * Binds widgets and fills them before listeners are attached. visitData wins over intent
     * extras. Any missing key makes getString throw JSONException, which stops binding before the
     * date picker and listeners exist.
     */
    private void bindViews() throws JSONException {
        dateLabel = (TextView) rootView.findViewById(ViewIds.B2);
        // Start with an empty list so later imageUrls.length() and toString() calls work even when
        // no images are loaded.
        imageUrls = new JSONArray();

        titleInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.u5);
        reportInput = (EditText) rootView.findViewById(ViewIds.x5);
        doctorInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.V0);
        doctorButton = (ImageButton) rootView.findViewById(ViewIds.k);
        placeInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.N4);
        placeButton = (ImageButton) rootView.findViewById(ViewIds.t);
        submitButton = (Button) rootView.findViewById(ViewIds.R5);
        imageTable = (TableLayout) rootView.findViewById(ViewIds.s5);
        photoButton = (ImageButton) rootView.findViewById(ViewIds.v5);
        videoButton = (ImageButton) rootView.findViewById(ViewIds.w5);
        attachButton = (ImageButton) rootView.findViewById(ViewIds.t5);
        dateButton = (ImageButton) rootView.findViewById(ViewIds.A2);
        imageUploader = new MediaThumbnails();

        if (visitData != null) {
            AppUtils appUtils = new AppUtils();
            radiologyId = visitData.getString("radID");
            titleInput.setText(visitData.getString("radTitle"));
            reportInput.setText(visitData.getString("radRep"));
            doctorInput.setText((visitData.getString("doctorName")));
            placeInput.setText((visitData.getString("placeName")));
            // The stored visit date is reformatted using the "f1" value as a second argument. The
            // split below expects the result in day/month/year form.
            visitDate = AppUtils.formatDateString(visitData.getString("f1"), visitData.getString("visitDate"));
            oldImageUrl = visitData.getString("oldImgUrl");
            String imgUrlStr = visitData.getString("imgUrl");
            // An empty or null "imgUrl" leaves imageUrls as the empty array, and thumbnails are
            // only drawn when there is something to parse.
            if (imgUrlStr != null && !imgUrlStr.equals("")) {
                imageUrls = new JSONArray(visitData.getString("imgUrl"));
                // imageUrls must be assigned before populateRows, which is handed this fragment.
                imageUploader.populateRows(s(), this);
            }
        } else {
            // No visitData: restore state from extras, such as after returning from CameraAPI.
            // visitDate stays null here unless "stData" was present, and then the split below
            // throws.
            loadFromIntent();
        }

        // visitDate is in day/month/year form
        String[] fields = visitDate.split("/");
        // DatePickerDialog months are zero-based, so 15/3/2024 opens as year 2024, month 2, day
        // 15. The listener adds 1 back before formatting.
        datePicker = new DatePickerDialog(
                s(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // Only visitDate and the label change; nothing is saved until submit.
                        visitDate = AppUtils.formatDate(day, month + 1, year);
                        AppUtils appUtils = new AppUtils();
                        dateLabel.setText(appUtils.formatDisplayDate(s(), visitDate));
                    }
                },
                Integer.parseInt(fields[2]),
                Integer.parseInt(fields[1])-1,
                Integer.parseInt(fields[0])
        );
        AppUtils appUtils = new AppUtils();
        dateLabel.setText(appUtils.formatDisplayDate(s(), visitDate));
        // Runs last so listeners see the fields already filled in.
        setListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        System.out.println("++++++++++++++++++++++++++++++++++++>>>>>>>>>>>>>>>>>22");
        // The view is inflated before bindViews, which looks every widget up inside rootView.
        rootView = inflater.inflate(LayoutIds.p0, group,false);
        // The cast assumes this fragment is always hosted by ActivityPathology. visitData may be
        // null, which bindViews treats as "load from intent".
        visitData = ((ActivityPathology) s()).pagerAdapter.visitData;
        initPermissions(s());
        try {
            bindViews();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * The argument is ignored; each call gives a fresh, unconfigured fragment.
     */
    public static RadiologyFragment newInstance(String newString) {
        System.out.println("++++++++++++++++++++++++++++++++++++>>>>>>>>>>>>>>>>>..");
        return new RadiologyFragment();
    }

    /**
     * Restores form state that a camera trip passed through the intent. "stData" carries the text
     * fields; "imgUrl" carries the media list as a JSON array string.
     */
    private void loadFromIntent() throws JSONException{
        imageUrls = new JSONArray();
        Intent activityIntent = s().getIntent();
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
                doctorInput.setText(jsonData.getString("doctorName"));
                placeInput.setText(jsonData.getString("placeName"));
                visitDate = jsonData.getString("visitDate");
                oldImageUrl = jsonData.getString("oldImgUrl");
            }
            String imgUrlStr = data.getString("imgUrl");
            System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>imgUrlStr>>" + imgUrlStr);
            // Unlike bindViews, an empty string here is not skipped and would fail JSON parsing.
            if (imgUrlStr != null) {
                imageUrls = new JSONArray(data.getString("imgUrl"));
                imageUploader.populateRows(s(), this);
            }
        }
    }

    private void setListeners() {
        prepareForm();
        loadDefaults();

        titleInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    // Suggests earlier titles of records tagged "73." from field "f3". Returning
                    // false lets the touch still reach the text view.
                    openLookup(titleInput, "73.", "f3", "");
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
                // Snapshot of the unsaved form. CameraAPI hands it back as "stData" so
                // loadFromIntent can refill these keys. The key names must match the ones read
                // there.
                JSONObject stObject = new JSONObject();
                try {
                    stObject.put("radID", radiologyId);
                    stObject.put("radTitle", titleInput.getText());
                    stObject.put("radRep", reportInput.getText());
                    stObject.put("doctorName", doctorInput.getText());
                    stObject.put("placeName", placeInput.getText());
                    stObject.put("visitDate", visitDate);
                    stObject.put("oldImgUrl", oldImageUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent recordActivityIntent = new Intent(s(), CameraAPI.class);
                recordActivityIntent.putExtra("mediaType", "img");
                recordActivityIntent.putExtra("stData", stObject.toString());
                recordActivityIntent.putExtra("imgUrl", imageUrls.toString());
                // Tells CameraAPI which activity to return to.
                recordActivityIntent.putExtra("activity", "ActivityPath");
                startActivity(recordActivityIntent);
            }
        });

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject stObject = new JSONObject();
                try {
                    stObject.put("radID", radiologyId);
                    stObject.put("radTitle", titleInput.getText());
                    stObject.put("radRep", reportInput.getText());
                    stObject.put("doctorName", doctorInput.getText());
                    stObject.put("placeName", placeInput.getText());
                    stObject.put("visitDate", visitDate);
                    stObject.put("oldImgUrl", oldImageUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent recordActivityIntent = new Intent(s(), CameraAPI.class);
                System.out.println("***********************************" + stObject.toString());
                System.out.println(imageUrls);
                System.out.println(imageUrls.toString());
                recordActivityIntent.putExtra("mediaType", "vid");
                recordActivityIntent.putExtra("stData", stObject.toString());
                recordActivityIntent.putExtra("imgUrl", imageUrls.toString());
                recordActivityIntent.putExtra("activity", "ActivityPath");
                startActivity(recordActivityIntent);
            }
        });

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAttachmentMenu();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edits to an existing record stay blocked while an upload is pending; new records
                // may still go through.
                if (isPendingUpload && !isNew) {
                    showLockedMessage();
                    return;
                }

                // When media is attached, the title/report checks are skipped and only the shared
                // form and image checks run.
                if (imageUrls.length() > 0) {
                    if (isFormValid() && isImageValid()) {
                        submitForm();
                    }
                } else {
                    // Without media, title and then report must be non-blank. Only the first
                    // missing one is reported.
                    if (titleInput.getText().toString().trim().equals("")) {
                        Toast.makeText(s(), Z(StringIds2.P2),
                                Toast.LENGTH_SHORT).show();
                    } else if (reportInput.getText().toString().trim().equals("")) {
                        Toast.makeText(s(), Z(StringIds2.Q2),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (isFormValid() && isImageValid()) {
                            submitForm();
                        }
                    }
                }
            }
        });
    }

    /**
     * Editing goes through performSubmit, whereas PathologyFragment inserts.
     */
    public void submitVisit() {
        performSubmit();
    }

    @Override
    public void submitForm() {
        submitVisit();
    }

    @Override
    protected void saveVisit() {
        CloudContactsHelper db = new CloudContactsHelper(s());
        VisitSubmitter submitter = new VisitSubmitter(db);

        submitter.update(
                radiologyId,
                titleInput.getText().toString().trim(),
                reportInput.getText().toString().trim(),
                imageUrls.toString(),
                visitDate,
                recordStatus,
                recordFlag,
                doctorInput.getText().toString(),
                placeInput.getText().toString(),
                isNew,
                s(),
                oldImageUrl
        );

        Toast.makeText(s(), Z(StringIds2.L3), Toast.LENGTH_SHORT).show();
        s().finish();
    }
}
