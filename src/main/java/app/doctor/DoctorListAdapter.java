/*
 * Feeds a list view with doctor rows, each an AppointRecord whose JSON data supplies name,
 * specialty, phone, email, location and an image descriptor. getView reuses or inflates the row,
 * fills its text, starts a photo load and wires the more button to
 * ContactActions.showContactPopup. How the photo loads depends on a consent flag read once in the
 * constructor: without caching the thumbnail loader is called directly, and with caching a missing
 * local file is first fetched through StorageFileTransfer, which reports back through
 * onImageReady. The photo view's tag holds the row's image string, so a late callback for a reused
 * view is ignored.
 */
package app.doctor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.data.AppUtils;
import app.data.AppointRecord;

import app.gallery.MediaThumbnails;

import com.melleza.firestore.DownloadCallback;
import com.melleza.firestore.StorageFileTransfer;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data2.DrawableIds;
import app.data2.ViewIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;

public class DoctorListAdapter extends BaseAdapter implements DownloadCallback {

    Context context;
    /**
     * Each element must be an AppointRecord, or the cast in getView throws.
     */
    private ArrayList items;
    private PopupWindow popup = null;
    private boolean showContacts;
    /**
     * Set by loadPrefs; when true, photos are fetched from storage if no local file exists yet.
     */
    private boolean cacheImages;

    public DoctorListAdapter(ArrayList data, Context ctx) {
        items = data;
        context = ctx;
        loadPrefs();
    }

    private void loadImage(ImageView photo, String imgUrl) {
        MediaThumbnails mediaThumbnails = new MediaThumbnails();
        try {
            mediaThumbnails.loadThumbnail(photo, imgUrl, context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return pos;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = view;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(LayoutIds.doctor_list_item, null);
        }

        ImageView myImageView = (ImageView) v.findViewById(ViewIds.doctor_photo);
        ImageView threeDotsImageView = (ImageView) v.findViewById(ViewIds.more_button);
        threeDotsImageView.setImageResource(android.R.drawable.ic_menu_more);

        // The placeholder is set first so that a reused row does not show the previous doctor's
        // photo while the new one loads.
        myImageView.setImageResource(DrawableIds.doctor_placeholder);

        TextView name = (TextView) v.findViewById(ViewIds.doctor_name);
        TextView special = (TextView) v.findViewById(ViewIds.doctor_special);
        TextView phoneNo = (TextView) v.findViewById(ViewIds.doctor_phone);

        AppointRecord obj = (AppointRecord) items.get(i);
        // A missing key makes getString throw, which skips the rest of this block; the row is
        // still returned, keeping the placeholder and any texts already set.
        try {
            JSONObject jo_values = obj.data;
            name.setText(jo_values.getString("name"));
            special.setText(jo_values.getString("special"));
            phoneNo.setText(context.getString(StringIds2.phone) + ": " + jo_values.getString("phoneNo"));

            final String phone = jo_values.getString("phoneNo");
            final String email = jo_values.getString("email");
            final String address = jo_values.getString("addressLatLng");
            String imgUrl = jo_values.getString("imgUrl");
            // onImageReady compares against this tag to drop results meant for a row that has
            // since been reused.
            myImageView.setTag(imgUrl);

            // The image string must be a JSON array whose first object maps key "0" to the image
            // name; that name is then checked as a local file path.
            if (!imgUrl.equals("") && !imgUrl.equals("[]")) {
                JSONArray ja_images = new JSONArray(imgUrl);
                JSONObject jo_imageDetails = ja_images.getJSONObject(0);
                String imageName = jo_imageDetails.getString("0");
                // Without caching the loader is called directly; with caching it is called only
                // once the file exists, otherwise a download is started and this adapter receives
                // the result.
                if (!cacheImages) {
                    loadImage(myImageView, imgUrl);
                } else {
                    boolean fileExists = (new File(imageName)).exists();
                    if (fileExists) {
                        loadImage(myImageView, imgUrl);
                    } else {
                        StorageFileTransfer storageFileTransfer = new StorageFileTransfer();
                        storageFileTransfer.loadImage(myImageView, imgUrl, imageName, this, context);
                    }
                }
            }

            ImageView finalThreedots = threeDotsImageView;
            final View finalV = v;
            threeDotsImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is cleared before each call, so showContactPopup always receives
                    // null and builds its own window.
                    if (popup != null) {
                        popup = null;
                    }
                    // "down" selects the fixed 160 px vertical offset in showContactPopup.
                    ContactActions.showContactPopup(finalV.getContext(), finalThreedots, popup, phone, email, address, "down");
                }
            });
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return v;
    }

    /**
     * Index 0 of the consent flags feeds showContacts and index 1 feeds cacheImages; the flags are
     * read only here, in the constructor.
     */
    private void loadPrefs() {
        boolean[] consentFlags = AppUtils.getConsentFlags(context);
        showContacts = consentFlags[0];
        cacheImages = consentFlags[1];
    }

    @Override
    public void onImageReady(final ImageView imageView, String storagePathName, boolean success) {
        if (!success) return;
        if (!storagePathName.equals(imageView.getTag())) return;

        loadImage(imageView, storagePathName);
    }
    @Override
    public void onDownloadFinished(boolean status) {
    }
}
