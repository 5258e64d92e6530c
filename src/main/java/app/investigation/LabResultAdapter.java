/*
 * Binds a list of AppointRecord rows to three kinds of views chosen by viewType: 0 is a header
 * with a menu for printing or sharing all visits, 2 is an ad slot, and any other value is a visit
 * card with a result table and four buttons. The constructor gathers the entries arrays of the
 * non-ad rows after position 0, and the header menu sends them to PdfHandler as numbered extras.
 * Card buttons open PdfHandler for one visit, pass the visit to the pager adapter and fire the
 * host's edit listener, or store test ids and an image URL on the host before its delete dialog
 * opens.
 */
package app.investigation;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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

import com.melleza.ActivityInv;
import com.melleza.pdfH.PdfHandler;

import app.data.AppUtils;
import app.data.AppointRecord;
import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StyleIds2;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;
import app.radiology2.VisitListFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabResultAdapter extends BaseAdapter {
    Context context;
    VisitListFragment host;
    /**
     * Entries arrays collected in the constructor; they are built once, so later changes to items
     * are not reflected here.
     */
    private ArrayList jsonArrays;
    private ArrayList items;
    private LayoutInflater inflater;
    /**
     * Most recent menu popup opened by showPrintMenu.
     */
    private PopupWindow popup = null;
    /**
     * Row top padding in pixels, recomputed in getView for each visit card and read by
     * addVisitRow.
     */
    int p;

    public LabResultAdapter(ArrayList data, Context context, VisitListFragment fra) {
        this.items = data;
        this.context = context;
        this.host = fra;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        collectJsonArrays();
    }

    @Override
    public int getViewTypeCount() {
        // Must match the distinct values of AppointRecord.viewType (0, 2 and the visit type). A value at
        // or above 3 would break view recycling.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return ((AppointRecord) items.get(position)).viewType;
    }

    /**
     * Appends one result row to tab: an icon, the test name, the value, and the normal range as a
     * hint, with weights 2:1:1 splitting the width left after the icon (400 px left gives 200, 100
     * and 100). It also writes the visit date into t on every call, so a card with several entries
     * shows the date of its last entry. A missing key throws JSONException before the row is
     * added.
     */
    private void addVisitRow(TableLayout tab, View v, JSONObject visit, TextView t) throws JSONException {
        AppUtils ut = new AppUtils();
        t.setText(ut.formatDisplayDate(context, visit.getString("visitDate")));
        TableRow row = new TableRow(v.getContext());
        TableLayout.LayoutParams param = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(param);
        row.setPadding(0, p, 0, 0);
        ImageView img = new ImageView(v.getContext());
        img.setImageResource(app.data2.DrawableIds.r);
        TextView texti = new TextView(v.getContext());
        TableRow.LayoutParams para = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2.0f);
        texti.setLayoutParams(para);
        texti.setTextAppearance(v.getContext(), android.R.style.TextAppearance_Medium);
        texti.setText(" " + visit.getString("testName") + " ");

        TextView value = new TextView(v.getContext());
        TableRow.LayoutParams para2 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        value.setLayoutParams(para2);
        value.setTextAppearance(v.getContext(), android.R.style.TextAppearance_Medium);
        value.setText(" " + visit.getString("testValue"));

        TextView normal = new TextView(v.getContext());
        TableRow.LayoutParams para3 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        normal.setLayoutParams(para3);
        normal.setTextAppearance(v.getContext(), android.R.style.TextAppearance_Medium);
        normal.setHint(visit.getString("testNormal"));

        row.addView(img);
        row.addView(texti);
        row.addView(value);
        row.addView(normal);
        tab.addView(row);

    }

    /**
     * Fills the header row; its button drops the reference to any earlier popup and opens a new
     * print/share menu anchored at that button.
     */
    private void bindPdfRow(View v, ViewHolder holder) {
        holder.thumbnail.setImageResource(DrawableIds.z);
        holder.titleText.setText(app.data2.StringIds2.o3);
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popup != null) {
                    popup = null;
                }
                showPrintMenu(v, holder.infoButton);
            }
        });
    }

    private void loadImageInto(TableLayout im, View v, String imageUrl) throws JSONException {
        // Clears any thumbnails already in the table before MediaThumbnails adds rows for
        // imageUrl.
        im.removeAllViews();
        new MediaThumbnails().restoreRows(im, context, v, imageUrl);
    }

    /**
     * Adds one extra per collected array, named testNo0, testNo1 and so on; three arrays give
     * testNo0 to testNo2. testNo0 holds the same array as patientData.
     */
    private void addTestNumbers(Intent i) {
        for (int t = 0; t < jsonArrays.size(); t++) {
            i.putExtra("testNo" + t, ((JSONArray) jsonArrays.get(t)).toString());
        }
    }

    /**
     * Skips position 0 and every ad row (viewType 2); for items [row0, visit, ad, visit] it keeps
     * the arrays at positions 1 and 3. An empty items list returns before the list is created.
     */
    private void collectJsonArrays() {
        if (items.size() == 0) {
            return;
        }
        jsonArrays = new ArrayList();
        for (int i = 1; i < items.size(); i++) {
            if (((AppointRecord) items.get(i)).viewType != 2) {
                JSONArray ar = ((AppointRecord) items.get(i)).entries;
                jsonArrays.add(ar);
            }
        }
    }

    /**
     * Opens a popup menu with print and share entries above the anchor i. Each entry dismisses the
     * popup and does nothing if no arrays were collected. Otherwise it starts PdfHandler with the
     * first array as patientData, printMode many, and every array as a testNo extra.
     */
    public void showPrintMenu(View v, ImageButton i) {
        Context context = v.getContext();
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(LayoutIds.m0, null);
        PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout print = (LinearLayout) layout.findViewById(ViewIds.e5);
        LinearLayout share = (LinearLayout) layout.findViewById(ViewIds.o6);
        LinearLayout printlabel = (LinearLayout) layout.findViewById(ViewIds.j0);
        // The label-printing entry is not offered from this menu.
        printlabel.setVisibility(View.GONE);
        ImageView img1 = (ImageView) layout.findViewById(ViewIds.d5);
        ImageView img2 = (ImageView) layout.findViewById(ViewIds.n6);
        ImageView img3 = (ImageView) layout.findViewById(ViewIds.i0);
        popupWindow.setBackgroundDrawable(new BitmapDrawable(v.getResources(), ""));
        popupWindow.setOutsideTouchable(true);
        // Vertical offset from the icon heights plus 70 px: with 48 px icons it is 48*5 + 48 + 48
        // + 70 = 406, so showAsDropDown with -off lifts the popup 406 px above the anchor's bottom
        // edge and 35 px to the left.
        int off = (img1.getDrawable().getIntrinsicHeight()) * 5 + img2.getDrawable().getIntrinsicHeight() + img3.getDrawable().getIntrinsicHeight() + 70;
        popupWindow.setAnimationStyle(StyleIds2.a);
        popupWindow.showAsDropDown(i, -35, -off);
        popup = popupWindow;
        // Also stored on the host fragment, which keeps its own reference to the open menu.
        host.popupMenu = popupWindow;
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                print.setBackgroundColor(Color.LTGRAY);
                popupWindow.dismiss();
                if (jsonArrays.isEmpty()) {
                    return;
                }
                Intent intent1;
                Context contex1 = ((ActivityInv) host.getActivity());
                intent1 = new Intent(contex1, PdfHandler.class);
                // Index 0 is the first collected visit, sent as patient data. Nothing is sent if no
                // visit rows were collected.
                intent1.putExtra("patientData", ((JSONArray) jsonArrays.get(0)).toString());
                intent1.putExtra("type", "lab");
                intent1.putExtra("printMode", "many");
                addTestNumbers(intent1);
                contex1.startActivity(intent1);
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share.setBackgroundColor(Color.LTGRAY);
                popupWindow.dismiss();
                if (jsonArrays.isEmpty()) {
                    return;
                }
                Intent intent1;
                Context contex1 = ((ActivityInv) host.getActivity());
                intent1 = new Intent(contex1, PdfHandler.class);
                intent1.putExtra("patientData", ((JSONArray) jsonArrays.get(0)).toString());
                intent1.putExtra("type", "lab");
                // Share differs from print only by this extra.
                intent1.putExtra("doIndex", "send");
                intent1.putExtra("printMode", "many");
                addTestNumbers(intent1);
                contex1.startActivity(intent1);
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

    /**
     * Only the views of the row's type are filled: type 0 sets thumbnail, titleText and
     * infoButton, type 2 sets none, and visit cards set the rest.
     */
    public static class ViewHolder {
        public ImageButton thumbnail;
        TextView titleText;
        ImageButton infoButton;
        Button btnFirst;
        Button btnSecond;
        Button btnThird;
        Button btnFourth;
        LinearLayout noteRow;
        TextView noteText;
        LinearLayout doctorRow;
        TextView doctorText;
        LinearLayout placeRow;
        TextView placeText;
        TextView valueText;
        TableLayout resultTable;
        TableLayout imageTable;
    }

    /**
     * Inflates a view and caches a holder in its tag for each new view. A recycled view reuses its
     * tagged holder, which works because the list hands back only views of the same type from
     * getItemViewType.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int type = getItemViewType(position);
        final View v;
        if (convertView == null) {
            holder = new ViewHolder();
            if (type == 0) {
                convertView = inflater.inflate(LayoutIds.a0, null);
                holder.thumbnail = (ImageButton) convertView.findViewById(ViewIds.U2);
                holder.titleText = (TextView) convertView.findViewById(ViewIds.B2);
                holder.infoButton = (ImageButton) convertView.findViewById(ViewIds.w3);
            } else if (type == 2) {
                convertView = inflater.inflate(LayoutIds.w, null);
            } else {
                convertView = inflater.inflate(LayoutIds.o, null);
                holder.btnFirst = (Button) convertView.findViewById(ViewIds.x1);
                holder.btnSecond = (Button) convertView.findViewById(ViewIds.x0);
                holder.btnThird = (Button) convertView.findViewById(ViewIds.i5);
                holder.btnFourth = (Button) convertView.findViewById(ViewIds.r6);
                holder.noteRow = (LinearLayout) convertView.findViewById(ViewIds.L3);
                holder.noteText = (TextView) convertView.findViewById(ViewIds.M3);
                holder.doctorRow = (LinearLayout) convertView.findViewById(ViewIds.Y0);
                holder.doctorText = (TextView) convertView.findViewById(ViewIds.a1);
                holder.placeRow = (LinearLayout) convertView.findViewById(ViewIds.O4);
                holder.placeText = (TextView) convertView.findViewById(ViewIds.P4);
                holder.valueText = (TextView) convertView.findViewById(ViewIds.S2);
                holder.resultTable = (TableLayout) convertView.findViewById(ViewIds.Q2);
                holder.imageTable = (TableLayout) convertView.findViewById(ViewIds.i4);
            }
            v = convertView;
            convertView.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        if (type == 0) {
            bindPdfRow(v, holder);
            return v;
        } else if (type == 2) {
            // Ad rows are filled by AppUtils.showNativeAd and need no holder fields.
            AppUtils.showNativeAd(v, context, host, true);
            return v;
        } else {
            Resources r = v.getContext().getResources();
            // Converts 15 dp to pixels with rounding: density 2.0 gives 30.5, cut to 30; density
            // 1.5 gives 23.
            p = (int) (15 * r.getDisplayMetrics().density + 0.5f);
            // A recycled card still holds the previous row's tables and hidden rows, so they are
            // cleared and made visible again before binding.
            holder.resultTable.removeAllViews();
            holder.imageTable.removeAllViews();
            holder.noteRow.setVisibility(View.VISIBLE);
            holder.doctorRow.setVisibility(View.VISIBLE);
            holder.placeRow.setVisibility(View.VISIBLE);

            final AppointRecord record = (AppointRecord) items.get(position);
            for (int i = 0; i < record.entries.length(); i++) {
                try {
                    // This JSONObject p shadows the padding field inside the loop; addVisitRow
                    // still reads the field.
                    JSONObject p = record.entries.getJSONObject(i);
                    addVisitRow(holder.resultTable, v, p, holder.valueText);
                    // Only the first entry supplies note, doctor, place and image; an empty string
                    // hides the matching row.
                    if (i == 0) {
                        if (p.getString("note").isEmpty()) {
                            holder.noteRow.setVisibility(View.GONE);
                        } else {
                            holder.noteText.setText(p.getString("note"));
                        }
                        if (p.getString("doctorName").isEmpty()) {
                            holder.doctorRow.setVisibility(View.GONE);
                        } else {
                            holder.doctorText.setText(p.getString("doctorName"));
                        }
                        if (p.getString("placeName").isEmpty()) {
                            holder.placeRow.setVisibility(View.GONE);
                        } else {
                            holder.placeText.setText(p.getString("placeName"));
                        }

                        String imageUrl = p.getString("imgUrl");
                        // The image table is cleared on every bind, so a card with no URL shows
                        // no thumbnails.
                        if (!imageUrl.equals("")) {
                            loadImageInto(holder.imageTable, v, imageUrl);
                        }
                    }
                } catch (JSONException c) {
                    // A missing key skips the rest of that entry, and the loop moves on to the
                    // next one.
                    c.printStackTrace();
                }

            }
            // Listeners are set on every bind so a recycled card acts on its current record and
            // position. This one opens PdfHandler for this visit only.
            holder.btnThird.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent1;
                    Context contex1 = ((ActivityInv) host.getActivity());
                    intent1 = new Intent(contex1, PdfHandler.class);
                    intent1.putExtra("patientData", record.entries.toString());
                    intent1.putExtra("type", "lab");
                    contex1.startActivity(intent1);
                }
            });
            // Same as the PDF button above, plus doIndex send.
            holder.btnFourth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent1;
                    Context contex1 = ((ActivityInv) host.getActivity());
                    intent1 = new Intent(contex1, PdfHandler.class);
                    intent1.putExtra("patientData", record.entries.toString());
                    intent1.putExtra("type", "lab");
                    intent1.putExtra("doIndex", "send");
                    contex1.startActivity(intent1);
                }
            });
            // Acts only when the host has an edit listener; the visit entries are placed on the
            // pager adapter's labs before onEdit is called.
            holder.btnFirst.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("mListener======================" + host.listener);
                    if (host.listener != null) {
                        ((ActivityInv) host.getActivity()).pagerAdapter.labs = record.entries;
                        host.listener.onEdit();
                    }
                }
            });
            holder.btnSecond.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONArray ids = record.entries;
                        String view_ids = "";
                        String imageUrl = "";
                        for (int i = 0; i < ids.length(); i++) {
                            JSONObject p = ids.getJSONObject(i);
                            // Builds a quoted, comma-separated id list: test ids A and B give
                            // 'A','B'. Only the first entry's imgUrl is kept.
                            view_ids += view_ids.equals("") ? "'" + p.getString("testId") + "'" : ",'" + p.getString("testId") + "'";
                            if (i == 0) {
                                imageUrl = p.getString("imgUrl");
                            }
                        }
                        // The host receives the ids, the position and the image URL just before
                        // its delete dialog opens. A JSONException in the loop stops before any of
                        // them is set.
                        host.selectedId = view_ids;
                        host.selectedPosition = position;
                        host.imageUrlsJson = imageUrl;
                        host.showDeleteDialog();
                    } catch (JSONException c) {
                        c.printStackTrace();
                    }
                }
            });
            return v;
        }
    }
}
