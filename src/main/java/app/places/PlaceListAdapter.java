/*
 * A ListView adapter that shows one row per place, with its name, phone line, thumbnail and an
 * options icon. Each row's data is the JSON object held in an AppointRecord. The thumbnail is
 * loaded straight from the image list, or from a local file when one exists. When the file is
 * missing, it is fetched through StorageFileTransfer, which calls back onImageReady. The options
 * icon opens a contact popup for the row's phone, email and location.
 */
package app.places;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melleza.firestore.DownloadCallback;
import com.melleza.firestore.StorageFileTransfer;

import app.data.AppUtils;
import app.data.AppointRecord;
import app.doctor.ContactActions;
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

// The ListView adapter for Place names
public class PlaceListAdapter extends BaseAdapter implements DownloadCallback {
    /**
     * Elements must be AppointRecord objects, because getView casts each one.
     */
    private ArrayList items;
    private PopupWindow popupWindow = null;
    Context context;
    private boolean showImages, useLocalImages;

    public PlaceListAdapter(ArrayList items, Context context) {
        this.items = items;
        this.context = context;
        loadImagePreferences();
    }

    // load thumbnails
    private void loadThumbnail(ImageView imageView, String strImageArray) {
        MediaThumbnails gallery = new MediaThumbnails();
        try {
            gallery.loadThumbnail(imageView, strImageArray, context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the first two consent flags, so the array must hold at least two values. The second
     * flag decides whether local files are checked first.
     */
    private void loadImagePreferences() {
        boolean[] conSet = AppUtils.getConsentFlags(context);
        boolean isImgShownWifi = conSet[0];
        boolean isImgShownMobData = conSet[1];

        showImages = isImgShownWifi;
        useLocalImages = isImgShownMobData;
    }

    /**
     * Download callback. It loads the thumbnail only on the first view, and only if the
     * ImageView's tag still equals this image list. A recycled row now showing another place has a
     * different tag and is skipped.
     */
    @Override
    public void onImageReady(ImageView imageView, String imageArrayJson, boolean isFirstView) {
        if (isFirstView == false) return;
        if (!imageArrayJson.equals(imageView.getTag())) return;
        loadThumbnail(imageView, imageArrayJson);
    }

    @Override
    public void onDownloadFinished(boolean isAllTaskFinished) {
        // No action needed for list view
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids are not stable if the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // Reuses a recycled row when one is given and inflates a new one only when needed, without
        // attaching it to the parent.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(LayoutIds.list_placenames, null);
        }

        ImageView thumbnailImg = (ImageView) view.findViewById(ViewIds.listplaceiv_thumbnail);
        ImageView optionImg = (ImageView) view.findViewById(ViewIds.listplaceiv_options);

        // Resets to the default picture so a recycled row does not keep the previous place's
        // thumbnail while the new one loads.
        thumbnailImg.setImageResource(DrawableIds.profile);

        final ImageView moreOptions = optionImg;
        int optionDrawable = android.R.drawable.ic_menu_more;
        moreOptions.setImageResource(optionDrawable);

        TextView txtName = (TextView) view.findViewById(ViewIds.listplacename_name);
        TextView txtSpecial = (TextView) view.findViewById(ViewIds.listplacename_phone);

        final View listItemView = view;
        AppointRecord placeItem = (AppointRecord) getItem(i);

        try {
            JSONObject placeJson = placeItem.data;
            txtName.setText(placeJson.getString("name"));

            // show phone number
            String patientPhone = context.getString(StringIds2.phone_label) + ": " + placeJson.getString("phoneNo");
            txtSpecial.setText(patientPhone);
            
            final String phoneNo = placeJson.getString("phoneNo");
            final String email = placeJson.getString("email");
            final String addressLatLng = placeJson.getString("addressLatLng");
            final String imgUrl = placeJson.getString("imgUrl");
            // The tag is set before any load starts so onImageReady can detect rows that were
            // recycled during a download.
            thumbnailImg.setTag(imgUrl);
            // Rows with no images, either an empty string or an empty array, keep the default
            // picture.
            if (!imgUrl.equals("") && !imgUrl.equals("[]")) {
                // parse imgUrl to get the first image's local path
                JSONArray imageJson = new JSONArray(imgUrl);
                // The first image object stores its local file path under key "0".
                String fileName = imageJson.getJSONObject(0).getString("0");
                // load thumbnail
                if (!useLocalImages) {
                    loadThumbnail(thumbnailImg, imgUrl);
                } 
                else {
                    // check if image exists in local storage
                    File imgFile = new File(fileName);
                    if (imgFile.exists()) {
                        loadThumbnail(thumbnailImg, imgUrl);
                    } 
                    else {
                        // image not in local storage, so load it through the storage transfer
                        StorageFileTransfer storageInstance = new StorageFileTransfer();
                        // This adapter is passed as the callback, so the finished download arrives
                        // in onImageReady.
                        storageInstance.loadImage(thumbnailImg, imgUrl,
                                fileName, this, context);
                    }
                }
            }

            final ImageView viewImg = optionImg;
            moreOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (popupWindow != null) {
                        popupWindow = null;
                    }

                    String toDirection = "down";
                    String addressContact = phoneNo;

                    // The popup is anchored on the options icon, opens downward, and gets the
                    // phone number as its contact value.
                    ContactActions.showContactPopup(listItemView.getContext(), viewImg, 
                            popupWindow,addressContact,email,addressLatLng, toDirection); 
                    
                }
            });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }
}
