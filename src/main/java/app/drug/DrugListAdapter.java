/*
 * Binds a list of AppointRecord items into three kinds of rows: a print header, an ad slot, and a
 * drug visit card that lists each drug entry of that visit with its note, doctor, place and
 * attached images. getView inflates a layout by view type, caches child views in a DrugRowHolder
 * through the view tag, and rebinds data and click listeners on every call, so a recycled row acts
 * on the record it now shows. Row buttons hand a record's JSON entries to PdfHandler for viewing
 * or sending, to the activity's pager adapter for editing, or to the host fragment for deletion.
 * The header's popup prints or sends all drug visits at once, using the arrays that buildTestList
 * collects in the constructor.
 */
package app.drug;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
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
import android.widget.TableRow;
import android.widget.TextView;

import com.melleza.ActivityDrug;
import com.melleza.activities.DiscountCard;
import com.melleza.pdfH.PdfHandler;

import app.data.AppUtils;
import app.data.AppointRecord;
import app.data.FileOpener;
import app.data.StorageUtils;
import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.StyleIds2;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;
import app.radiology2.VisitListFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrugListAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    Context context;
    /**
     * Records shown by the list; each element is cast to AppointRecord, and buildTestList treats
     * index 0 as the header row.
     */
    private ArrayList items;
    /**
     * Top padding in pixels for each drug line; getView recomputes it from screen density before
     * addDrugRow reads it.
     */
    int padding;

    VisitListFragment host;
    private PopupWindow popupWindow=null;

    /**
     * Entries arrays of every non-ad record after index 0, in list order; filled by buildTestList
     * and read by both actions of the header popup.
     */
    private ArrayList testArrays;

    public DrugListAdapter(ArrayList items,Context context,VisitListFragment host) {
        this.items=items;
        this.context=context;
        this.host=host;
        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // buildTestList runs only here, so testArrays reflects the items present when the adapter
        // is constructed.
        buildTestList();
    }


    @Override
    public int getViewTypeCount() {
        // Type 0 is the header and 2 an ad slot; any other value falls through to the drug-row
        // layout in getView.
        return 3;
    }


    /**
     * Cached child views for one row: header rows fill printButton, titleText and menuButton, ad
     * rows fill nothing, and drug rows fill every field except printButton and titleText.
     */
    public static class DrugRowHolder{

        public ImageButton printButton;
        TextView titleText;
        ImageButton menuButton;
        Button selectButton, deleteButton, viewButton, sendButton;
        LinearLayout noteLayout, doctorLayout, placeLayout, drugRowsLayout;
        TextView noteText, doctorText, placeText, dateText;
        TableLayout imageTable;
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
        // Ids are positions, so an item's id changes when earlier items are inserted or removed.
        return position;
    }


    @Override
    public int getItemViewType(int position) {
        // The record's viewType field selects the layout; it must be below getViewTypeCount().
        return ((AppointRecord)items.get(position)).viewType;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view=convertView;
        AppointRecord testRecord;
        DrugRowHolder holder;
        // The type picks both the layout inflated and the binding branch below; the list hands
        // back a convertView of the same type because getItemViewType and getViewTypeCount are
        // declared.
        int type = getItemViewType(position);

        if(view==null){
            holder=new DrugRowHolder();
            if(type==0){
                view=inflater.inflate(LayoutIds.header_row,null);
                holder.printButton = (ImageButton)view.findViewById(ViewIds.header_icon);
                holder.titleText = (TextView)view.findViewById(ViewIds.header_title);
                holder.menuButton = (ImageButton)view.findViewById(ViewIds.menu_button);
            } else if(type == 2){
                view=inflater.inflate(LayoutIds.ad_row,null);
            } else{
                view=inflater.inflate(LayoutIds.drug_row,null);
                holder.menuButton = (ImageButton)view.findViewById(ViewIds.menu_button);
                holder.selectButton = (Button) view.findViewById(ViewIds.select_button);
                holder.deleteButton = (Button) view.findViewById(ViewIds.delete_button);
                holder.viewButton = (Button) view.findViewById(ViewIds.view_button);
                holder.sendButton = (Button) view.findViewById(ViewIds.send_button);
                holder.noteLayout = (LinearLayout) view.findViewById(ViewIds.note_layout);
                holder.noteText = (TextView) view.findViewById(ViewIds.note_text);
                holder.doctorLayout = (LinearLayout) view.findViewById(ViewIds.doctor_layout);
                holder.doctorText = (TextView) view.findViewById(ViewIds.doctor_text);
                holder.placeLayout = (LinearLayout) view.findViewById(ViewIds.place_layout);
                holder.placeText = (TextView) view.findViewById(ViewIds.place_text);
                holder.dateText = (TextView) view.findViewById(ViewIds.date_text);
                holder.drugRowsLayout = (LinearLayout) view.findViewById(ViewIds.drug_rows_layout);
                holder.imageTable = (TableLayout) view.findViewById(ViewIds.image_table);
            }

            // Keeping the holder in the tag lets later calls with a recycled view skip the
            // findViewById lookups.
            view.setTag(holder);
        }else{
            holder=(DrugRowHolder)view.getTag();
        }


        if(type==0){
            bindHeader(view,holder);
            return view;
        }

        if(type==2) {
            // Ad rows carry no record data; AppUtils.showNativeAd fills the slot and no listeners
            // are set.
            AppUtils.showNativeAd(view, context,host,true);
            return view;
        }

        DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
        // Converts 15 dp to pixels with rounding: density 2.0 gives 30.5, truncated to 30; density
        // 1.5 gives 23. It is set before the entry loop because addDrugRow reads it.
        padding = (int) (15 * metrics.density + 0.5f);

        // A recycled row still holds the drug lines of the record it last showed, so they are
        // cleared before this record's lines are added.
        holder.drugRowsLayout.removeAllViews();

        testRecord=(AppointRecord)items.get(position);


        // Reset to visible because a recycled row may have hidden them for an earlier record whose
        // fields were empty.
        holder.noteLayout.setVisibility(View.VISIBLE);
        holder.doctorLayout.setVisibility(View.VISIBLE);
        holder.placeLayout.setVisibility(View.VISIBLE);

        // Each entry adds one drug line, while the note, doctor, place and images are read from
        // the first entry alone. A JSONException on one entry is printed and the loop moves on to
        // the next.
        for(int j=0;j< testRecord.entries.length();j++){
            try {
                JSONObject person = testRecord.entries.getJSONObject(j);
                // addDrugRow also sets dateText on each call, so the date shown is that of the
                // last entry that parses.
                addDrugRow(holder.drugRowsLayout, view, person, holder.dateText);
                if(j==0){
                    if(person.getString("note").isEmpty()){
                        holder.noteLayout.setVisibility(View.GONE);
                    }else{
                        holder.noteText.setText(person.getString("note"));
                    }
                    if(person.getString("doctorName").equals("")){
                        holder.doctorLayout.setVisibility(View.GONE);
                    }else{
                        holder.doctorText.setText(person.getString("doctorName"));
                    }
                    if(person.getString("placeName").isEmpty()){
                        holder.placeLayout.setVisibility(View.GONE);
                    }else{
                        holder.placeText.setText(person.getString("placeName"));
                    }

                    // imgUrl holds the string that showImages passes to
                    // MediaThumbnails.restoreRows; the table is cleared even when it is empty so a
                    // recycled row shows no earlier thumbnails.
                    String imageUrl = person.getString("imgUrl");
                    holder.imageTable.removeAllViews();
                    if(!imageUrl.equals("")){
                        showImages(holder.imageTable, view, imageUrl);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final View rowView = view;
        // Listeners are replaced on every bind, so each closure captures this call's testRecord
        // and position rather than those of the row's earlier record.
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupWindow!=null)popupWindow=null;
                showCardPopup(rowView, holder.menuButton);
            }
        });


        // Opens PdfHandler with the whole visit's entries serialized as JSON and type "drug"; the
        // send button below builds the same intent plus doIndex "send".
        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                final ActivityDrug activityRoot = (ActivityDrug)host.getActivity();
                intent = new Intent(activityRoot, PdfHandler.class);

                intent.putExtra("patientData", testRecord.entries.toString());
                intent.putExtra("type", "drug");
                activityRoot.startActivity(intent);

            }
        });

        holder.sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent;
                final ActivityDrug activityRoot = (ActivityDrug)host.getActivity();
                intent = new Intent(activityRoot, PdfHandler.class);

                intent.putExtra("patientData", testRecord.entries.toString());
                intent.putExtra("type", "drug");
                intent.putExtra("doIndex","send");
                activityRoot.startActivity(intent);

            }
        });

        holder.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("mListener======================" + host.listener);

                // Editing needs a listener on the host; without one the click does nothing. The
                // entries are placed on the activity's pagerAdapter first, so they are in place by
                // the time onEdit runs.
                if (host.listener != null) {
                    final ActivityDrug activityRoot = (ActivityDrug)host.getActivity();
                    activityRoot.pagerAdapter.patientData = testRecord.entries;
                    host.listener.onEdit();
                }
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {
                    String ids = "";
                    String imageUrl = "";
                    // Builds a comma-separated list of quoted drug IDs over every entry, so IDs 7
                    // and 9 give "'7','9'", and keeps the first entry's imgUrl.
                    for (int j = 0; j < testRecord.entries.length(); j++) {
                        JSONObject person = testRecord.entries.getJSONObject(j);
                        if (ids.equals(""))
                            ids += "'" + person.getString("drugID") + "'";
                        else
                            ids += "," + "'" + person.getString("drugID") + "'";
                        if (j == 0) {
                            imageUrl = person.getString("imgUrl");
                        }
                    }

                    // Selection state is handed to the host before showDeleteDialog is called; a
                    // JSONException in the loop above leaves these fields untouched and no dialog
                    // is shown.
                    host.selectedId = ids;
                    host.selectedPosition = position;
                    host.imageUrlsJson = imageUrl;
                    host.showDeleteDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    /**
     * Appends one horizontal line, a drug icon plus "name  dose", to drugRowsLayout and overwrites
     * dateText with this entry's visitDate as formatted by AppUtils. A missing key throws
     * JSONException back to getView's loop before the line is added.
     */
    private void addDrugRow(LinearLayout drugRowsLayout, View view, JSONObject person, TextView dateText) throws JSONException {
        String visitDate = person.getString("visitDate");

        AppUtils appUtils = new AppUtils();
        dateText.setText(appUtils.formatDisplayDate(context, visitDate));


        ImageView imageView = new ImageView(view.getContext());
        imageView.setImageResource(DrawableIds.drug_icon);

        TextView drugText = new TextView(view.getContext());
        drugText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        drugText.setTextAppearance(view.getContext(), android.R.style.TextAppearance_Medium);
        drugText.setText(person.getString("drugName") + "  " + person.getString("drugDose"));

        LinearLayout layout = new LinearLayout(view.getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(lp);
        // The padding computed in getView separates consecutive drug lines.
        layout.setPadding(0, padding, 0, 0);
        layout.addView(imageView);
        layout.addView(drugText);

        drugRowsLayout.addView(layout);

    }

    /**
     * Header rows have no record; their menu opens the print popup anchored on this row.
     */
    private void bindHeader(View row, DrugRowHolder holder) {
        holder.printButton.setImageResource(DrawableIds.print_icon);
        holder.titleText.setText(StringIds2.print_header);

        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupWindow!=null)popupWindow=null;
                showPrintPopup(row, holder.menuButton);
            }
        });
    }

    /**
     * Clears the thumbnail table and refills it from the image string through a new
     * MediaThumbnails.
     */
    private void showImages(TableLayout imageTable, View view, String imageUrlsJson) throws JSONException{
        imageTable.removeAllViews();
        MediaThumbnails mediaThumbnails=new MediaThumbnails();
        mediaThumbnails.restoreRows(imageTable, context, view, imageUrlsJson);
    }


    /**
     * Adds one extra per collected array, keyed testNo0, testNo1 and so on; three arrays give
     * testNo0 to testNo2.
     */
    private void putTestNumbers(Intent intent){
        for(int i=0;i<testArrays.size();i++){
            intent.putExtra("testNo"+i,((JSONArray)testArrays.get(i)).toString());
        }
    }

    private void buildTestList() {

        // With no items at all it returns before testArrays is created.
        if(items.size()==0){
            return;
        }

        testArrays =new ArrayList();

        // the first item is the header row, ad rows are skipped
        for(int i=1; i<items.size(); i++){

            if(((AppointRecord)items.get(i)).viewType!=2) {
                JSONArray jsonArray = ((AppointRecord) items.get(i)).entries;
                testArrays.add(jsonArray);
            }

        }


    }

    /**
     * Shows the header popup with print and send options (scan is hidden) above the menu button,
     * and records it in popupWindow and host.popupMenu.
     */
    public void showPrintPopup(final View anchorView, ImageButton menuButton) {

        final View popupView = ((LayoutInflater) anchorView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.print_popup, null);
        // Creating the PopupWindow
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final LinearLayout printLayout = (LinearLayout) popupView.findViewById(ViewIds.print_layout);
        final LinearLayout sendLayout = (LinearLayout) popupView.findViewById(ViewIds.send_layout);
        LinearLayout scanLayout = (LinearLayout) popupView.findViewById(ViewIds.scan_layout);
        final ImageView printImage = (ImageView) popupView.findViewById(ViewIds.print_image);
        final ImageView sendImage = (ImageView) popupView.findViewById(ViewIds.send_image);
        final ImageView scanImage = (ImageView) popupView.findViewById(ViewIds.scan_image);
        scanLayout.setVisibility(View.GONE);

        popup.setBackgroundDrawable(new BitmapDrawable(anchorView.getResources(), ""));
        popup.setOutsideTouchable(true);

        int xoff = -35;
        int h1 = printImage.getDrawable().getIntrinsicHeight();
        int h2 = sendImage.getDrawable().getIntrinsicHeight();
        int h3 = scanImage.getDrawable().getIntrinsicHeight();
        // The negative y offset lifts the popup above the button; with every icon 48 px tall, yoff
        // is -(70 + 240 + 48 + 48) = -406.
        int yoff = -(70 + h1 * 5 + h2 + h3);

        popup.setAnimationStyle(StyleIds2.popup_animation);
        popup.showAsDropDown(menuButton, xoff, yoff);

        popupWindow=popup;

        host.popupMenu=popup;


        printLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printLayout.setBackgroundColor(Color.LTGRAY);
                popup.dismiss();

                Intent intent;
                final ActivityDrug activityRoot = (ActivityDrug)host.getActivity();
                intent = new Intent(activityRoot, PdfHandler.class);
                // With no collected arrays nothing starts; otherwise the first array becomes
                // patientData, and every array, the first included, is also passed as a testNo
                // extra under printMode "many".
                if(testArrays.isEmpty()) return;
                intent.putExtra("patientData", ((JSONArray)testArrays.get(0)).toString());
                intent.putExtra("type", "drug");
                intent.putExtra("printMode", "many");

                putTestNumbers(intent);

                activityRoot.startActivity(intent);



            }
        });

        // Builds the same intent as print, adding doIndex "send".
        sendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendLayout.setBackgroundColor(Color.LTGRAY);
                popup.dismiss();

                Intent intent;
                final ActivityDrug activityRoot = (ActivityDrug)host.getActivity();
                intent = new Intent(activityRoot, PdfHandler.class);
                if(testArrays.isEmpty()) return;
                intent.putExtra("patientData", ((JSONArray)testArrays.get(0)).toString());
                intent.putExtra("type", "drug");
                intent.putExtra("doIndex","send");
                intent.putExtra("printMode", "many");

                putTestNumbers(intent);

                activityRoot.startActivity(intent);




            }
        });

    }

    /**
     * Row menu popup with a discount-card option and an external link option, shown left of and
     * above the menu button.
     */
    public void showCardPopup(final View anchorView, ImageButton menuButton) {


        final View popupView = ((LayoutInflater) anchorView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.card_popup, null);
        // Creating the PopupWindow
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final LinearLayout cardLayout = (LinearLayout) popupView.findViewById(ViewIds.card_layout);
        final LinearLayout linkLayout = (LinearLayout) popupView.findViewById(ViewIds.link_layout);

        final ImageView cardImage = (ImageView) popupView.findViewById(ViewIds.card_image);
        final ImageView linkImage = (ImageView) popupView.findViewById(ViewIds.link_image);
        final TextView cardText = (TextView) popupView.findViewById(ViewIds.card_text);
        final TextView linkText = (TextView) popupView.findViewById(ViewIds.link_text);

        cardImage.setImageResource(android.R.drawable.ic_menu_info_details);
        linkImage.setImageResource(DrawableIds.link_icon);
        linkImage.setColorFilter(Color.argb(255,128,128,128));
        cardText.setText(StringIds2.card_option);
        linkText.setText(StringIds2.link_option);


        popup.setBackgroundDrawable(new BitmapDrawable(anchorView.getResources(), ""));
        popup.setOutsideTouchable(true);

        int xoff = -150;
        int h2 = linkImage.getDrawable().getIntrinsicHeight();
        // The offset is four link-icon heights, so a 48 px icon gives -192.
        int yoff = -(h2 * 3 + h2);

        popup.setAnimationStyle(StyleIds2.popup_animation);
        popup.showAsDropDown(menuButton, xoff, yoff);
        popupWindow=popup;

        cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardLayout.setBackgroundColor(Color.LTGRAY);
                popup.dismiss();

                File cardImageFile;
                // A saved card image in the app's database directory is opened directly; without
                // it, the DiscountCard activity is started instead. An IOException from FileOpener
                // is only printed.
                cardImageFile = new File(StorageUtils.databaseDir(context) + "/rx_card.png");


                if(cardImageFile.exists()) {

                    try {
                        FileOpener.open(host.getActivity(), cardImageFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else{
                    Intent intent = new Intent(context, DiscountCard.class);
                    context.startActivity(intent);
                }

            }
        });

        linkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linkLayout.setBackgroundColor(Color.LTGRAY);
                popup.dismiss();

                // Opens a fixed web page in the browser through an ACTION_VIEW intent.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.drugcards.example/discountCard.html?show=drugTool"));
                context.startActivity(browserIntent);

            }
        });



    }

}
