/*
 * Base fragment for forms that take a person name and a place name, attach images, videos or
 * files, and send those attachments to cloud storage. Both name inputs rebuild their suggestion
 * lists from the local database on each touch. Validation looks the typed text up and, when there
 * is no match, offers to insert it. An attachment goes from showPickerMenu to launchPicker, then
 * onActivityResult, then uploadFile, which queues it in pendingFiles and shows a thumbnail row.
 * uploadPendingFiles hands that queue to the upload task, and its result returns through
 * onUploadFinished to onUploadComplete. initWithContext must run first so the subscription and
 * consent flags are loaded.
 */
package app.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melleza.CheckPurchase;
import com.melleza.activities.CommonActivitiesList;
import com.melleza.firestore.PendingFileRepository;
import com.melleza.firestore.SubscribeHelpJ;
import com.melleza.firestore.UploadCallback;
import com.melleza.library.GlobalState;

import app.ads2.AdUnitStore;
import backup.BackupStore;
import compression.FileCompressor;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.StyleIds2;
import app.data2.ViewIds;
import app.doctor.PersonRepository;
import app.exam.SuggestionAdapter;
import app.gallery.MediaThumbnails;
import app.patient.PatientRepository;
import app.places.PlaceDao;
import app.radiology2.VisitRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the handler for back presses and upload results; subclasses react through the empty
 * hooks onUploadComplete, onSuggestionPicked, onSetupComplete and onPickerShown.
 */
public class BaseFragment extends Fragment implements BackHandler, UploadCallback {

    public AutoCompleteTextView nameInput;
    public AutoCompleteTextView secondaryInput;

    public ImageButton browseButton;
    public ImageButton pickMenuButton;
    public TableLayout attachmentTable;
    public Callback listener;
    public SuggestionAdapter nameAdapter;
    public SuggestionAdapter secondaryAdapter;

    public ImageButton browseSecondaryButton;

    /**
     * nameText holds the trimmed input from the last validation; nameResult holds the id found or
     * inserted for it, and stays empty when neither has happened.
     */
    public String nameText = "";
    public String nameResult = "";

    /**
     * Same pairing as nameText and nameResult, for the second input, which is looked up and
     * inserted through PlaceDao.
     */
    public String secondaryText = "";
    public String secondaryResult = "";
    /**
     * One of "image", "video" or "file", set by the picker menu. It chooses the picker intent, the
     * copy path in onActivityResult and the prefix that getMediaPrefix returns.
     */
    public String mediaType= "image";
    /**
     * Holds the last popup shown by showPickerMenu, so onBackPressed can dismiss it.
     */
    public PopupWindow popupMenu = null;

    private boolean autoClose;
    /**
     * Size limit in bytes; uploadFile rejects anything longer, shows a dialog and deletes the
     * file.
     */
    private final long maxFileSize = 30822400L;

    /**
     * Queue of attachments picked in this session; uploadFile appends to it and the upload methods
     * send it as a whole.
     */
    public JSONArray pendingFiles = new JSONArray();
    protected String sessionToken;

    /**
     * Starts true and is overwritten from AdUnitStore when loadSubscriptionFlags runs;
     * disableFreeMode sets it false.
     */
    protected boolean freeMode = true;
    /**
     * Computed only in loadSubscriptionFlags from subscription, pending-purchase and patient-count
     * state.
     */
    protected boolean limitReached;
    protected boolean hasLocalSubscription;
    protected boolean hasUnlimitedData;
    protected boolean canUploadToCloud;
    protected boolean canRecordVideo;
    protected boolean canAttachImages;

    /**
     * Must be bound before uploadPendingFiles runs; onUploadFinished shows it again when an upload
     * fails.
     */
    protected Button submitButton;      // hidden while uploading
    /**
     * Passed to runUploadTaskExcept by uploadPendingFilesToFolder.
     */
    protected String folderId;

    /**
     * Stays null until initWithContext stores it; loadSubscriptionFlags reads it.
     */
    private Context appContext;

    public BaseFragment() {
        init();
    }
    /**
     * Returns true for an empty input, so the name is optional. On a lookup miss it opens the
     * confirm dialog and returns false; if the user taps YES, nameResult is set only after this
     * method has already returned.
     */
    public boolean validateNameInput() {
        nameText = nameInput.getText().toString().trim();
        if (nameText.isEmpty()) return true;
        DatabaseHelper helper = new DatabaseHelper(getActivity());
        PersonRepository personRepository = new PersonRepository();
        // An empty id means no stored person matches the trimmed text.
        nameResult =personRepository.findPersonIdByName(nameText, helper);
        if(nameResult.isEmpty()) {
            showNameConfirmDialog();
            return false;
        }
        return true;
    }

    /**
     * Same flow as validateNameInput, but the lookup and the insert from the dialog go through
     * PlaceDao and write secondaryResult.
     */
    public boolean validateSecondaryInput() {
        secondaryText = secondaryInput.getText().toString().trim();
        if (secondaryText.isEmpty()) return true;
        DatabaseHelper helper = new DatabaseHelper(getActivity());
        PlaceDao placeDao = new PlaceDao();
        secondaryResult =placeDao.findPlaceIdByName(secondaryText, helper);
        if(secondaryResult.isEmpty()) {
            showSecondaryConfirmDialog();
            return false;
        }
        return true;
    }
    private void showNameConfirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(StringIds2.person_not_found_message));
        builder.setTitle(getString(StringIds2.person_not_found_title));
        // YES inserts the typed name and keeps the returned id in nameResult; cancel only shows a
        // toast, so nameResult stays empty.
        builder.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DatabaseHelper helper = new DatabaseHelper(getContext());
                        PersonRepository personRepository = new PersonRepository();
                        nameResult =personRepository.insertPerson(nameText, helper);
                    }
                });

        builder.setNegativeButton("cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getContext(),
                                "cancel is clicked",
                                Toast.LENGTH_LONG).show();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }
    private void showSecondaryConfirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(StringIds2.place_not_found_message));
        builder.setTitle(getString(StringIds2.place_not_found_title));
        // YES inserts the typed place and keeps the returned id in secondaryResult.
        builder.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DatabaseHelper helper = new DatabaseHelper(getContext());
                        PlaceDao placeDao = new PlaceDao();
                        secondaryResult =placeDao.insertPlace(secondaryText, helper);
                    }
                });

        builder.setNegativeButton("cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getContext(),
                                "cancel is clicked",
                                Toast.LENGTH_LONG).show();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }
    private void showFileTooLargeDialog() {
        String message = getString(StringIds2.file_too_large_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        // The neutral button has an empty handler, so tapping it only closes the dialog.
        builder.setNeutralButton(StringIds2.dialog_neutral_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void init() {

    }
    /**
     * Always returns the same File object it was given. The compressed data is passed to
     * startFileWriteTask with the original file as the target. Any exception is printed, and the
     * original file is returned unchanged.
     */
    private File compressImage(File orginalFile1)
    {

        String  orginalFileLocation = ""; // Location of original image
        try {
            orginalFileLocation = orginalFile1.getPath();
            orginalFileLocation = orginalFile1.getCanonicalPath();
            // The compressor writes to a separate file. Its bytes are then streamed back over
            // orginalFile1 by startFileWriteTask, so the caller keeps working with the same path.
            File compressedImageFile =
                    new FileCompressor(getActivity())
                            .compress(orginalFile1);
            FileInputStream compressedImageInputStream =
                    new FileInputStream(compressedImageFile);
            AppUtils fileLoader = new AppUtils();
            fileLoader.startFileWriteTask(getActivity(), compressedImageInputStream,
                    orginalFile1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return orginalFile1;
    }
    /**
     * Reads the display name and size from the provider, then passes the stream to startFileWriteTask
     * with a new output file. Returns null only when the stream cannot be opened.
     */
    private File copyUriToFile(Uri uri) {
        // Reads the provider's display name and size before copying. The display name and MIME
        // type decide the output file that createOutputFile builds; the size string is read but
        // not used.
        String mimeStr = getContext().getContentResolver().getType(uri);
        Cursor returnCursor =
                getContext().getContentResolver().query(uri, null, null, null, null);
        /*
         * Get the column indexes of the data in the Cursor,
         * move to the first row in the Cursor and get the data.
         */
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        String name = (returnCursor.getString(nameIndex));
        String size = (Long.toString(returnCursor.getLong(sizeIndex)));

        try {
            InputStream inputStream = getContext().getContentResolver().
                    openInputStream(uri);
            AppUtils fileLoader = new AppUtils();
            File mOutputFile = fileLoader.createOutputFile(name,
                    mimeStr, getActivity());
            fileLoader.startFileWriteTask(getActivity(), inputStream,
                    mOutputFile);
            return mOutputFile;

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        }
        return null;
    }
    /**
     * Maps mediaType to the prefix stored with each pending file: "image" gives "img", "video"
     * gives "vid", and anything else gives "fil".
     */
    private String getMediaPrefix() {
        if(mediaType.equals("image")) return "img";
        if(mediaType.equals("video")) return "vid";
        return "fil";
    }
    /**
     * Reads appContext, so it only works after initWithContext has stored a context.
     */
    private void loadSubscriptionFlags() {
        DatabaseHelper helper = new DatabaseHelper(appContext);
        // Index 0 of the consent array gates image attachments, index 1 cloud upload and index 2
        // video recording.
        boolean[] consent = AppUtils.getConsentFlags(appContext);
        canAttachImages  = consent[0];
        canUploadToCloud = consent[1];
        canRecordVideo   = consent[2];
        freeMode        = AdUnitStore.isEnabled(helper);
        BackupStore bs = new BackupStore(helper);
        hasLocalSubscription = bs.isActive("local_subscription_for_persons");
        hasUnlimitedData     = bs.isActive("unlimited_data_subscription");
        boolean hasPersonCloud = bs.isActive("cloud_storage_for_persons");
        boolean hasDoctorCloud = bs.isActive("cloud_storage_for_doctors");
        // The starting value mirrors the unlimited-data subscription; the branches below can only
        // move it from false to true, except for the pending-purchase case.
        limitReached = hasUnlimitedData;

        boolean localPending   = bs.isPending("local_subscription_for_persons");
        boolean unlimitedPending = bs.isPending("unlimited_data_subscription");
        boolean personCloudPending = bs.isPending("cloud_storage_for_persons");
        boolean doctorCloudPending = bs.isPending("cloud_storage_for_doctors");
        // Example: no active subscription of any of the four kinds but one purchase pending, such
        // as unlimited_data_subscription, forces limitReached to false.
        if (!hasLocalSubscription && !hasUnlimitedData
                && !hasPersonCloud && !hasDoctorCloud
                && (localPending || unlimitedPending || personCloudPending || doctorCloudPending)) {
            limitReached = false;
        }
        else if (!limitReached) {
            if (bs.getPatientCount() <= PatientRepository.freeLimit()) {
                if (!localPending) limitReached = true;
            } else {
                PatientRepository patientRepository = new PatientRepository();
                if (!patientRepository.isTrialExpired(helper)) limitReached = true;
            }

        }

    }
    /**
     * When the file does not exist yet, this polls its length every 100 ms. It stops once the
     * length is non-zero and equal to the previous reading, or after 100 polls, which is about 10
     * seconds.
     */
    private void uploadFile(File mOutputFile) {
        if (!mOutputFile.exists()){
            long curSz = 0;
            long preSZ = 0;
            int i=0;
            while (true){
                System.out.println(i+"-curSz="+mOutputFile.length());
                curSz = mOutputFile.length();
                if(curSz!=0 && curSz == preSZ) break;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                preSZ = curSz;
                i++;
                if(i==100)break;
            }
        }
        // The size check runs after the wait, so a file still being written is measured at its
        // last seen length.
        if (mOutputFile.length() > maxFileSize) {
            showFileTooLargeDialog();
            AppUtils.deleteFile(mOutputFile);
            return;
        }
        // Recreates the queue in case a subclass has set it to null.
        if (pendingFiles == null) pendingFiles = new JSONArray();

        JSONObject jsFile = new JSONObject();
        JSONObject outObject = new JSONObject();
        try {
            System.out.println("fileSize="+mOutputFile.length());
            // Each queued entry is keyed by its position at insert time, so the third file gets
            // key "2", plus a "mediaType" prefix. The thumbnail record always uses key "0" because
            // it carries one file.
            jsFile.put(String.valueOf(pendingFiles.length()),
                    mOutputFile.getPath());
            jsFile.put("mediaType", getMediaPrefix());

            outObject.put("0", mOutputFile.getPath());
            outObject.put("mediaType",getMediaPrefix());
            pendingFiles.put(jsFile);
            JSONArray viewRecords = new JSONArray();
            viewRecords.put(outObject);

            MediaThumbnails media = new MediaThumbnails();
            // Only the new file is passed for display, so earlier thumbnail rows are not rebuilt.
            media.populateRowsFromArray(getActivity(), this, viewRecords);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * The positive button opens SubscribeHelpJ; there is no negative button, so the dialog closes
     * only through that button or by being cancelled.
     */
    public void showSubscribeDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(StringIds2.subscribe_message);
        builder.setPositiveButton(StringIds2.subscribe_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), SubscribeHelpJ.class);
                startActivity(intent);
            }

        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Same destination as showSubscribeDialog, but it is reached through a neutral button.
     */
    public void showSubscribeNeutralDialog()
    {
        String message = getString(StringIds2.subscribe_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setNeutralButton(StringIds2.dialog_neutral_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), SubscribeHelpJ.class);
                        startActivity(intent);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Hides the submit button first to block a second submit. Without cloud permission or with an
     * empty queue it skips the upload and calls onUploadComplete directly; otherwise the task
     * reports back through onUploadFinished.
     */
    protected void uploadPendingFiles() {
        submitButton.setVisibility(View.GONE);
        DatabaseHelper helper = new DatabaseHelper(getActivity());
        if (canUploadToCloud && pendingFiles.length() > 0) {
            PendingFileRepository.runUploadTask(pendingFiles, getContext(),helper, this);
        } else {
            onUploadComplete();
        }
    }

    /**
     * Same as uploadPendingFiles, except that folderId is passed to runUploadTaskExcept.
     */
    protected void uploadPendingFilesToFolder() {
        submitButton.setVisibility(View.GONE);
        DatabaseHelper helper = new DatabaseHelper(getActivity());
        if (canUploadToCloud && pendingFiles.length() > 0) {
           PendingFileRepository.runUploadTaskExcept(pendingFiles, folderId, getContext(), helper, this);
        } else {
            onUploadComplete();
        }
    }

    /**
     * Both browse buttons open the same list activity, and no result is read back into the input
     * here.
     */
    public void bindNameListeners() {
        browseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CommonActivitiesList.class);
                startActivity(intent);
            }
        });
        // Each touch reloads the names from the database and replaces the adapter. Returning false
        // lets the view still handle the touch for focus and the cursor.
        nameInput.setOnTouchListener(new AutoCompleteTextView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("999");
                try {
                    setupNameAutoComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }
    public void bindSecondaryListeners() {
        browseSecondaryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CommonActivitiesList.class);
                startActivity(intent);
            }
        });
        secondaryInput.setOnTouchListener(new AutoCompleteTextView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("888");
                try {
                    setupSecondaryAutoComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }


    /**
     * Uses the same request code 1 as the media picker, so onActivityResult tells the two apart by
     * mediaType, not by request code.
     */
    void openDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // you can filter to specific types, e.g. “application/pdf”
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
    }

    public void onSetupComplete() {
        // sub-classes can override and call super when useful
    }

    /**
     * The token comes from the application's GlobalState; a null value leads to the purchase
     * screen.
     */
    protected void ensureSessionToken() {
        sessionToken = fetchSessionToken();
        if (sessionToken == null) {
            openPurchaseScreen(getActivity());
        }
    }

    @Override
    public void onUploadFinished(boolean success, int totalUploaded) {
        if (success) {
            onUploadComplete();
        } else {
            submitButton.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(),
                    getString(StringIds2.upload_failed_message), Toast.LENGTH_SHORT)
                    .show();
        }
    }



    public String fetchSessionToken() {
        // Assumes the application object is a GlobalState; any other application class would make
        // this cast throw.
        String res = ((GlobalState)
                getActivity().getApplicationContext()).getClinicId();
        if(res==null) openPurchaseScreen(getActivity());
        return res;
    }
    protected void onPickerShown(Context ctx, String prefix,
                                 boolean expectJson) {
        // default no-op
    }
    /**
     * Without storage permission it asks for it with request code 201 and returns without opening
     * a picker, so the user has to choose the option again.
     */
    void launchPicker() {
        try {
            System.out.println("Activity is :"+getActivity());
            if (!FileUriHelper.hasStoragePermission(getContext())) {
                FileUriHelper.requestStoragePermission(getActivity(), 201);
                return;
            }
            AppUtils.setupFolderStructure(getActivity());

            if (mediaType.equals("file"))
                openDocumentPicker();
            else {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                intent.setType(mediaType + "/*");

                startActivityForResult(intent, 1);
            }

        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(),
                    getString(StringIds2.no_picker_app_message),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onBackPressed() {
        System.out.println("Hello " + this);
        if (popupMenu != null && popupMenu.isShowing()) {
            System.out.println("popupWindow.isShowing() " + popupMenu.isShowing());
            popupMenu.dismiss();
            return true;
        } else {
            return false;
        }

    }

    public void showPickerMenu() {


        LayoutInflater layoutInflater = (LayoutInflater)
                getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(LayoutIds.picker_menu_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        LinearLayout imgLay = (LinearLayout) popupView.findViewById(ViewIds.image_option);
        LinearLayout vidLay = (LinearLayout) popupView.findViewById(ViewIds.video_option);
        LinearLayout otherLay = (LinearLayout) popupView.findViewById(ViewIds.file_option);
        View line = popupView.findViewById(ViewIds.file_option_divider);
        ImageView imgIco = (ImageView) popupView.findViewById(ViewIds.image_option_icon);//ico1
        ImageView vidIco = (ImageView) popupView.findViewById(ViewIds.video_option_icon);//ico2
        ImageView fileIco = (ImageView) popupView.findViewById(ViewIds.file_option_icon);//ico3

        AppUtils fileLoader = new AppUtils();
        int ico3_height = fileIco.getDrawable().getIntrinsicHeight();
        // When canShowAds is false, the file option and its divider are hidden and the file icon
        // is left out of the offset.
        if (!fileLoader.canShowAds()){
            otherLay.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            ico3_height=0;
        }

        popupWindow.setBackgroundDrawable(
            new BitmapDrawable(getResources(), "")
        );

        popupWindow.setOutsideTouchable(true);
        // The offset adds five image-icon heights, the video and file icon heights and 20 pixels,
        // and is applied upward. With 48 px icons that is 240+48+48+20 = 356, or 308 when the file
        // option is hidden.
        int yOffset = imgIco.getDrawable().getIntrinsicHeight() * 5  +vidIco.getDrawable().getIntrinsicHeight()+ico3_height + 20;
        System.out.println("yOffset_2 = " + yOffset);

        popupWindow.setAnimationStyle(StyleIds2.popup_animation);
        popupWindow.showAsDropDown(pickMenuButton, 0, -yOffset);
        // Kept in popupMenu so a back press can close it.
        popupMenu = popupWindow;

        final PopupWindow popup = popupWindow;
        // Each option highlights itself, stores its media type before launchPicker reads it, and
        // then closes the popup.
        imgLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgLay.setBackgroundColor(Color.LTGRAY);
                mediaType = "image";
                launchPicker();
                popup.dismiss();
            }
        });
        vidLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vidLay.setBackgroundColor(Color.LTGRAY);
                mediaType = "video";
                launchPicker();
                popup.dismiss();
            }
        });
        otherLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                otherLay.setBackgroundColor(Color.LTGRAY);
                mediaType = "file";
                launchPicker();
                popup.dismiss();
            }
        });
    }

    /**
     * The first element of the returned list is used as the list of names; a threshold of 1 shows
     * suggestions after one typed character.
     */
    protected void setupNameAutoComplete() throws JSONException {
        DatabaseHelper helper = new DatabaseHelper(getActivity().getBaseContext());
        PersonRepository personRepository = new PersonRepository();
        ArrayList items  = personRepository.getDoctorsNamesAndIds(helper);
        nameAdapter = new SuggestionAdapter(getActivity().getBaseContext(),
                android.R.layout.simple_dropdown_item_1line, android.R.id.text1, (List<String>)items.get(0));
        nameInput.setAdapter(nameAdapter);
        nameInput.setThreshold(1);            // 1 char shows dropdown

        // Picking a suggestion only logs it; nameResult is filled later by validateNameInput.
        nameInput.setOnItemClickListener((parent, view, pos, id) -> {
            String selected = nameAdapter.getItem(pos).trim();
            System.out.println("Selected value:" + selected);
        });
    }
    protected void setupSecondaryAutoComplete() throws JSONException {
        DatabaseHelper helper = new DatabaseHelper(getActivity().getBaseContext());
        PlaceDao placeDao = new PlaceDao();
        ArrayList items  = placeDao.getPlaceNames(helper);
        secondaryAdapter = new SuggestionAdapter(getActivity().getBaseContext(),
                android.R.layout.simple_dropdown_item_1line, android.R.id.text1, (List<String>)items.get(0));
        secondaryInput.setAdapter(secondaryAdapter);
        secondaryInput.setThreshold(1);            // 1 char shows dropdown

        secondaryInput.setOnItemClickListener((parent, view, pos, id) -> {
            String selected = secondaryAdapter.getItem(pos).trim();
            System.out.println("Selected value:" + selected);
        });
    }
    /**
     * Does nothing when the query returns no rows, leaving any earlier adapter in place.
     * onSuggestionPicked fires only when condition is empty.
     */
    protected void setupAutoComplete(AutoCompleteTextView ed, String itemType, String field, String condition) throws JSONException {
        final SuggestionAdapter adapter;
        DatabaseHelper helper = new DatabaseHelper(getActivity().getBaseContext());
        VisitRepository visitRepository = new VisitRepository(helper);

        // As in the name lookup, element 0 holds the suggestion strings.
        ArrayList items =  visitRepository.queryDistinctNames(itemType, field, condition);
        if(items.size() == 0) return;
        adapter = new SuggestionAdapter(getActivity().getBaseContext(),
                android.R.layout.simple_dropdown_item_1line, android.R.id.text1, (List<String>) items.get(0));
        ed.setAdapter(adapter);
        ed.setThreshold(1);            // 1 char shows dropdown

        // The captured condition decides, at pick time, whether subclasses are told about the
        // choice.
        ed.setOnItemClickListener((parent, view, pos, id) -> {
            if (condition.isEmpty()) {
                String selected = adapter.getItem(pos).trim();
                onSuggestionPicked(selected);
            }
        });
    }

    protected void onSuggestionPicked(String value) {
        // no-op by default
    }
    /**
     * Clears the activities above the purchase screen and finishes the hosting activity. A
     * NullPointerException raised inside is swallowed, so the call then does nothing further.
     */
    public void openPurchaseScreen(Context ctx) {
        try {
            Intent i = new Intent(ctx, CheckPurchase.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            getActivity().finish();
        }
        catch (NullPointerException ex){

        }
    }
    protected void onUploadComplete() {
        // to be implemented by subclass
    }
    /**
     * Returns the list unchanged; its only effect is turning freeMode off.
     */
    protected ArrayList disableFreeMode(ArrayList items){
        freeMode = false;
        return items;
    }
    /**
     * Must run before flag-dependent methods such as uploadPendingFiles, because the flags keep
     * their defaults until it does.
     */
    protected void initWithContext(Context context) {
        this.appContext = context;
        loadSubscriptionFlags();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("fff in activity result");
        // Handles only request code 1 with RESULT_OK, so cancelled picks and the permission
        // request code 201 are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            AppUtils fileLoader = new AppUtils();
            Uri uri = data.getData();

            System.out.println("Uri Image: " + uri);
            // Documents are copied through copyUriToFile, which names the output after the
            // provider's display name. Media streams are written to a file created with an empty
            // name, and images are then compressed in place.
            if (mediaType.equals("file")) {
                File mOutputFile = copyUriToFile(uri);


                if(mOutputFile==null){
                    Toast.makeText(getContext(),
                            getString(StringIds2.file_load_failed_message), Toast.LENGTH_SHORT).show();
                    return;
                }
                uploadFile(mOutputFile);
            } else {
                File mOutputFile;
                String mimeStr = getContext().getContentResolver().getType(uri);
                try {
                    InputStream inputStream = getContext().getContentResolver().
                            openInputStream(uri);

                    mOutputFile = fileLoader.createOutputFile("",
                            mimeStr, getContext());
                    fileLoader.writeStreamToFile(inputStream, mOutputFile);
                    if (mediaType.equals("image"))
                        mOutputFile = compressImage(mOutputFile);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(),
                            getString(StringIds2.file_load_failed_message), Toast.LENGTH_SHORT).show();
                    return;
                }
                // compressImage returns the file it was given, so this check only fails if
                // createOutputFile returned null.
                if(mOutputFile==null){
                    Toast.makeText(getContext(),
                            getString(StringIds2.file_load_failed_message), Toast.LENGTH_SHORT).show();
                    return;
                }
                uploadFile(mOutputFile);
            }
        }
    }

    /**
     * Only stores the flag; nothing in this class reads it.
     */
    public void setAutoClose(boolean b) {
        autoClose = b;
    }
}
