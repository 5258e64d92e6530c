/*
 * Binds the visit list to three kinds of row, chosen by AppointRecord.viewType. Type 0 is a header
 * with a menu button, type 2 shows a native ad, and any other type is an exam card filled from the
 * record's JSON. Each card shows the date, report, doctor, place, vital signs and ~!~-separated
 * lists, plus image thumbnails. Its print, share, edit and delete buttons call back into the host
 * VisitListFragment. The constructor runs buildDiagData, which collects the type-1 records so the
 * header popup can print or share all of them in one PdfHandler call.
 */
package app.exam;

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
import android.widget.TableRow;
import android.widget.TextView;

import com.melleza.ActivityExam;
import com.melleza.pdfH.PdfHandler;

import app.data.AppUtils;
import app.data.AppointRecord;
import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.StyleIds2;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;
import app.radiology2.VisitListFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordListAdapter extends BaseAdapter {
    Context context;
    /**
     * Holds AppointRecord objects; buildDiagData treats position 0 as the header row.
     */
    private ArrayList items;

    VisitListFragment host;
    private PopupWindow popup = null;
    private LayoutInflater inflater;

    /**
     * Built only in the constructor, so it reflects the list as it was when this adapter was made.
     */
    JSONArray diagData;

    public RecordListAdapter(ArrayList list, Context applicationContext,VisitListFragment host) {
        this.items =  list;
        this.context =  applicationContext;
        this.host =  host;
        this.inflater =  (LayoutInflater) applicationContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        buildDiagData();
    }
    /**
     * Header rows fill only the menu fields, card rows fill the rest, and ad rows fill none.
     */
    public static class ViewHolder {

        LinearLayout summaryBox, reportBox, doctorBox, placeBox;
        public ImageButton menuIcon;
        TextView visitDate, reportText, doctorName, placeName, menuLabel;
        Button editButton, deleteButton, printButton, shareButton;
        TableLayout imageTable;
        ImageButton menuButton;
    }

    /**
     * Appends vital signs first, then symptoms, vaccines, allergies and diagnoses. getString
     * throws a JSONException if any key is missing, which stops the rest of the summary.
     */
    public static void addSummaryRows(LinearLayout li, View v,
                                      JSONObject ob) throws JSONException
    {
        String temp = ob.getString("temp") + " "+ob.getString("tempUnit");
        String weight = ob.getString("weight")+ " "+ob.getString("weightUnit");
        String height = ob.getString("height")+ " "+ob.getString("heightUnit");

        if(!temp.isEmpty() && !weight.isEmpty() && !height.isEmpty())
        {
            String s[] = {v.getContext().getString(StringIds2.temperature),
                    v.getContext().getString(StringIds2.weight),
                    v.getContext().getString(StringIds2.height)};

            // the three values are joined by "~!~" and split again to skip empty ones
            String x[] = (temp.trim() + "~!~" + weight.trim() + "~!~" + height.trim()).split("~!~");
            // j starts at -1 so that the first value actually shown gets index 0 and carries the
            // section title.
            int j = -1;
            for (int i = 0; i < x.length; i++) {
                // Example: temp "37 C", an empty weight and height "170 cm" join to "37 C~!~~!~170
                // cm", which splits to ["37 C", "", "170 cm"]. The empty value is skipped, and
                // height keeps label s[2] because i still matches its slot.
                if (!x[i].isEmpty()) {
                    ++j;
                    addRow(li, v, v.getContext().getString(StringIds2.vitalSigns), s[i] + ": " + x[i],j);
                }
            }
        }

        String sy = ob.getString("symCol");
        String va = ob.getString("vacCol");
        String al = ob.getString("allCol");
        String dia = ob.getString("diaCol");

        // Each list field holds entries joined by ~!~. Empty entries are skipped, and the entry at
        // index 0 brings the section title with it.
        if (!sy.isEmpty()) {
            String s[] = sy.split("~!~");
            for (int i = 0; i < s.length; i++) {
                if(!s[i].isEmpty())addRow(li, v, v.getContext().getString(StringIds2.symptoms), s[i],i);
            }
        }

        if (!va.isEmpty()) {
            String s[] = va.split("~!~");
            for (int i = 0; i < s.length; i++) {
                if(!s[i].isEmpty())addRow(li, v, v.getContext().getString(StringIds2.vaccines), s[i],i);
            }
        }
        if (!al.isEmpty()) {
            String s[] = al.split("~!~");
            for (int i = 0; i < s.length; i++) {
                if(!s[i].isEmpty())addRow(li, v, v.getContext().getString(StringIds2.allergies), s[i],i);
            }
        }
        if (!dia.isEmpty()) {
            String s[] = dia.split("~!~");
            for (int i = 0; i < s.length; i++) {
                if(!s[i].isEmpty())addRow(li, v, v.getContext().getString(StringIds2.diagnosis), s[i],i);
            }
        }
    }

    /**
     * Each call adds one vertical block to li: a colored title when index is 0, then a bulleted
     * line for s.
     */
    public static void addRow(LinearLayout li, View v, String h, String s,int index) {
        final float scale = v.getContext().getResources().getDisplayMetrics().density;
        // Converts 15dp to pixels with rounding. At density 2.0 this gives (int)(30 + 0.5) = 30
        // px; at density 1.5 it gives (int)(22.5 + 0.5) = 23 px. The result is the top padding of
        // each block.
        int pixels = (int) (15 * scale + 0.5f);
        TextView tv = null;
        // the section title is only shown above the first entry
        if(index==0){
            tv = new TextView(v.getContext());
            tv.setLayoutParams(new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setTextAppearance(v.getContext(),
                    android.R.style.TextAppearance_Medium);
            tv.setTextColor(Color.parseColor("#336699"));
            tv.setText("\u25A0 " + h + "\n");
        }

        TextView tv1 = new TextView(v.getContext());
        tv1.setLayoutParams(new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv1.setTextAppearance(v.getContext(),
                android.R.style.TextAppearance_Medium);
        // Six non-breaking spaces and a bullet indent each entry beneath its title.
        tv1.setText("\u00A0\u00A0\u00A0\u00A0\u00A0\u00A0\u2022 " + s);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT); // W,H
        LinearLayout li1 = new LinearLayout(v.getContext());
        li1.setOrientation(LinearLayout.VERTICAL);
        li1.setLayoutParams(params2);
        li1.setPadding(0, pixels, 0, 0);
        if(index==0)
            li1.addView(tv);
        li1.addView(tv1);
        li.addView(li1);
    }

    /**
     * Runs on every bind of the header row, so the click listener is replaced each time.
     */
    private void bindMenuButton(final View user, final ViewHolder holder) {
        holder.menuIcon.setImageResource(DrawableIds.menuIcon);
        holder.menuLabel.setText(StringIds2.listHeader);
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup != null) {
                    // Only the stored reference is cleared here; showPopup then creates a new
                    // window and stores that one.
                    popup = null;
                }
                showPopup(user, holder.menuButton);
            }
        });
    }

    private void loadImage(final TableLayout l, final View v, String url) throws JSONException {

        // Clears the table first so a recycled row does not keep the thumbnails of the record it
        // showed before.
        l.removeAllViews();
        new MediaThumbnails().restoreRows(l,context,v,url);
    }

    private void buildDiagData() {
        diagData = new JSONArray();
        // position 0 holds the header row
        for(int i=1; i<items.size(); i++){
            AppointRecord record = (AppointRecord) items.get(i);
            if(record.viewType == 1) {
                try {
                    // JSONObject.put returns the same object, so record.data itself is tagged
                    // "diag" and that object goes into the array. Later changes to the record are
                    // therefore seen when diagData is serialized on a click.
                    diagData.put(record.data.put("type", "diag"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * The popup offers print and share for all collected records; the bottom option is hidden.
     */
    public void showPopup(View v, ImageButton rL) {
        View layout =  LayoutInflater.from(v.getContext())
                .inflate(LayoutIds.printPopup, null);

        final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final LinearLayout print = (LinearLayout) layout.findViewById(ViewIds.printOption);
        final LinearLayout share = (LinearLayout) layout.findViewById(ViewIds.shareOption);
        LinearLayout bot = (LinearLayout) layout.findViewById(ViewIds.bottomOption);
        ImageView img1 = (ImageView) layout.findViewById(ViewIds.printOptionIcon);
        ImageView img2 = (ImageView) layout.findViewById(ViewIds.shareOptionIcon);
        ImageView img3 = (ImageView) layout.findViewById(ViewIds.bottomOptionIcon);
        bot.setVisibility(View.GONE);

        pw.setBackgroundDrawable(new BitmapDrawable(v.getResources(), ""));
        pw.setOutsideTouchable(true);

        // estimated popup height, used to show it above the button
        int h = img1.getDrawable().getIntrinsicHeight()*5+ img2.getDrawable().getIntrinsicHeight() + img3.getDrawable().getIntrinsicHeight() + 70;
        pw.setAnimationStyle(StyleIds2.popupAnimation);
        pw.showAsDropDown(rL, -35, -h); // x and y offset
        this.popup = pw;
        // The host also gets this window through popupMenu.
        host.popupMenu = pw;

        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                print.setBackgroundColor(Color.LTGRAY);
                pw.dismiss();
                // The cast requires the host to sit in an ActivityExam; any other activity throws
                // ClassCastException.
                Context context = (ActivityExam) host.getActivity();

                Intent intent;
                intent = new Intent(context, PdfHandler.class);

                // printMode "many" tells PdfHandler to take the whole diagData array. The row
                // buttons further down send a single object and no printMode.
                intent.putExtra("patientData", diagData.toString());
                intent.putExtra("printMode","many");

                context.startActivity(intent);
            }
        });

        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                share.setBackgroundColor(Color.LTGRAY);
                pw.dismiss();

                Context context = (ActivityExam) host.getActivity();

                Intent intent;

                intent = new Intent(context, PdfHandler.class);

                intent.putExtra("patientData", diagData.toString());
                // The "send" doIndex is the only extra that marks this as a share rather than a
                // print.
                intent.putExtra("doIndex", "send");
                intent.putExtra("printMode", "many");

                context.startActivity(intent);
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
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The returned value must lie between 0 and getViewTypeCount() - 1, which is 0 to 2, for
        // the ListView to recycle rows by type.
        return ((AppointRecord) items.get(position)).viewType;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        ViewHolder holder;
        View row;
        // A new row is inflated only when the ListView has no recycled view of this type to hand
        // back.
        if (convertView == null) {
            holder = new ViewHolder();
            if (viewType == 0) {
                row = inflater.inflate(LayoutIds.listHeaderRow, null);
                holder.menuIcon = (ImageButton) row.findViewById(ViewIds.headerIcon);
                holder.menuLabel = (TextView) row.findViewById(ViewIds.headerLabel);
                holder.menuButton = (ImageButton) row.findViewById(ViewIds.menuButton);
            } else if (viewType == 2) {
                row = inflater.inflate(LayoutIds.listExtraRow, null);
            } else {
                row = inflater.inflate(LayoutIds.examRow, null);
                holder.summaryBox = (LinearLayout) row.findViewById(ViewIds.summaryBox);
                holder.reportBox = (LinearLayout) row.findViewById(ViewIds.reportBox);
                holder.doctorBox = (LinearLayout) row.findViewById(ViewIds.doctorBox);
                holder.visitDate = (TextView) row.findViewById(ViewIds.visitDate);
                holder.reportText = (TextView) row.findViewById(ViewIds.reportText);
                holder.doctorName = (TextView) row.findViewById(ViewIds.doctorName);
                holder.placeBox = (LinearLayout) row.findViewById(ViewIds.placeBox);
                holder.placeName = (TextView) row.findViewById(ViewIds.placeName);
                holder.editButton = (Button) row.findViewById(ViewIds.editButton);
                holder.deleteButton = (Button) row.findViewById(ViewIds.deleteButton);
                holder.printButton = (Button) row.findViewById(ViewIds.printButton);
                holder.shareButton = (Button) row.findViewById(ViewIds.shareButton);
                holder.imageTable = (TableLayout) row.findViewById(ViewIds.imageTable);
            }
            row.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            row = convertView;
        }
        // Header and ad rows return here, so only card rows get JSON binding and button listeners.
        if (viewType == 0) {
            bindMenuButton(row, holder);
            return row;
        }
        if (viewType == 2) {
            AppUtils.showNativeAd(row, context, host, false);
            return row;
        }
        final AppointRecord record = (AppointRecord) items.get(position);
        try {
            JSONObject ob = record.data;
            AppUtils utils = new AppUtils();
            holder.visitDate.setText("" + utils.formatDisplayDate(context, ob.getString("visitDate")));
            // Each optional box sets its visibility in both branches, because a recycled row may
            // still have the box hidden or shown from another record.
            if (ob.getString("examRep").isEmpty()) {
                holder.reportBox.setVisibility(View.GONE);
            } else {
                holder.reportText.setText(ob.getString("examRep"));
                holder.reportBox.setVisibility(View.VISIBLE);
            }
            if (ob.getString("doctorName").isEmpty()) {
                holder.doctorBox.setVisibility(View.GONE);
            } else {
                holder.doctorBox.setVisibility(View.VISIBLE);
                holder.doctorName.setText(ob.getString("doctorName"));
            }
            if (ob.getString("placeName").isEmpty()) {
                holder.placeBox.setVisibility(View.GONE);
            } else {
                holder.placeName.setText(ob.getString("placeName"));
                holder.placeBox.setVisibility(View.VISIBLE);
            }
            // The summary is rebuilt from scratch on each bind; without removeAllViews, the rows
            // would pile up on a recycled card.
            holder.summaryBox.removeAllViews();
            addSummaryRows(holder.summaryBox, row, ob);
            String url = ob.getString("imgUrl");
            if (!url.equals("")) {
                System.out.println("img-->" + url);
                loadImage(holder.imageTable, row, url);
            } else {
                holder.imageTable.removeAllViews();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The listeners are set again on every bind so that they capture this row's record and
        // position rather than those of an earlier record.
        holder.printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A single record gets the same "diag" tag as the entries in diagData before
                    // it is sent to PdfHandler.
                    record.data.put("type", "diag");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Context context = (ActivityExam) host.getActivity();
                Intent intent;
                intent = new Intent(context, PdfHandler.class);
                intent.putExtra("patientData", record.data.toString());
                context.startActivity(intent);
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    record.data.put("type", "diag");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Context context = (ActivityExam) host.getActivity();
                Intent intent;
                intent = new Intent(context, PdfHandler.class);
                intent.putExtra("patientData", record.data.toString());
                intent.putExtra("doIndex", "send");
                context.startActivity(intent);
            }
        });
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitListFragment fragment = host;
                // Without a listener the edit button does nothing, since onEdit is what switches
                // the pager to the edit page.
                if (fragment.listener != null) {
                    ActivityExam exam = (ActivityExam) fragment.getActivity();
                    // The record is passed to the edit page through the pager adapter before
                    // onEdit switches pages.
                    exam.pagerAdapter.examJson = record.data;
                    System.out.println("jsOb = " + exam.pagerAdapter.examJson);
                    host.listener.onEdit();
                }
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The id, position and image url are stored on the host before showDeleteDialog
                    // runs, because the delete reads them from there.
                    host.selectedId = record.data.getString("examID");
                    VisitListFragment fragment = host;
                    fragment.selectedPosition = position;
                    fragment.imageUrlsJson = record.data.getString("imgUrl");
                    // showDeleteDialog comes last because it reads selectedId, selectedPosition
                    // and imageUrlsJson from the host.
                    host.showDeleteDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return row;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three viewType values that getView handles: 0, 2, and every other value as a
        // card.
        return 3;
    }

}
