/*
 * Renders the visit list in three row kinds chosen by each record's viewType. Type 0 is a header
 * whose menu opens a popup to print or send every radiology record at once. Type 2 is an ad row.
 * Every other type is a radiology visit whose fields and thumbnails come from the record's data
 * JSON. Per-row buttons pass that JSON to PdfHandler through an Intent, hand it to the pager for
 * editing, or copy its id, image list and position into the VisitListFragment before asking it to
 * confirm a delete. The bulk print/send array is built once in the constructor, so it reflects the
 * list as it was at that moment.
 */
package app.radiology2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import com.melleza.ActivityRad;
import com.melleza.pdfH.PdfHandler;

import app.data.AppUtils;
import app.data.AppointRecord;
import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.StyleIds2;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList items;

    /**
     * The last popup opened from the header; it is also handed to the fragment's popupMenu field.
     */
    private PopupWindow popupWindow = null;

    Context context;
    private boolean preferenceFlagOne, preferenceFlagTwo;
    /**
     * The data objects of all type-1 records, each tagged with "type" = "rad"; sent as patientData
     * by the popup's print and send items.
     */
    JSONArray radItemsJson;
    VisitListFragment visitFragment;

    /**
     * The records list is kept by reference, not copied. context must be assigned before
     * loadPreferences and buildPatientData run, because both read through it.
     */
    public VisitAdapter(ArrayList records, Context ctx, VisitListFragment prescriFragment) {
        items = records;
        context = ctx;

        visitFragment = prescriFragment;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        loadPreferences();
        buildPatientData();
    }

    /**
     * Clears the table first so that a recycled row does not stack new thumbnails on top of old
     * ones; MediaThumbnails then fills it from the url list.
     */
    private void loadImagesInto(TableLayout tLayout, View mainView, String url) throws JSONException {
        tLayout.removeAllViews();
        MediaThumbnails mt = new MediaThumbnails();
        mt.restoreRows(tLayout, context, mainView, url);
    }
    /**
     * Cached child views for one row. Header rows fill only the header fields, data rows only the
     * data fields, and ad rows none.
     */
    public static class ViewHolder {
        public TextView dateText, radTitle, radReport, placeName, doctorName;

        TextView headerText;
        ImageButton headerMenuButton;

        public TableLayout imageTable;
        public ImageButton headerIcon;
        public LinearLayout doctorRow, placeRow;
        public Button printButton, selectButton, moreButton, sendButton;
    }
    /**
     * Runs on every bind of the header, so the icon, title and click listener are reapplied to
     * recycled header views; the menu button is looked up again from the row.
     */
    private void bindActionRow(View row, ViewHolder holder){
        holder.headerIcon.setImageResource(DrawableIds.headerIcon);
        holder.headerMenuButton = row.findViewById(ViewIds.headerMenuButton);

        holder.headerText.setText(StringIds2.headerTitle);

        holder.headerMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow = null; // Reset the popup
                }
                showPopupMenu(row, holder.headerMenuButton);
            }
        });
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay with a record when the list changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3; // one for header, one for ad, one for data
    }

    @Override
    public int getItemViewType(int position) {
        // ListView requires this to lie in 0..getViewTypeCount()-1, so every record's viewType
        // must be 0, 1 or 2.
        return ((AppointRecord) items.get(position)).viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        ViewHolder holder;

        // ListView recycles only views of the same type, so a reused convertView already carries a
        // holder whose fields match its layout.
        if (convertView == null) {
            holder = new ViewHolder();

            if (type == 0) {
                convertView = inflater.inflate(LayoutIds.listHeader, null);
                holder.headerIcon = convertView.findViewById(ViewIds.headerIcon);
                holder.headerText = convertView.findViewById(ViewIds.headerText);
                holder.headerMenuButton = convertView.findViewById(ViewIds.headerMenuButton);
            } else if (type == 2) {
                convertView = inflater.inflate(LayoutIds.adRow, null);

            }else {
                convertView = inflater.inflate(LayoutIds.radiologyRow, null);

                holder.dateText = (TextView) convertView.findViewById(ViewIds.dateText);
                holder.radTitle = (TextView) convertView.findViewById(ViewIds.radTitle);
                holder.radReport = (TextView) convertView.findViewById(ViewIds.radReport);

                holder.doctorRow = (LinearLayout) convertView.findViewById(ViewIds.doctorRow);
                holder.doctorName = (TextView) convertView.findViewById(ViewIds.doctorName);
                holder.placeRow = (LinearLayout) convertView.findViewById(ViewIds.placeRow);
                holder.placeName = (TextView) convertView.findViewById(ViewIds.placeName);

                holder.printButton = (Button) convertView.findViewById(ViewIds.printButton);
                holder.selectButton = (Button) convertView.findViewById(ViewIds.selectButton);
                holder.moreButton = (Button) convertView.findViewById(ViewIds.moreButton);
                holder.sendButton = (Button) convertView.findViewById(ViewIds.sendButton);

                holder.imageTable = (TableLayout) convertView.findViewById(ViewIds.imageTable);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Header and ad rows return here; only data rows go on to JSON binding and the button
        // listeners.
        if (type == 0) {
            bindActionRow(convertView, holder);
            return convertView;
        } else if (type == 2) {
            AppUtils.showNativeAd(convertView, context, visitFragment, false );
            return convertView;
        }

        // The listeners below capture this record and this position, so each click acts on the row
        // as it was bound.
        AppointRecord record = (AppointRecord) items.get(position);

        // getString throws when a key is missing, which stops binding at that field; the button
        // listeners are still attached afterwards.
        try {
            JSONObject D1 = null;
            D1 = record.data;

            AppUtils au = new AppUtils();
            holder.dateText.setText("" + au.formatDisplayDate(context, D1.getString("visitDate")));

            holder.radTitle.setText(D1.getString("radTitle"));
            holder.radReport.setText(D1.getString("radRep"));

            // Visibility is set in both branches because a recycled row may still have the row
            // hidden from an earlier record.
            if (D1.getString("doctorName").isEmpty()) {
                holder.doctorRow.setVisibility(View.GONE);
            } else {
                holder.doctorRow.setVisibility(View.VISIBLE);
                holder.doctorName.setText(D1.getString("doctorName"));
            }

            if (D1.getString("placeName").isEmpty()) {
                holder.placeRow.setVisibility(View.GONE);
            } else {
                holder.placeRow.setVisibility(View.VISIBLE);
                holder.placeName.setText(D1.getString("placeName"));
            }

            String imageUrlList = D1.getString("imgUrl");

            // An empty string skips the reload; the table is cleared instead, so a recycled row
            // drops the previous record's thumbnails.
            if (!imageUrlList.equals("")) {
                loadImagesInto(holder.imageTable, convertView, imageUrlList);
            } else {
                holder.imageTable.removeAllViews();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Tags the record's own JSON with type "rad", then opens PdfHandler with it serialized.
        // The cast requires the fragment to be hosted by ActivityRad.
        holder.printButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    record.data.put("type", "rad");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
               ActivityRad activity = (ActivityRad) visitFragment.getActivity();

                        Intent intent;

                        intent = new Intent(activity, PdfHandler.class);

                        intent.putExtra("patientData", record.data.toString());
                        activity.startActivity(intent);

            }
        });

        // Same as print, plus doIndex "send" for PdfHandler.
        holder.sendButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    record.data.put("type", "rad");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ActivityRad activity = (ActivityRad) visitFragment.getActivity();

                 Intent intent;

                 intent = new Intent(activity, PdfHandler.class);

                intent.putExtra("patientData", record.data.toString());
                intent.putExtra("doIndex", "send");
                activity.startActivity(intent);

            }
        });

        // Acts only when a listener was given (newInstance sets one). The record must be stored in
        // the pager adapter before onEdit, which is what shows the edit page.
        holder.selectButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (visitFragment.listener != null) {
                    ((ActivityRad) visitFragment.getActivity()).pagerAdapter.visitData = record.data;
                    System.out.println("<><><><><><><><><><><><><><><>"+record.data);
                    visitFragment.listener.onEdit();
                }
            }
        });

        // Copies the record's id, raw imgUrl JSON and visibleItems index into the fragment, which
        // reads them in applyAction once the dialog is confirmed. A missing key skips the dialog.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    visitFragment.selectedId = record.data.getString("radID");
                    visitFragment.imageUrlsJson = record.data.getString("imgUrl");
                    visitFragment.selectedPosition = position;
                    visitFragment.showDeleteDialog();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        return convertView;
    }

    /**
     * The first consent flag goes into preferenceFlagTwo and the second into preferenceFlagOne.
     */
    private void loadPreferences() {
        boolean[] val = AppUtils.getConsentFlags(context);
        preferenceFlagTwo = val[0];
        preferenceFlagOne = val[1];
    }


    /**
     * Starts at index 1 because loadVisits puts the header at index 0, and it keeps only viewType
     * 1, which drops ad rows. JSONObject.put returns the same object, so the array holds the
     * records' own data, now tagged. Example: [header, A, ad, B] gives [A, B].
     */
    private void buildPatientData() {

        radItemsJson = new JSONArray();

        for (int i = 1; i < items.size(); i++) {

            AppointRecord obj1 = (AppointRecord) items.get(i);

            if (obj1.viewType==1) {
                try {
                    radItemsJson.put(obj1.data.put("type", "rad"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a fresh popup on each call and shows it above the header's menu button, with the info
     * item hidden.
     */
    public void showPopupMenu(View anchorView, ImageButton moreButton) {
        LayoutInflater inflater = (LayoutInflater) anchorView.getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(LayoutIds.printPopup, null);

        // Create PopupWindow
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        final PopupWindow popup = new PopupWindow(popupView, width, height);
        LinearLayout printLayout = (LinearLayout) popupView.findViewById(ViewIds.printLayout);
        LinearLayout sendLayout = (LinearLayout) popupView.findViewById(ViewIds.sendLayout);

        LinearLayout infoLayout = popupView.findViewById(ViewIds.infoLayout);
        infoLayout.setVisibility(View.GONE);

        ImageView printImg = popupView.findViewById(ViewIds.printIcon);
        ImageView sendImg = popupView.findViewById(ViewIds.sendIcon);
        ImageView infoImg = popupView.findViewById(ViewIds.infoIcon);

        // A background drawable together with setOutsideTouchable lets a touch outside the popup
        // dismiss it.
        popup.setBackgroundDrawable(new BitmapDrawable(anchorView.getResources(), ""));

        popup.setOutsideTouchable(true);

        // Calculate height offset based on icon height
        int totalIconHeight = (sendImg.getDrawable().getIntrinsicHeight()) +
                (printImg.getDrawable().getIntrinsicHeight()) +
                (printImg.getDrawable().getIntrinsicHeight()) +
                (printImg.getDrawable().getIntrinsicHeight()) +
                (printImg.getDrawable().getIntrinsicHeight()) +
                (printImg.getDrawable().getIntrinsicHeight() ) +
                (infoImg.getDrawable().getIntrinsicHeight()) + 70;

        popup.setAnimationStyle(StyleIds2.popupAnimation);
        // The y offset is the sum of the send icon height, five print icon heights, the info icon
        // height and 70. With 48 px icons that is 7 × 48 + 70 = 406, so the popup sits 406 px
        // above and 35 px left of the button's bottom-left corner.
        popup.showAsDropDown(moreButton, -35, -totalIconHeight);

        // Stored in both the adapter and the fragment, so either can reach the open popup.
        popupWindow = popup;
        visitFragment.popupMenu = popupWindow;
        // Set click listeners on buttons
        printLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printLayout.setBackgroundColor(Color.LTGRAY);
                popup.dismiss();

                        Intent intent;
                    ActivityRad activity = (ActivityRad) visitFragment.getActivity();

                    intent = new Intent(activity, PdfHandler.class);

                    intent.putExtra("patientData", radItemsJson.toString());
                    intent.putExtra("printMode", "many");
                    activity.startActivity(intent);

            }
        });
        // Same as bulk print, plus doIndex "send".
        sendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLayout.setBackgroundColor(Color.LTGRAY);
                popup.dismiss();
                    ActivityRad activity = (ActivityRad) visitFragment.getActivity();

                        Intent intent;

                    intent = new Intent(activity, PdfHandler.class);

                    intent.putExtra("patientData", radItemsJson.toString());
                    intent.putExtra("doIndex", "send");
                    intent.putExtra("printMode", "many");
                    activity.startActivity(intent);

            }
        });
    }
}
