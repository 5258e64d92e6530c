/*
 * Feeds a list of patient history rows, one per AppointRecord, choosing a row layout from the
 * record's viewType and rebuilding that row's text and tables each time it is bound. getView
 * inflates a layout and caches its children in a RecordViewHolder only when the list hands over no
 * recycled view, then passes the row to the bind method for its type. The bind methods read JSON
 * fields named f2, f3 and so on, either from record.data or from each object in record.entries,
 * and build table rows through the header and row helpers, which make their cells with
 * createCellTextView and createAlertTextView. The open and send buttons of record rows pass that
 * JSON as a string to openPdf, which starts the PDF screen with a type flag. Type 11 rows carry no
 * record data and load a native ad instead.
 */
package app.history;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.data.AppUtils;
import app.data.AppointRecord;
import app.data.DatabaseHelper;
import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.ads2.InterstitialLoader;
import app.ads2.NativeAdAdapter;
import app.exam.RecordListAdapter;
import app.exam.VisitDao;
import app.gallery.MediaThumbnails;

import com.melleza.patientHistory.PatientHistory;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.ads.LoadAdError;

/**
 * The list recycles rows by view type, so a convertView given to getView came from a layout
 * inflated for the same type; the old row's content is still inside it, which is why every bind
 * method clears the tables it fills and sets each optional section to either GONE or VISIBLE.
 */
public class PatientRecordAdapter extends BaseAdapter {

    /**
     * Raw list whose elements are cast to AppointRecord in getItemViewType and getView, so any
     * other element type throws ClassCastException on bind. The reference is kept as passed, so
     * the caller must call notifyDataSetChanged after changing the list.
     */
    private ArrayList records;
    private LayoutInflater inflater;
    /**
     * Used for date formatting, toasts, the database helper and the ad loader; the button handlers
     * instead pass the clicked view's context to openPdf.
     */
    Context context;
    /**
     * Only checked when a native ad arrives, so an ad that loads after this screen is destroyed is
     * released instead of shown.
     */
    PatientHistory history;
    /**
     * Read once when the adapter is built; a later locale change does not alter cell alignment
     * until a new adapter is created.
     */
    private boolean isRtl = AppUtils.isArabicLocale();
    private String logTag = PatientRecordAdapter.class.getSimpleName();

    public PatientRecordAdapter(ArrayList records, Context context, PatientHistory history) {
        this.records = records;
        this.context = context;
        this.history = history;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Ad rows are ordinary entries of records with viewType 11, so they are included in this
        // count.
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when entries are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The value must lie in 0 to 11 because getViewTypeCount returns 12; the list uses it to
        // choose which recycled view to offer, and getView uses it to choose the layout.
        AppointRecord record = (AppointRecord) records.get(position);
        int viewType = record.viewType;
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        // Covers type numbers 0 to 11; the highest type in use, 11 for ads, must stay below this
        // count or the recycler's type buckets break.
        return 12;
    }

    /**
     * Caches the child views looked up once per inflated row. Each layout branch in getView fills
     * only the fields for its own type and leaves the rest null, so a bind method may touch only
     * the fields its type's branch set. Some fields point to views with different ids per layout,
     * such as resultLayout (Y0 or Z0) and drugDateText (r1 or S2).
     */
    public static class RecordViewHolder {
        TextView drugDateText, noteText, resultText, extraText;
        Button drugSendButton, drugOpenButton;
        LinearLayout drugLayout, chartLayout, noteLayout, resultLayout, extraLayout, labLayout;
        TableLayout drugTable, vitalsTable, labTable;
        TextView backgroundTitle, panelDateText;
        Button backgroundOpenButton, backgroundSendButton;
        TextView examDateText, examTitleText;
        Button examOpenButton, examSendButton;
        TextView imagingDateText, imagingTypeText, imagingNameText;
        Button imagingOpenButton, imagingSendButton;
        TableLayout examTable, detailTable;
        LinearLayout examItemsLayout;
        Button labSendButton, labOpenButton;
        ImageView backgroundIcon;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        RecordViewHolder holder;
        int type = getItemViewType(position);      // 0 -> visit, 1 -> drugs, 2 -> lab, 3,5,7 -> rad, 4,6,8 -> measures, 11 -> ad
        final AppointRecord record = (AppointRecord) records.get(position);

        // Inflation and lookups happen only for a fresh row; a recycled view already carries its
        // holder as its tag. Inflating with a null parent means the root's layout params are not
        // resolved against the list.
        if (view == null) {
            holder = new RecordViewHolder();
            // The visit layout has no noteText; bindExamView shows or hides noteLayout and writes
            // f2 into examTitleText instead.
            if (type == 0) {    // type = 0, Visits
                view = inflater.inflate(LayoutIds.c0, null);
                holder.examDateText = view.findViewById(ViewIds.g4);
                holder.examTitleText = view.findViewById(ViewIds.h4);
                holder.examOpenButton = view.findViewById(ViewIds.h5);
                holder.examSendButton = view.findViewById(ViewIds.q6);
                holder.noteLayout = view.findViewById(ViewIds.L3);
                holder.resultLayout = view.findViewById(ViewIds.Y0);
                holder.resultText = view.findViewById(ViewIds.a1);
                holder.extraLayout = view.findViewById(ViewIds.O4);
                holder.extraText = view.findViewById(ViewIds.P4);
                holder.chartLayout = view.findViewById(ViewIds.n0);
                holder.examItemsLayout = view.findViewById(ViewIds.S1);
                holder.examTable = view.findViewById(ViewIds.f4);
            }
            // In this layout drugDateText is r1 and drugLayout receives one line per entry from
            // bindDrugView.
            if (type == 1) {  // type = 1 , Prescription Drugs
                view = inflater.inflate(LayoutIds.j, null);
                holder.drugOpenButton = view.findViewById(ViewIds.g5);
                holder.drugSendButton = view.findViewById(ViewIds.p6);
                holder.chartLayout = view.findViewById(ViewIds.n0);
                holder.noteLayout = view.findViewById(ViewIds.L3);
                holder.noteText = view.findViewById(ViewIds.M3);
                holder.resultLayout = view.findViewById(ViewIds.Y0);
                holder.resultText = view.findViewById(ViewIds.a1);
                holder.extraLayout = view.findViewById(ViewIds.O4);
                holder.extraText = view.findViewById(ViewIds.P4);
                holder.drugDateText = view.findViewById(ViewIds.r1);
                holder.drugLayout = view.findViewById(ViewIds.q1);
                holder.drugTable = view.findViewById(ViewIds.e4);
            }
            // In the lab layout drugDateText holds the S2 view and vitalsTable holds Q2;
            // bindLabView fills these and labTable, not drugTable.
            if (type == 2) {    // type = 2 , Lab
                view = inflater.inflate(LayoutIds.o, null);
                holder.labLayout = view.findViewById(ViewIds.Z2);
                holder.labOpenButton = view.findViewById(ViewIds.i5);
                holder.labSendButton = view.findViewById(ViewIds.r6);
                holder.noteLayout = view.findViewById(ViewIds.L3);
                holder.noteText = view.findViewById(ViewIds.M3);
                holder.resultLayout = view.findViewById(ViewIds.Y0);
                holder.resultText = view.findViewById(ViewIds.a1);
                holder.extraLayout = view.findViewById(ViewIds.O4);
                holder.extraText = view.findViewById(ViewIds.P4);
                holder.drugDateText = view.findViewById(ViewIds.S2);
                holder.vitalsTable = view.findViewById(ViewIds.Q2);
                holder.labTable = view.findViewById(ViewIds.i4);
            }
            // Types 3 and 5 share layout e0 but stay separate view types, so the icon that
            // bindRadiologyView swaps in for type 5 never appears on a recycled type 3 row.
            if (type == 3 || type == 5) { // types 3 and 5, radiology
                view = inflater.inflate(LayoutIds.e0, null);
                holder.imagingDateText = view.findViewById(ViewIds.j4);
                holder.imagingTypeText = view.findViewById(ViewIds.n4);
                holder.imagingNameText = view.findViewById(ViewIds.l4);
                holder.imagingOpenButton = view.findViewById(ViewIds.j5);
                holder.imagingSendButton = view.findViewById(ViewIds.s6);
                holder.resultLayout = view.findViewById(ViewIds.Y0);
                holder.resultText = view.findViewById(ViewIds.a1);
                holder.extraLayout = view.findViewById(ViewIds.O4);
                holder.extraText = view.findViewById(ViewIds.P4);
                holder.chartLayout = view.findViewById(ViewIds.n0);
                holder.detailTable = view.findViewById(ViewIds.m4);
            }
            // Types 4, 6 and 8 share layout b0; type 4 leaves backgroundIcon and backgroundTitle
            // unset, and its bind method does not change them.
            if (type == 4) { // type = 4 , blood pressure measures
                view = inflater.inflate(LayoutIds.b0, null);
                holder.panelDateText = view.findViewById(ViewIds.B2);
                holder.vitalsTable = view.findViewById(ViewIds.X);
                holder.backgroundOpenButton = view.findViewById(ViewIds.c5);
                holder.backgroundSendButton = view.findViewById(ViewIds.m6);
                holder.chartLayout = view.findViewById(ViewIds.n0);
            }
            if (type == 6 || type == 8) { // types 6 and 8, measures
                view = inflater.inflate(LayoutIds.b0, null);
                holder.backgroundIcon = view.findViewById(ViewIds.a0);
                holder.backgroundTitle = view.findViewById(ViewIds.d0);
                holder.panelDateText = view.findViewById(ViewIds.B2);
                holder.vitalsTable = view.findViewById(ViewIds.X);
                holder.backgroundOpenButton = view.findViewById(ViewIds.c5);
                holder.backgroundSendButton = view.findViewById(ViewIds.m6);
                holder.chartLayout = view.findViewById(ViewIds.n0);
            }
            // Type 7 uses its own layout f0 with a separate id set, including Z0 and b1 for the
            // result section.
            if (type == 7) { // type = 7 , radiology
                view = inflater.inflate(LayoutIds.f0, null);
                holder.imagingDateText = view.findViewById(ViewIds.o4);
                holder.imagingTypeText = view.findViewById(ViewIds.r4);
                holder.imagingNameText = view.findViewById(ViewIds.p4);
                holder.imagingOpenButton = view.findViewById(ViewIds.k5);
                holder.imagingSendButton = view.findViewById(ViewIds.t6);
                holder.resultLayout = view.findViewById(ViewIds.Z0);
                holder.resultText = view.findViewById(ViewIds.b1);
                holder.extraLayout = view.findViewById(ViewIds.O4);
                holder.extraText = view.findViewById(ViewIds.P4);
                holder.chartLayout = view.findViewById(ViewIds.n0);
                holder.detailTable = view.findViewById(ViewIds.q4);
            }
            // The ad row keeps an empty holder; loadNativeAd finds its TemplateView straight from
            // the view.
            if (type == 11) { // type = 11 , native ad
                view = inflater.inflate(LayoutIds.x, null);
            }

            // The tag is how a recycled view hands its cached children back on the next bind.
            view.setTag(holder);
        } else {
            holder = (RecordViewHolder) view.getTag();
        }


        // Binding runs on every call, fresh or recycled, so each bind method clears and rebuilds
        // the content it owns.
        if (type == 0) { // VISITS EXAM
           bindExamView(view, record, holder);
        }

        if (type == 1) { // Drugs
           bindDrugView(view, record, holder);
        }

        if (type == 2) { // Labs
           bindLabView(view, record, holder);
        }

        if (type == 3 || type == 5) { // Rad
            bindRadiologyView(view, record, type, holder);
        }

        if (type == 4) { // measures
           bindBloodPressureView(view, record, holder);
        }

        // Types 6 and 8 share their inflation branch but bind with different icons, titles,
        // headers and row builders.
        if (type == 6) {  // measures
            bindBackgroundView(view, record, holder);
        }

        if (type == 7) {  // Rad
           bindImagingView(view, record, type, holder);
        }

        if (type == 8) {  // measures
            bindOxygenView(view, record, holder);
        }

        // Every bind of an ad row, including a re-bind after scrolling, requests a new ad.
        if (type == 11) {  // ad
            loadNativeAd(view);
        }


        return view;
    }

    /**
     * Header for type 6 rows: three localized labels weighted 1, 1 and 1.4, which match the three
     * cells addExamRow adds, so the header and data columns line up. The caller clears the table
     * first, so this row ends up first.
     */
    private void addSummaryHeader(TableLayout layout, View view) {
        String color = "#336699";
        TableRow row = new TableRow(view.getContext());
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(rowParams);
        row.setPadding(0, 0, 0, 0);
        TextView tv1 = createCellTextView(view, view.getContext().getString(StringIds2.J3), color, false, 1);
        TextView tv3 = createCellTextView(view, view.getContext().getString(StringIds2.Z2), color, false, 1);
        TextView tv4 = createCellTextView(view, view.getContext().getString(StringIds2.G3), color, false, 1.4F);
        row.addView(tv1);
        row.addView(tv3);
        row.addView(tv4);

        layout.addView(row); // row is view index [0]
    }

    /**
     * Adds one entry of a type 6 row: a cell with the test type label AppUtils derives from f4, a
     * cell joining f2 and f3 with a space, and the time from f7. If f5 holds text, a second white
     * row in the alert style follows. Only the entry at position 0 sets the panel date from f9, so
     * the row shows the first entry's date.
     */
    private void addExamRow(TableLayout layout, View view, JSONObject object, TextView dateText, int position) throws JSONException {
        AppUtils utils = new AppUtils();
        String time;
        // Outside English locales f7 is shown as stored; otherwise it goes through
        // AppUtils.formatTime12h first.
        if (AppUtils.isNotEnglishLocale()) {
            time = object.getString("f7");
        } else {
            time = AppUtils.formatTime12h(object.getString("f7"), this.context);
        }
        String color = "#1d2129";
        TableRow row = new TableRow(view.getContext());
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(rowParams);
        row.setPadding(0, 0, 0, 0);
        TextView tv1 = createCellTextView(view, AppUtils.getTestTypeLabel(view.getContext(), object.getString("f4"), true), color, false, 1);
        TextView tv2 = createCellTextView(view, object.getString("f2") + " " + object.getString("f3"), color, false, 1);
        TextView tv4 = createCellTextView(view, time, color, false, 1.4F);
        row.addView(tv1);
        row.addView(tv2);
        row.addView(tv4);

        layout.addView(row);


        // getString throws JSONException if f5 is missing, which ends this entry after its main
        // row is already in the table; the caller's catch logs it and moves on, and for position 0
        // the date is then left unset.
        String note = object.getString("f5");
        if (!note.isEmpty()) {
            row = new TableRow(view.getContext());
            rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(rowParams);
            row.setPadding(0, 0, 0, 0);
            row.setBackgroundColor(Color.WHITE);
            tv2 = createAlertTextView(view, note, color, false, 1);
            // These are raw pixels, not dp, so the indent looks smaller on denser screens.
            tv2.setPadding(20, 0, 20, 30);  // l, t, r, b
            row.addView(tv2);
            layout.addView(row);
        }


        if (position == 0) {
            String displayDate = utils.formatDisplayDate(context, object.getString("f9"));
            dateText.setText(displayDate);
        }
    }

    /**
     * Adds one four-column entry for type 4 rows: f2, f3, f4 and the time from f7, matching the
     * four header cells of addMedicationHeader. f5 adds an alert row below and position 0 sets the
     * date from f9, the same way addExamRow does.
     */
    private void addLabRow(TableLayout layout, View view, JSONObject object, TextView dateText, int position) throws JSONException {
        AppUtils utils = new AppUtils();
        String time;
        if (AppUtils.isNotEnglishLocale()) {
            time = object.getString("f7");
        } else {
            time = AppUtils.formatTime12h(object.getString("f7"), this.context);
        }
        String color = "#1d2129";
        TableRow row = new TableRow(view.getContext());
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(rowParams);
        row.setPadding(0, 0, 0, 0);
        TextView tv1 = createCellTextView(view, object.getString("f2"), color, false, 1);
        TextView tv2 = createCellTextView(view, object.getString("f3"), color, false, 1);
        TextView tv3 = createCellTextView(view, object.getString("f4"), color, false, 1);
        TextView tv4 = createCellTextView(view, time, color, false, 1.4F);
        row.addView(tv1);
        row.addView(tv2);
        row.addView(tv3);
        row.addView(tv4);

        layout.addView(row);


        String note = object.getString("f5");
        if (!note.isEmpty()) {
            row = new TableRow(view.getContext());
            rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(rowParams);
            row.setPadding(0, 0, 0, 0);
            row.setBackgroundColor(Color.WHITE);
            tv2 = createAlertTextView(view, note, color, false, 1);
            tv2.setPadding(20, 0, 20, 30);  // l, t, r, b
            row.addView(tv2);
            layout.addView(row);
        }


        if (position == 0) {
            String displayDate = utils.formatDisplayDate(context, object.getString("f9"));
            dateText.setText(displayDate);
        }
    }

    /**
     * Adds one line to a type 1 row: a fixed icon and the text f2, two spaces, f3, laid out
     * horizontally with space pixels of top padding. Each call overwrites dateText with its own f9
     * date, so after the loop the row shows the last entry's date.
     */
    private void addImagingEntry(LinearLayout layout, View view, JSONObject object, TextView dateText, int space) throws JSONException {
        AppUtils utils = new AppUtils();
        String measureDate = object.getString("f9");
        String imageDate = utils.formatDisplayDate(context, measureDate);
        dateText.setText(imageDate);

        ImageView icon = new ImageView(view.getContext());
        icon.setImageResource(DrawableIds.D);

        TextView tv2 = new TextView(view.getContext());
        TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        tv2.setLayoutParams(param);
        tv2.setTextAppearance(view.getContext(), android.R.style.TextAppearance_Medium);
        tv2.setText(object.getString("f2") + "  " + object.getString("f3"));

        LinearLayout linearLayout = new LinearLayout(view.getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setPadding(0, space, 0, 0);
        linearLayout.addView(icon);
        linearLayout.addView(tv2);
        layout.addView(linearLayout);
    }

    /**
     * Builds one entry of a type 2 row: an icon, then f2, f3 and f4 in zero-width cells weighted
     * 2, 1 and 1. f4 is set as a hint, not as text, so it draws in the hint color. Like
     * addImagingEntry, every call rewrites dateText with its own f9, which leaves the last entry's
     * date on screen.
     */
    private void addMedicationRow(TableLayout layout, View view, JSONObject object, TextView dateText, int space) throws JSONException {
        AppUtils utils = new AppUtils();
        String measureDate = object.getString("f9");
        String imageDate = utils.formatDisplayDate(context, measureDate);
        dateText.setText(imageDate);
        TableRow row = new TableRow(view.getContext());
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(rowParams);
        row.setPadding(0, space, 0, 0);


        ImageView icon = new ImageView(view.getContext());
        icon.setImageResource(DrawableIds.r);

        TextView tv2 = new TextView(view.getContext());
        TableRow.LayoutParams param = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2);
        tv2.setLayoutParams(param);
        tv2.setTextAppearance(view.getContext(), android.R.style.TextAppearance_Medium);
        tv2.setText(" " + object.getString("f2") + " ");

        TextView tv3 = new TextView(view.getContext());
        param = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
        tv3.setLayoutParams(param);
        tv3.setTextAppearance(view.getContext(), android.R.style.TextAppearance_Medium);
        tv3.setText(" " + object.getString("f3"));

        TextView tv4 = new TextView(view.getContext());
        param = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
        tv4.setLayoutParams(param);
        tv4.setTextAppearance(view.getContext(), android.R.style.TextAppearance_Medium);
        tv4.setHint(object.getString("f4"));

        row.addView(icon);
        row.addView(tv2);
        row.addView(tv3);
        row.addView(tv4);
        layout.addView(row);
    }

    /**
     * Four localized header labels weighted 1, 1, 1 and 1.4, matching the four cells of addLabRow
     * that follow it in type 4 rows.
     */
    private void addMedicationHeader(TableLayout layout, View view) {
        String color = "#336699";
        TableRow row = new TableRow(view.getContext());
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(rowParams);
        row.setPadding(0, 0, 0, 0);
        TextView tv1 = createCellTextView(view, view.getContext().getString(StringIds2.z3), color, false, 1);
        TextView tv2 = createCellTextView(view, view.getContext().getString(StringIds2.r0), color, false, 1);
        TextView tv3 = createCellTextView(view, view.getContext().getString(StringIds2.N2), color, false, 1);
        TextView tv4 = createCellTextView(view, view.getContext().getString(StringIds2.G3), color, false, 1.4F);
        row.addView(tv1);
        row.addView(tv2);
        row.addView(tv3);
        row.addView(tv4);

        layout.addView(row); // row is view index [0]
    }

    /**
     * Type 8 entry with three cells: f2, f4 and the time from f7; f3 is not shown. f5 and position
     * 0 behave as they do in addExamRow.
     */
    private void addVitalsRow(TableLayout layout, View view, JSONObject object, TextView dateText, int position) throws JSONException {
        AppUtils utils = new AppUtils();
        String time;
        if (AppUtils.isNotEnglishLocale()) {
            time = object.getString("f7");
        } else {
            time = AppUtils.formatTime12h(object.getString("f7"), this.context);
        }
        String color = "#1d2129";
        TableRow row = new TableRow(view.getContext());
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(rowParams);
        row.setPadding(0, 0, 0, 0);
        TextView tv1 = createCellTextView(view, object.getString("f2"), color, false, 1);
        TextView tv2 = createCellTextView(view, object.getString("f4"), color, false, 1);
        TextView tv3 = createCellTextView(view, time, color, false, 1.4F);

        row.addView(tv1);
        row.addView(tv2);
        row.addView(tv3);
        layout.addView(row);

        String note = object.getString("f5");
        if (!note.isEmpty()) {
            row = new TableRow(view.getContext());
            rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(rowParams);
            row.setPadding(0, 0, 0, 0);
            row.setBackgroundColor(Color.WHITE);
            tv2 = createAlertTextView(view, note, color, false, 1);
            tv2.setPadding(20, 0, 20, 30);  // l, t, r, b
            row.addView(tv2);
            layout.addView(row);
        }

        if (position == 0) {
            String displayDate = utils.formatDisplayDate(context, object.getString("f9"));
            dateText.setText(displayDate);
        }
    }

    /**
     * Header for type 8 rows; the row gets three labels weighted 1, 1 and 1.4, matching the three
     * cells of addVitalsRow.
     */
    private void addVitalsHeader(TableLayout layout, View view) {
        String color = "#336699";
        TableRow row = new TableRow(view.getContext());
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(rowParams);
        row.setPadding(0, 0, 0, 0);
        TextView tv1 = createCellTextView(view, view.getContext().getString(StringIds2.Z2), color, false, 1);
        TextView tv2 = createCellTextView(view, view.getContext().getString(StringIds2.r0), color, false, 1);
        TextView tv3 = createCellTextView(view, view.getContext().getString(StringIds2.N2), color, false, 1);
        TextView tv4 = createCellTextView(view, view.getContext().getString(StringIds2.G3), color, false, 1.4F);
        row.addView(tv1);
        row.addView(tv3);
        row.addView(tv4);

        layout.addView(row); // row is view index [0]
    }

    /**
     * Makes a wrap-content table cell with the given column weight, medium text appearance and the
     * given color, which must be a string Color.parseColor accepts or it throws
     * IllegalArgumentException. Text that AppUtils.isNumeric accepts goes through Integer.parseInt
     * and back, so if it accepts "007" the cell shows "7". In right-to-left locales the text is
     * right-aligned.
     */
    private TextView createCellTextView(View view, String number, String color, boolean bold, float weight) {
        String currentString = number;

        if (AppUtils.isNumeric(number)) {
            int num = Integer.parseInt(number);
            currentString = "" + num;
        }

        int textColor = Color.parseColor(color);
        TextView tv = new TextView(view.getContext());
        TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        tv.setLayoutParams(params);
        tv.setTextAppearance(view.getContext(), android.R.style.TextAppearance_Medium);
        tv.setText(currentString);
        tv.setTextColor(textColor);
        // setTextSize(float) uses sp units, and because it runs after setTextAppearance it
        // replaces the appearance's size.
        tv.setTextSize(17.0f);
        if (isRtl) {
            tv.setGravity(Gravity.RIGHT);
        }
        if (bold) {
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        }

        return tv;
    }

    /**
     * Cell for note rows: the text is drawn in fixed dark red (#8B0000), and with zero width and
     * weight 1 the single cell takes the row's full width. Unlike createCellTextView, it keeps the
     * text exactly as given and sets no right-to-left alignment.
     */
    private TextView createAlertTextView(View view, String number, String color, boolean bold, float weight) {
        String currentString = number;
        int textColor = Color.parseColor("#8B0000");
        TextView tv = new TextView(view.getContext());
        TableRow.LayoutParams params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tv.setLayoutParams(params);
        tv.setTextAppearance(view.getContext(), android.R.style.TextAppearance_Medium);
        tv.setText(currentString);
        tv.setTextColor(textColor);
        tv.setTextSize(17.0f);
        if (bold) {
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        }

        return tv;
    }

    /**
     * Opens the PDF screen for one record's JSON.
     */
    private void openPdf(Context context, String jsonData, String imageFlag, boolean sendIndex) {
        Intent pdfIndex;
        pdfIndex = new Intent(context, com.melleza.pdfH.PdfHandler.class);
        pdfIndex.putExtra("patientData", jsonData);
        // For an empty flag the type extra is left out entirely; visit and radiology rows pass ""
        // and carry a "type" field inside their JSON instead.
        if (!imageFlag.equals("")) {
            pdfIndex.putExtra("type", imageFlag);
        }
        // The send buttons pass true, which adds doIndex set to "send"; the open buttons pass
        // false.
        if (sendIndex) {
            pdfIndex.putExtra("doIndex", "send");
        }
        // context here is the parameter, the clicked view's context, which shadows the adapter's
        // field of the same name.
        context.startActivity(pdfIndex);
    }

    /**
     * Binds a type 0 row. It writes "type" and "examID" into record.data itself, so the changes
     * stay on the record and go into the PDF JSON.
     */
    private void bindExamView(View view, AppointRecord record, RecordViewHolder holder) {
        AppUtils utils = new AppUtils();
        // Trims chartLayout back to its first five children before anything is added.
        removeExtraViews(holder.chartLayout);
        holder.examItemsLayout.removeAllViews();
        // exam is the record's own object, and the click handlers serialize it when clicked, so
        // they send whatever record.data holds at that moment.
        final JSONObject exam = record.data;
        try {
            // put replaces an existing key, so re-binding the same record still leaves a single
            // "type" entry.
            exam.put("type", "diag");
            // A new helper and DAO are made on every bind of a visit row; fillVisitFields receives
            // exam after examID has been copied from item_id, and the reads below take f9, f2,
            // f11, f18 and f6 after that call.
            DatabaseHelper mHelper = new DatabaseHelper(this.context);
            VisitDao rDao = new VisitDao(mHelper);
            exam.put("examID", exam.getString("item_id"));
            rDao.fillVisitFields(exam);
            String displayDate = utils.formatDisplayDate(context, exam.getString("f9"));
            holder.examDateText.setText("" + displayDate);
            // Each optional section is set to GONE or VISIBLE in its two branches, so a recycled
            // row never keeps the previous record's visibility; when a section is hidden, its old
            // text stays in the view but is not drawn.
            if (exam.getString("f2").isEmpty()) {
                holder.noteLayout.setVisibility(View.GONE);
            } else {
                holder.noteLayout.setVisibility(View.VISIBLE);
                holder.examTitleText.setText(exam.getString("f2"));
            }

            if (exam.getString("f11").isEmpty()) {
                holder.resultLayout.setVisibility(View.GONE);
            } else {
                holder.resultLayout.setVisibility(View.VISIBLE);
                holder.resultText.setText(exam.getString("f11"));
            }

            if (exam.getString("f18").isEmpty()) {
                holder.extraLayout.setVisibility(View.GONE);
            } else {
                holder.extraLayout.setVisibility(View.VISIBLE);
                holder.extraText.setText(exam.getString("f18"));
            }

            // RecordListAdapter.addSummaryRows fills examItemsLayout, which was emptied at the
            // start of this method.
            RecordListAdapter.addSummaryRows(holder.examItemsLayout, view, exam);

            String pics = exam.getString("f6");

            // The table is cleared even when f6 is empty, so thumbnails from a previous record
            // never remain.
            holder.examTable.removeAllViews();
            if (!pics.equals("")) {
                MediaThumbnails mThumbnails = new MediaThumbnails();
                mThumbnails.restoreRows(holder.examTable, this.context, view, pics);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            holder.examDateText.setText("");    // empty data
        }

        // Listeners are replaced on each bind, so a recycled row's buttons act on the record bound
        // last.
        holder.examSendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // exam is null when record.data was null, and an empty object also counts
                        // as no data; either case shows the j3 toast instead of opening the PDF.
                        if (exam == null || exam.length() == 0) {
                            Toast.makeText(context, context.getString(StringIds2.j3), Toast.LENGTH_LONG).show();
                        } else {
                            openPdf(arg0.getContext(), exam.toString(), "", true);   // include type Diag here
                        }
                    }
                }
        );

        holder.examOpenButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (exam == null || exam.length() == 0) {
                            Toast.makeText(context, context.getString(StringIds2.j3), Toast.LENGTH_LONG).show();
                        } else {
                            openPdf(arg0.getContext(), exam.toString(), "", false);  //include type Diag here
                        }
                    }
                }
        );
    }

    /**
     * Binds a type 2 row from record.entries: one addMedicationRow line per entry goes into
     * vitalsTable, and the note (f12), result (f11), extra (f18) and thumbnails (f6) come from the
     * first entry only. Both buttons send the whole entries array with the "lab" flag.
     */
    private void bindLabView(View view, AppointRecord record, RecordViewHolder holder) {

        // Converts 15 dp to pixels, rounding half up: density 2.0 gives 30.5, which casts to 30;
        // density 1.5 gives 23.
        int space = (int) (15 * view.getContext().getResources().getDisplayMetrics().density + 0.5f);

        // Same trimming as removeExtraViews, done on labLayout: a layout with 7 children loses
        // indexes 6 and 5.
        int count = holder.labLayout.getChildCount();
        for (int k = count - 1; k > 4; k--) {   // keep the first five children [0-4]
            holder.labLayout.removeViewAt(k);
        }

        holder.vitalsTable.removeAllViews();
        for (int i = 0; i < record.entries.length(); i++) {
            try {
                JSONObject obj = record.entries.getJSONObject(i);
                addMedicationRow(holder.vitalsTable, view, obj, holder.drugDateText, space); // takes table as argument

                // f6 is read for every entry, so an entry without it throws here and skips the
                // rest of its body, although its row is already added.
                String pics = obj.getString("f6");
                if (i == 0) {
                    if (obj.getString("f12").isEmpty()) {
                        holder.noteLayout.setVisibility(View.GONE);
                    } else {
                        holder.noteLayout.setVisibility(View.VISIBLE);
                        holder.noteText.setText(obj.getString("f12"));
                    }
                    if (obj.getString("f11").isEmpty()) {
                        holder.resultLayout.setVisibility(View.GONE);
                    } else {
                        holder.resultLayout.setVisibility(View.VISIBLE);
                        holder.resultText.setText(obj.getString("f11"));
                    }

                    if (obj.getString("f18").isEmpty()) {
                        holder.extraLayout.setVisibility(View.GONE);
                    } else {
                        holder.extraLayout.setVisibility(View.VISIBLE);
                        holder.extraText.setText(obj.getString("f18"));
                    }

                    holder.labTable.removeAllViews();  // Lab
                    if (!pics.equals("")) {
                        MediaThumbnails mThumbnails = new MediaThumbnails();
                        mThumbnails.restoreRows(holder.labTable, this.context, view, pics);
                    }
                }
            } catch (JSONException e) {
                // A bad entry is logged and skipped, and the loop goes on with the next one.
                e.printStackTrace();
            }
        }


        holder.labSendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openPdf(arg0.getContext(), record.entries.toString(), "lab", true);
                    }
                }
        );

        holder.labOpenButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openPdf(arg0.getContext(), record.entries.toString(), "lab", false);
                    }
                }
        );
    }

    /**
     * Binds a type 1 row: drugLayout is emptied and gets one addImagingEntry line per entry, and
     * the first entry supplies the note (from f13 here, not f12), the result, the extra text and
     * the thumbnails. Both buttons send the entries array with the "drug" flag.
     */
    private void bindDrugView(View view, AppointRecord record, RecordViewHolder holder) {
        int space = (int) (15 * view.getContext().getResources().getDisplayMetrics().density + 0.5f);
        removeExtraViews(holder.chartLayout);
        holder.drugLayout.removeAllViews();
        for (int i = 0; i < record.entries.length(); i++) {
            try {
                JSONObject obj = record.entries.getJSONObject(i);
                addImagingEntry(holder.drugLayout, view, obj, holder.drugDateText, space);
                if (i == 0) {
                    if (obj.getString("f13").isEmpty()) {
                        holder.noteLayout.setVisibility(View.GONE);
                    } else {
                        holder.noteLayout.setVisibility(View.VISIBLE);
                        holder.noteText.setText(obj.getString("f13"));
                    }
                    if (obj.getString("f11").isEmpty()) {
                        holder.resultLayout.setVisibility(View.GONE);
                    } else {
                        holder.resultLayout.setVisibility(View.VISIBLE);
                        holder.resultText.setText(obj.getString("f11"));
                    }

                    if (obj.getString("f18").isEmpty()) {
                        holder.extraLayout.setVisibility(View.GONE);
                    } else {
                        holder.extraLayout.setVisibility(View.VISIBLE);
                        holder.extraText.setText(obj.getString("f18"));
                    }

                    String pics = obj.getString("f6");
                    holder.drugTable.removeAllViews();  // Drug
                    if (!pics.equals("")) {
                        MediaThumbnails mThumbnails = new MediaThumbnails();
                        mThumbnails.restoreRows(holder.drugTable, this.context, view, pics);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        holder.drugSendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openPdf(arg0.getContext(), record.entries.toString(), "drug", true);  //Type drug
                    }
                }
        );

        holder.drugOpenButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openPdf(arg0.getContext(), record.entries.toString(), "drug", false);  //Type drug
                    }
                }
        );

    }

    /**
     * Type 4: vitalsTable is rebuilt as the four-column header followed by one addLabRow line,
     * plus an optional note line, per entry. The panel date comes from entry 0, and the buttons
     * pass "bp".
     */
    private void bindBloodPressureView(View view, final AppointRecord record, RecordViewHolder holder) {

        removeExtraViews(holder.chartLayout);

        holder.vitalsTable.removeAllViews();
        addMedicationHeader(holder.vitalsTable, view);
        for (int i = 0; i < record.entries.length(); i++) {
            try {
                JSONObject obj = record.entries.getJSONObject(i);
                addLabRow(holder.vitalsTable, view, obj, holder.panelDateText, i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        holder.backgroundSendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openPdf(arg0.getContext(), record.entries.toString(), "bp", true);
                    }
                }
        );

        holder.backgroundOpenButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openPdf(arg0.getContext(), record.entries.toString(), "bp", false);
                    }
                }
        );
    }

    /**
     * Type 6: sets the icon and title on every bind, then builds the three-column summary header
     * and one addExamRow line per entry; the buttons pass "bg".
     */
    private void bindBackgroundView(View view, final AppointRecord record, RecordViewHolder holder) {

        holder.backgroundIcon.setImageResource(DrawableIds.p);
        // setText with an int takes a string resource id, so the title is looked up from
        // resources.
        holder.backgroundTitle.setText(StringIds2.U);
        removeExtraViews(holder.chartLayout);

        holder.vitalsTable.removeAllViews();
        addSummaryHeader(holder.vitalsTable, view);

        for (int i = 0; i < record.entries.length(); i++) {
            try {
                JSONObject obj = record.entries.getJSONObject(i);
                addExamRow(holder.vitalsTable, view, obj, holder.panelDateText, i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        holder.backgroundSendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openPdf(arg0.getContext(), record.entries.toString(), "bg", true);
                    }
                }
        );

        holder.backgroundOpenButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openPdf(arg0.getContext(), record.entries.toString(), "bg", false);
                    }
                }
        );
    }

    /**
     * Type 8: sets its own icon and title, then builds the vitals header and one addVitalsRow line
     * per entry; the buttons pass "spo2".
     */
    private void bindOxygenView(View view, final AppointRecord record, RecordViewHolder holder) {

        holder.backgroundIcon.setImageResource(DrawableIds.E);
        holder.backgroundTitle.setText(StringIds2.t3);
        removeExtraViews(holder.chartLayout);

        holder.vitalsTable.removeAllViews();
        addVitalsHeader(holder.vitalsTable, view);
        for (int i = 0; i < record.entries.length(); i++) {
            try {
                JSONObject obj = record.entries.getJSONObject(i);
                addVitalsRow(holder.vitalsTable, view, obj, holder.panelDateText, i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        holder.backgroundSendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openPdf(arg0.getContext(), record.entries.toString(), "spo2", true);
                    }
                }
        );

        holder.backgroundOpenButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openPdf(arg0.getContext(), record.entries.toString(), "spo2", false);
                    }
                }
        );
    }

    /**
     * Types 3 and 5: fills the imaging fields straight from record.data after putting "type":
     * "rad" into it, and that marker reaches the PDF screen inside the JSON because the flag
     * passed to openPdf is empty.
     */
    private void bindRadiologyView(View view, AppointRecord record, int type, RecordViewHolder holder) {
        AppUtils utils = new AppUtils();
        removeExtraViews(holder.chartLayout);

        final JSONObject rad = record.data;
        try {
            rad.put("type", "rad");
            if (type == 5) {
                // The icon is looked up from the view rather than the holder and is only ever set,
                // never reset, which works because type 5 views are recycled only for type 5 rows.
                ImageView imageView = view.findViewById(ViewIds.k4);
                imageView.setImageResource(DrawableIds.u);
            }
            String displayDate = utils.formatDisplayDate(context, rad.getString("f9"));
            holder.imagingDateText.setText("" + displayDate);
            holder.imagingTypeText.setText(rad.getString("f3"));
            holder.imagingNameText.setText(rad.getString("f2"));

            if (rad.getString("f11").isEmpty()) {
                holder.resultLayout.setVisibility(View.GONE);
            } else {
                holder.resultLayout.setVisibility(View.VISIBLE);
                holder.resultText.setText(rad.getString("f11"));
            }

            if (rad.getString("f18").isEmpty()) {
                holder.extraLayout.setVisibility(View.GONE);
            } else {
                holder.extraLayout.setVisibility(View.VISIBLE);
                holder.extraText.setText(rad.getString("f18"));
            }

            String pics = rad.getString("f6");

            holder.detailTable.removeAllViews();
            if (!pics.equals("")) {
                MediaThumbnails mThumbnails = new MediaThumbnails();
                mThumbnails.restoreRows(holder.detailTable, this.context, view, pics);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        holder.imagingSendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openPdf(arg0.getContext(), rad.toString(), "", true);  // Type Rad
                    }
                }
        );

        holder.imagingOpenButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openPdf(arg0.getContext(), rad.toString(), "", false);  //Type Rad
                    }
                }
        );
    }

    /**
     * Type 7 counterpart of bindRadiologyView, working on the views of the f0 layout and without
     * the icon swap.
     */
    private void bindImagingView(View view, AppointRecord record, int type, RecordViewHolder holder) {
        AppUtils utils = new AppUtils();
        removeExtraViews(holder.chartLayout);

        final JSONObject rad = record.data;
        try {
            rad.put("type", "rad");
            String displayDate = utils.formatDisplayDate(context, rad.getString("f9"));
            holder.imagingDateText.setText("" + displayDate);
            holder.imagingTypeText.setText(rad.getString("f3"));
            holder.imagingNameText.setText(rad.getString("f2"));
            if (rad.getString("f11").isEmpty()) {
                holder.resultLayout.setVisibility(View.GONE);
            } else {
                holder.resultLayout.setVisibility(View.VISIBLE);
                holder.resultText.setText(rad.getString("f11"));
            }
            if (rad.getString("f18").isEmpty()) {
                holder.extraLayout.setVisibility(View.GONE);
            } else {
                holder.extraLayout.setVisibility(View.VISIBLE);
                holder.extraText.setText(rad.getString("f18"));
            }

            String pics = rad.getString("f6");

            holder.detailTable.removeAllViews();
            if (!pics.equals("")) {
                MediaThumbnails mThumbnails = new MediaThumbnails();
                mThumbnails.restoreRows(holder.detailTable, this.context, view, pics);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        holder.imagingSendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openPdf(arg0.getContext(), rad.toString(), "", true);  // Type Rad
                    }
                }
        );

        holder.imagingOpenButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openPdf(arg0.getContext(), rad.toString(), "", false);  //Type Rad
                    }
                }
        );
    }

    /**
     * Requests a native ad through InterstitialLoader and shows it in the row's TemplateView when
     * it arrives. A new listener is built per bind, and its templateView field is looked up once,
     * at construction, from the view bound at that moment.
     */
    private void loadNativeAd(final View view) {
        InterstitialLoader loader = new InterstitialLoader(context, Boolean.FALSE);
        loader.load(new NativeAdAdapter() {
            TemplateView templateView = view.findViewById(ViewIds.x3);

            // A failed load changes nothing, so the template keeps the visibility the layout or an
            // earlier ad gave it.
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {

            }

            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                // The callback can arrive after the hosting screen is gone; the ad is then
                // destroyed to release it instead of being attached.
                if (history.isDestroyed()) {
                    nativeAd.destroy();
                    return;
                }
                templateView.setVisibility(View.VISIBLE);
                templateView.setNativeAd(nativeAd);
            }
        });
    }

    // Clean possible extra views in viewholder's chart layout
    private void removeExtraViews(LinearLayout layout) {
        // Counts down so each removeViewAt leaves the lower indexes unchanged; with 8 children it
        // removes 7, 6 and 5, and with 5 or fewer it does nothing.
        for (int k = layout.getChildCount() - 1; k > 4; k--) {   // keep the first five children [0-4]
            layout.removeViewAt(k);
        }
    }
}
