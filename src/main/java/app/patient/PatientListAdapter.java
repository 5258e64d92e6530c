/*
 * Binds a list of appointment records, each carrying a JSON object, to list rows that show name,
 * number, phone, an optional diagnosis and visit date, and a thumbnail. getView fills each row.
 * When cloud storage is on and the image file is not on disk, getView tags the ImageView with the
 * image JSON and starts a download. The download's callback, onImageReady, redraws the thumbnail
 * only if that tag still matches. Consent flags are read once in the constructor, and each row's
 * details button opens a patient info screen with that row's JSON.
 */
package app.patient;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melleza.firestore.DownloadCallback;
import com.melleza.firestore.StorageFileTransfer;
import com.melleza.patient.DisplayPatientInfo;

import app.data.AppUtils;
import app.data.AppointRecord;
import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientListAdapter extends BaseAdapter
        implements DownloadCallback {
    /**
     * Elements must be AppointRecord, because getView casts each one and any other type throws
     * ClassCastException.
     */
    private ArrayList items;
    Context context;
    AppUtils utils;

    public PatientListAdapter(ArrayList items, Context context) {
        this.items = items;
        this.context = context;
        utils = new AppUtils();
        // Flags are read only here, so a consent change made after construction is not seen until
        // a new adapter is built.
        loadFlags();
    }

    private boolean premiumEnabled;
    /**
     * Decides whether a missing image file is fetched from remote storage or the thumbnail is
     * loaded straight from the JSON.
     */
    private boolean cloudEnabled;

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Delegates to MediaThumbnails with the whole image JSON string; a JSON parse error is printed
     * and the row keeps the default drawable set in getView.
     */
    private void loadImage(
            ImageView imageView, String jsonImg) {
        MediaThumbnails mediaThumbnails =
                new MediaThumbnails();
        try {
            mediaThumbnails.loadThumbnail(
                    imageView, jsonImg, context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadFlags(){
        // Index 0 is read as the premium flag and index 1 as the cloud flag, so the returned array
        // needs at least two entries.
        boolean[] flagz =
                AppUtils.getConsentFlags(context);
        premiumEnabled = flagz[0];
        cloudEnabled = flagz[1];
    }

    @Override
    public void onDownloadFinished(boolean isSaved) {

    }

    @Override
    public void onImageReady(ImageView imgView,
                             String json, boolean isSaved) {

        // A failed download leaves the placeholder image that getView set.
        if(!isSaved)
            return;

        // A view recycled for another row since the download began is left alone.
        if (json == null || !json.equals(imgView.getTag(ViewIds.patientImage)))
            return;

        // The file is saved locally by now, so the normal local thumbnail load can read it.
        loadImage(imgView, json);
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(LayoutIds.patientListItem, null);
        }

        ImageView imageView = v.findViewById(ViewIds.patientImage);
        ImageView loadImgView = v.findViewById(ViewIds.patientDetailsButton);

        // The image and tag are reset first because a recycled view may still show another row's
        // picture or be waiting on its download; clearing the tag makes onImageReady ignore that
        // older download.
        imageView.setImageResource(DrawableIds.defaultPatientImage);
        imageView.setTag(ViewIds.patientImage, null);

        TextView nameTV = v.findViewById(ViewIds.patientName);
        TextView tv2= v.findViewById(ViewIds.patientNumber);
        TextView tv21 = v.findViewById(ViewIds.patientPhone);

        TextView diag = v.findViewById(ViewIds.patientDiagnosis);

        TextView visitDate = v.findViewById(ViewIds.patientVisitDate);
        AppointRecord appointRecord = (AppointRecord) items.get(position);

        try {
            JSONObject row_ = appointRecord.data;


        // Long names are cut to 25 characters plus "...", so a 30-character name is shown as 28
        // characters.
        String name = row_.getString("name").trim();
        if (name.length() > 25) {
            name = name.substring(0, 25) + "...";
        }
        nameTV.setText(name);
        String nu = context.getString(StringIds2.numberLabel);
        String mo = context.getString(StringIds2.mobileLabel);

        tv2.setText(nu + ": " + row_.getString("number"));

        tv21.setText(mo + ": " + row_.getString("phoneNo"));

        // Of the queries in PatientRepository, only the "diagnosis" search of queryPatientList
        // selects a diag column.
        if (row_.has("diag")) {
            diag.setText(row_.getString("diag"));
        } else{
            diag.setVisibility(View.GONE);
        }


        // The appoint, visit and diagnosis searches select visitDate and visitTime; the diagnosis
        // search selects an empty visitTime, which the isEmpty check below passes through
        // unchanged.
        if(row_.has("visitDate")) {
            String date = utils.formatDisplayDate(
                    context, row_.getString("visitDate"));
            String time = row_.getString("visitTime");

            // Only a non-empty time in an English locale is converted to 12-hour form; otherwise
            // the stored time string is shown as is.
            if(!time.isEmpty() && !AppUtils.isNotEnglishLocale())
                time = AppUtils.formatTime12h(row_.getString("visitTime"), context);

            visitDate.setText(context.getString(StringIds2.dateLabel) + ": " + date + " " + time);
        }
        else{
            visitDate.setVisibility(View.GONE);
        }

            // imgUrl is a JSON array string, where "" or "[]" means no image and otherwise the
            // first element's key "0" holds the local file path.
            String imgUrl= row_.getString("imgUrl");
            if (!imgUrl.equals("") && !imgUrl.equals("[]")) {

                JSONObject jObj = new JSONArray(imgUrl)
                        .getJSONObject(0);

                String filePath = jObj.getString("0");

                // With cloud off the thumbnail is always loaded from the JSON; with cloud on it is
                // loaded only if the file exists, otherwise it is downloaded first.
                if (!cloudEnabled) {
                    loadImage(imageView, imgUrl);
                } else {
                    if (new File(filePath).exists())
                        loadImage(imageView, imgUrl);
                    else {
                        // The tag must be set before the download starts so that onImageReady can
                        // compare it when the callback fires.
                        imageView.setTag(ViewIds.patientImage, imgUrl);
                        new StorageFileTransfer().
                                loadImage(imageView, imgUrl,
                                        filePath, this, context);
                    }
                }

            }

            // Each bind installs a new listener holding this row's row_, so a recycled view opens
            // the patient it now shows.
            loadImgView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(
                                    v.getContext(),
                                    DisplayPatientInfo.class);
                            intent.putExtra("patientData",
                                    row_.toString());
                            v.getContext().startActivity(intent);

                        }
                    }
            );
    } catch (
    JSONException e) {
            // getString throws when a key such as name, number, phoneNo or imgUrl is missing,
            // which stops filling the row partway; the view is still returned.
            e.printStackTrace();
         }
        return v;
    }
}
