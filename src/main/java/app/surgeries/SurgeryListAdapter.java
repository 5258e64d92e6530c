/*
 * Feeds a ListView of AppointRecord items whose viewType picks one of three row layouts: 0 is a
 * header with a popup menu, 2 is a native ad, and any other value is a surgery row filled from the
 * record's JSONObject. At construction it gathers the viewType 1 records into printData, and the
 * header popup's print and send entries pass that array to PdfHandler in "many" mode. Each surgery
 * row's buttons pass a single record to PdfHandler, hand it to the fragment for editing, or store
 * its id, position and images in the fragment before the fragment shows a delete dialog.
 */
package app.surgeries;

import android.content.Context;
import android.content.Intent;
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

import app.data.AppUtils;
import app.data.AppointRecord;
import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.StyleIds2;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;
import app.radiology2.VisitListFragment;

import com.melleza.pdfH.PdfHandler;
import com.melleza.surgeries.ActivitySurgery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurgeryListAdapter extends BaseAdapter
{

    private LayoutInflater inflater;
    /**
     * Raw list of AppointRecord objects, cast on every access.
     */
    private ArrayList items;
    Context context;
    VisitListFragment fragment;
    private PopupWindow popup = null;
    /**
     * Built only in the constructor, so it reflects the items as they were when the adapter was
     * created.
     */
    JSONArray printData;


    public SurgeryListAdapter(ArrayList items, Context context, VisitListFragment fragment) {
        this.items = items;
        this.context = context;
        this.fragment=fragment;
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Needs items assigned first, because buildPrintData walks that list.
        buildPrintData();
    }


    /**
     * Header rows get the surgery icon and label, and each tap on the menu button drops the stored
     * popup reference and opens a new popup anchored to the row.
     */
    private void bindActionButton(View row, final ViewHolder holder) {
        holder.typeIcon.setImageResource(DrawableIds.surgeryIcon);
        holder.typeLabel.setText(StringIds2.surgeries);
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (popup != null) {
                    popup = null;
                }
                showPopup(row, holder.menuButton);
            }
        });
    }



    /**
     * Clearing the table first keeps a recycled row from keeping old thumbnails when
     * MediaThumbnails rebuilds the rows from the image list string.
     */
    private void loadImages(TableLayout tableImgs, View v, String strListImages) throws JSONException {
        tableImgs.removeAllViews();
        MediaThumbnails mt= new MediaThumbnails();
        mt.restoreRows(tableImgs, context, v, strListImages);

    }



    /**
     * The loop starts at index 1, so the first item is never collected, and only records with
     * viewType 1 are added.
     */
    private void buildPrintData() {
        printData = new JSONArray();
        //---- Build printData json array that has all visits
        for (int jj = 1; jj < items.size(); jj++) {
            final AppointRecord appoint = (AppointRecord)items.get(jj);
            if (appoint.viewType == 1) try {
                // put changes the record's own JSONObject, so every collected visit keeps "type"
                // set to "surg".
                printData.put(appoint.data.put("type", "surg"));
            } catch (JSONException e){ e.printStackTrace(); }
        }
    }

    /**
     * Inflates the popup menu layout, hides its edit entry and shows the popup above the menu
     * button, and its print and send entries each open PdfHandler with every collected visit.
     */
    public void showPopup(View anchorView, ImageButton menuButton) {
        // Inflate the popup layout
        LayoutInflater layoutInflater = (LayoutInflater) anchorView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(LayoutIds.popupRowMenu, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout print = popupView.findViewById(ViewIds.popPrint);
        LinearLayout send = popupView.findViewById(ViewIds.popSend);
        LinearLayout popEdit = popupView.findViewById(ViewIds.popEdit);
        popEdit.setVisibility(View.GONE);

        ImageView iconPrint =popupView.findViewById(ViewIds.iconPrint);
        ImageView iconSend =popupView.findViewById(ViewIds.iconSend);
        ImageView iconEdit =popupView.findViewById(ViewIds.iconEdit);

        // A background drawable together with setOutsideTouchable lets a touch outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(anchorView.getResources(), ""));
        popupWindow.setOutsideTouchable(true);

        // Estimated popup height, used as the vertical offset
        int yPos = iconPrint.getDrawable().getIntrinsicHeight() *5;
        // With 48 px icons the offset is 48*5 + 48 + 48 + 70 = 406, so the popup opens 406 px
        // above the bottom edge of the menu button and 35 px to its left.
        yPos = yPos + iconSend.getDrawable().getIntrinsicHeight() +
                  iconEdit.getDrawable().getIntrinsicHeight() + 70;
        popupWindow.setAnimationStyle(StyleIds2.popupAnimation);
        //                        x,   y
        popupWindow.showAsDropDown(menuButton, -35, -yPos);
        // Kept both here and in the fragment's popupMenu, so the fragment can reach the open
        // popup.
        popup = popupWindow;
        fragment.popupMenu = popupWindow;

        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Greys the chosen entry and closes the popup before opening PdfHandler with the
                // whole printData array in "many" mode.
                print.setBackgroundColor(0xFFCCCCCC);
                popupWindow.dismiss(); // Dismiss the popup window
                ActivitySurgery act = (ActivitySurgery) fragment.getActivity();
                Intent intent;
                intent = new Intent(act, PdfHandler.class);
                intent.putExtra("patientData", printData.toString());
                intent.putExtra("printMode", "many");
                act.startActivity(intent);
            }
        });
        //End of print --------------------------------------------------------

        //send (same as print but with parameter
        send.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                send.setBackgroundColor(0xFFCCCCCC);
                popupWindow.dismiss(); // Dismiss the popup window
                ActivitySurgery act = (ActivitySurgery) fragment.getActivity();
                Intent intent;
                intent = new Intent(act, PdfHandler.class);
                //send data to PdfHandler module
                intent.putExtra("patientData", printData.toString());
                // The "doIndex" extra set to "send" is the only difference from the print entry.
                intent.putExtra("doIndex", "send");
                intent.putExtra("printMode", "many");
                act.startActivity(intent);
            }
        });
        //End of send --------------------------------------------------------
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
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Three types match viewType 0, 1 and 2, and ListView needs every value from
        // getItemViewType to fall in the range 0 to 2.
        return 3;
    }

    @Override
    public int getItemViewType(final int position)
    {
        AppointRecord ap = (AppointRecord) items.get(position);
        return ap.viewType ;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;
        int type = getItemViewType(position);

        // A new row inflates the layout for its type, looks up its views once and stores the
        // holder as the tag, and since ListView recycles only views of the same type, the tag
        // matches later. Ad rows store an empty holder.
        if ( convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case 0:
                    convertView = inflater.inflate(LayoutIds.rowListHeader, null); // First layout
                    holder.typeIcon = (ImageButton) convertView.findViewById(ViewIds.headerIcon);
                    holder.typeLabel =  (TextView) convertView.findViewById(ViewIds.headerLabel);
                    holder.menuButton = (ImageButton) convertView.findViewById( ViewIds.headerMenu);
                    break;
                case 2:
                    convertView = inflater.inflate(LayoutIds.rowNativeAd, null); // Second layout  NATIVE ADS
                    break;
                default:
                    convertView = inflater.inflate(LayoutIds.rowSurgery, null); // default layout

                    holder.dateText = (TextView) convertView.findViewById(ViewIds.surgDate);
                    holder.titleText = (TextView) convertView.findViewById(ViewIds.surgTitle);
                    holder.reportText = (TextView) convertView.findViewById(ViewIds.surgReport);
                    holder.doctorLayout =(LinearLayout)convertView.findViewById(ViewIds.doctorLayout);
                    holder.doctorText = (TextView) convertView.findViewById(ViewIds.doctorName);
                    holder.printButton = (Button)convertView.findViewById( ViewIds.printButton);
                    holder.placeLayout = (LinearLayout) convertView.findViewById( ViewIds.placeLayout);
                    holder.placeText = (TextView) convertView.findViewById( ViewIds.placeName);
                    holder.editButton = (Button) convertView.findViewById( ViewIds.editButton);
                    holder.selectButton = (Button) convertView.findViewById( ViewIds.deleteButton);
                    holder.printSendButton = (Button) convertView.findViewById( ViewIds.printSendButton);
                    holder.imagesTable = (TableLayout) convertView.findViewById( ViewIds.imagesTable);
            }
            convertView.setTag(holder);
        }
        else { holder = (ViewHolder) convertView.getTag(); }

        // Header and ad rows return early, so only surgery rows reach the data binding below.
        if (type == 0) {bindActionButton(convertView, holder); return convertView;}
        if (type == 2) { // Ads
            AppUtils.showNativeAd(convertView, context, this.fragment, false);
            return convertView; }

        final AppointRecord appoint = (AppointRecord) items.get(position);
        try {
            // Each getString throws JSONException for a missing key, which skips the rest of the
            // binding, but the button listeners below are still set.
            JSONObject paData=appoint.data;
            AppUtils apputils = new AppUtils();


            holder.dateText.setText("" +  apputils.formatDisplayDate(context, paData.getString("visitDate") ));
            holder.titleText.setText( paData.getString("surgTitle") );
            holder.reportText.setText( paData.getString("surgRep") );

            // Both branches set the visibility, because a recycled row may still be hidden from an
            // earlier record.
            if (paData.getString("doctorName").isEmpty()) { holder.doctorLayout.setVisibility(View.GONE);}
            else {
                holder.doctorLayout.setVisibility(View.VISIBLE);
                holder.doctorText.setText(paData.getString("doctorName"));
            }

            if (paData.getString("placeName").isEmpty()) { holder.placeLayout.setVisibility(View.GONE);}
            else {
                holder.placeLayout.setVisibility(View.VISIBLE);
                holder.placeText.setText(paData.getString("placeName"));
            }

            String strListImages = paData.getString("imgUrl");
            // An empty imgUrl skips loading and only clears the thumbnails a recycled row may
            // still show.
            if ( ! strListImages.equals("") )
                loadImages(holder.imagesTable, convertView, strListImages);
            else holder.imagesTable.removeAllViews();

        } catch (JSONException e) {e.printStackTrace();}



        //            >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>    PRINT Button   <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        holder.printButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick (View v)
            {
                // Marks the record as "surg" and sends only this visit's JSON to PdfHandler, with
                // no printMode extra.
                try{ appoint.data.put("type", "surg"); }catch (JSONException e){e.printStackTrace(); }
                ActivitySurgery act = (ActivitySurgery)  fragment.getActivity();
                Intent intent;
                intent = new Intent(act, PdfHandler.class);
                //send data to PdfHandler module
                intent.putExtra("patientData", appoint.data.toString());
                act.startActivity(intent);
            }
        });
        //            >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>    PRINT & SEND Button   <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        holder.printSendButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick (View v)
            {
                // Same as the print button but adds "doIndex" set to "send".
                try{ appoint.data.put("type", "surg"); }catch (JSONException e){e.printStackTrace(); }
                ActivitySurgery act = (ActivitySurgery)  fragment.getActivity();
                Intent intent;
                intent = new Intent(act, PdfHandler.class);
                //send data to PdfHandler module
                intent.putExtra("patientData", appoint.data.toString());
                intent.putExtra("doIndex", "send");
                act.startActivity(intent);
            }
        });

        //            >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>    EDIT Button   <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                VisitListFragment mv = fragment;
                    // Acts only when the fragment has a listener; the record is placed in the
                    // activity's pagerAdapter.surgeryData before onEdit, so the editor can read
                    // it.
                    if (mv.listener != null) {
                        ActivitySurgery act = (ActivitySurgery) mv.getActivity();
                        act.pagerAdapter.surgeryData = appoint.data;
                        System.out.println("<><><><><><><><><><><><><><><>" + appoint.data );
                        fragment.listener.onEdit();
                    }
            }
        });


        //            >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>    DELETE Button   <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
        holder.selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                try {
                    // The fragment needs surgID, position and imgUrl before showDeleteDialog; if
                    // surgID is missing, the dialog is not shown.
                    fragment.selectedId = appoint.data.getString("surgID");
                    fragment.selectedPosition = position;
                    fragment.imageUrlsJson=appoint.data.getString("imgUrl");
                    fragment.showDeleteDialog();
                } catch (JSONException e) {
                    e.printStackTrace(); }
            }
        });


        return convertView;
    }

    // Create a holder Class to contain inflated xml file elements
    public static class ViewHolder {
        /**
         * Header rows use typeIcon, typeLabel and menuButton, surgery rows use the other fields,
         * and ad rows use none.
         */
        public TextView dateText;
        public TextView titleText;
        public TextView reportText;
        public ImageButton typeIcon;
        public LinearLayout doctorLayout;
        public TextView doctorText;
        public Button printButton;
        public LinearLayout placeLayout;
        public TextView placeText;
        public Button editButton;
        public Button selectButton;
        public Button printSendButton;
        public TableLayout imagesTable;

        TextView typeLabel;
        ImageButton menuButton;
    }

}
