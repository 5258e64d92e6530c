/*
 * Feeds a list whose items are either visit groups or native ad slots, chosen per item by
 * AppointRecord.viewType, where 1 means an ad. For each group, bindItemView clears its TableLayout
 * and rebuilds it: a header row, then for each JSON entry a data row with SpO2, pulse, time and a
 * menu button, an optional note row and a divider. The row menu opens an edit/delete popup that
 * hands the record to the host fragment and activity, and the group's print button opens a popup
 * that starts the PDF or graph activities with the group's entries as JSON. popupWindow and
 * selectedRow are shared by all groups, so only one row is highlighted at a time.
 */
package app.visits;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melleza.pdf.GraphHandlerSpo2;
import com.melleza.pdfH.PdfHandler;
import com.melleza.spo2.ActivitySpo2;

import app.data.AppUtils;
import app.data.AppointRecord;

import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.StyleIds2;
import app.data2.ViewIds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list mixes visit groups and native ad slots, told apart by each AppointRecord's viewType.
 */
public class Spo2Adapter extends BaseAdapter {
    /**
     * Holds AppointRecord items; getItemViewType and bindItemView cast each element, so an element
     * of any other type fails with ClassCastException.
     */
    private ArrayList records;
    Context context;
    private PopupWindow popupWindow = null;
    VisitListFragment host;
    /**
     * The row last highlighted through its menu button; it is kept across groups so its highlight
     * is reset to white when another row is picked.
     */
    TableRow selectedRow;
    /**
     * Compared with "allDays" and "perDay". Any other value gets plain times and the graph option,
     * as in perDay, but the group label shows the all-days text.
     */
    String displayMode;

    public Spo2Adapter(ArrayList list, Context ctx, VisitListFragment fragment, String mode) {
        displayMode = mode;
        records = list;
        context = ctx;
        host = fragment;
    }

    /**
     * Adds a full-width divider line as its own row, closing off a header or an entry.
     */
    private void addDividerRow(TableLayout layout, View view) {
        TableRow row = new TableRow(view.getContext());
        row.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        row.setPadding(0, 0, 0, 0);
        row.setBackgroundColor(Color.WHITE);
        row.addView(createDivider(view));
        layout.addView(row);
    }

    /**
     * Writes the rows for one entry. For the first entry of a group (index 0) it also sets the
     * group's date label and print handler, so these are set once per rebuild.
     */
    private void addRecordRows(TableLayout layout, final View view, final JSONObject record, TextView dateLabel, final int position, int index, ImageButton printButton, JSONArray recordArray) throws JSONException {
        AppUtils utils = new AppUtils();
        String time;
        // Non-English locales show the stored time as it is; English converts it to 12-hour form.
        if (AppUtils.isNotEnglishLocale()) {
            time = record.getString("dTime");
        } else {
            time = AppUtils.formatTime12h(record.getString("dTime"), context);
        }
        // In allDays mode a group spans several dates, so each time cell shows its date on a line
        // above the time.
        if (displayMode.equals("allDays")) {
            time = utils.formatDisplayDate(context, record.getString("visitDate")) + "\n" + time;
        }
        final TableRow row = new TableRow(view.getContext());
        row.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        row.setPadding(0, 0, 0, 0);
        row.setBackgroundColor(Color.WHITE);
        TextView spo2Cell = createCell(view, record.getString("spo2"), "#1d2129", false, 1f);
        TextView pulseCell = createCell(view, record.getString("pulse"), "#1d2129", false, 1f);
        TextView timeCell = createCell(view, time, "#1d2129", false, 1.4f);
        final ImageButton menuButton = createMoreButton(view);
        // Rows without a note give the menu button 50 px of bottom padding, which adds height to a
        // row that no note row follows.
        if (!record.getString("note").isEmpty()) {
            menuButton.setPadding(0, 0, 0, 0);
        } else {
            menuButton.setPadding(0, 0, 0, 50);
        }
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if (popupWindow != null) {
                    popupWindow = null;
                }
                showRecordMenu(view, menuButton, record, position);
                // After the menu opens, the previously selected row is reset to white and this row
                // is tinted, so only one row in the whole list stays highlighted.
                if (selectedRow != null) {
                    selectedRow.setBackgroundColor(Color.WHITE);
                }
                row.setBackgroundColor(Color.parseColor("#e8f0fe"));
                selectedRow = row;
            }
        });
        row.addView(spo2Cell);
        row.addView(pulseCell);
        row.addView(timeCell);
        row.addView(menuButton);
        layout.addView(row);
        // The note gets its own full-width row directly under the data row.
        if (!record.getString("note").isEmpty()) {
            TableRow noteRow = new TableRow(view.getContext());
            noteRow.setLayoutParams(new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
            noteRow.setPadding(0, 0, 0, 0);
            noteRow.setBackgroundColor(Color.WHITE);
            TextView noteCell = createNoteText(view, record.getString("note"), "#1d2129", false, 1f);
            noteCell.setPadding(20, 0, 20, 30);
            noteRow.addView(noteCell);
            layout.addView(noteRow);
        }
        // Each entry ends with a divider, with or without a note.
        addDividerRow(layout, view);
        if (index == 0) {
            if (displayMode.equals("perDay")) {
                dateLabel.setText(utils.formatDisplayDate(context, record.getString("visitDate")));
            } else {
                // setText with a resource id shows the localized all-days string.
                dateLabel.setText(StringIds2.allDays);
            }
            printButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    if (popupWindow != null) {
                        popupWindow = null;
                    }
                    // The popup is anchored to the first entry's menu button, not the print
                    // button, and receives the group's whole entries array.
                    showPrintMenu(view, menuButton, recordArray);
                }
            });
        }
    }

    /**
     * Header cells use the same weights as the data cells (1, 1, 1.4) so the columns line up; the
     * options column gets 0.8, matching the menu button.
     */
    private void addHeaderRow(TableLayout layout, View view) {
        TableRow row = new TableRow(view.getContext());
        row.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        row.setPadding(0, 0, 0, 0);
        row.setBackgroundColor(Color.WHITE);
        TextView spo2Header = createCell(view, view.getContext().getString(StringIds2.spo2Title), "#336699", false, 1f);
        TextView pulseHeader = createCell(view, view.getContext().getString(StringIds2.pulseTitle), "#336699", false, 1f);
        TextView timeHeader = createCell(view, view.getContext().getString(StringIds2.timeTitle), "#336699", false, 1.4f);
        TextView extraHeader = createCell(view, "     " + view.getContext().getString(StringIds2.optionsTitle), "#336699", false, 0.8f);
        row.addView(spo2Header);
        row.addView(pulseHeader);
        row.addView(timeHeader);
        row.addView(extraHeader);
        layout.addView(row);
        addDividerRow(layout, view);
    }

    private TextView createDivider(View view) {
        int lineColor = Color.parseColor("#e0e0e0");
        TextView divider = new TextView(view.getContext());
        // Zero width with weight 1 stretches the line across the row, and setHeight(2) gives it 2
        // px of height.
        divider.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
        divider.setBackgroundColor(lineColor);
        divider.setHeight(2);
        return divider;
    }

    /**
     * Spans the row (zero width, weight 1) and draws the text in the fixed color #800000 at 17 sp.
     */
    private TextView createNoteText(View view, String text, String colorHex, boolean isBold, float weight) {
        int textColor = Color.parseColor("#800000");
        TextView textView = new TextView(view.getContext());
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f);
        textView.setLayoutParams(layoutParams);
        textView.setTextAppearance(view.getContext(), android.R.style.TextAppearance_Medium);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setTextSize(17);
        if (isBold) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
        return textView;
    }

    private ImageButton createMoreButton(View view) {
        ImageButton menuButton = new ImageButton(view.getContext());
        // Uses the system overflow icon on a transparent background; weight 0.8 matches the
        // options header.
        menuButton.setImageResource(android.R.drawable.ic_menu_more);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f);
        layoutParams.topMargin = 0;
        menuButton.setLayoutParams(layoutParams);
        menuButton.setBackgroundColor(Color.TRANSPARENT);
        return menuButton;
    }

    private TextView createCell(View view, String text, String colorHex, boolean isBold, float weight) {
        // Numeric text is passed through Integer, so 095 is shown as 95.
        if (AppUtils.isNumeric(text)) {
            text = Integer.parseInt(text) + "";
        }
        int textColor = Color.parseColor(colorHex);
        TextView textView = new TextView(view.getContext());
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, weight);
        textView.setLayoutParams(layoutParams);
        textView.setTextAppearance(view.getContext(), android.R.style.TextAppearance_Medium);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setTextSize(17);
        if (isBold) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
        return textView;
    }

    private void bindItemView(View view, int position) {
        final TextView dateLabel = view.findViewById(ViewIds.dateText);
        final ImageButton printButton = view.findViewById(ViewIds.printButton);
        ImageButton arrowButton = view.findViewById(ViewIds.arrowButton);
        if (displayMode.equals("allDays")) {
            arrowButton.setImageResource(DrawableIds.allDaysIcon);
        }
        TableLayout layout = view.findViewById(ViewIds.recordsTable);
        // A recycled view still holds its old rows, so the table is emptied before the header and
        // entries are added again.
        layout.removeAllViews();
        final AppointRecord testRecord = (AppointRecord) records.get(position);
        addHeaderRow(layout, view);
        for (int i = 0; i < testRecord.entries.length(); i++) {
            // A bad entry is printed and skipped while the other entries still get rows; if entry
            // 0 fails, the date label and print handler are not set in this rebuild.
            try {
                JSONObject record = testRecord.entries.getJSONObject(i);
                addRecordRows(layout, view, record, dateLabel, position, i, printButton, testRecord.entries);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the list position, so ids follow list order.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // BaseAdapter requires this value to fall between 0 and getViewTypeCount() - 1, so
        // viewType must be 0 or 1.
        return ((AppointRecord) records.get(position)).viewType;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int viewType = getItemViewType(position);
        // A visit group view is bound on every call, so a recycled view shows the rows of its
        // current position.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Ad views are filled only when created. With two view types, a recycled ad view is
            // handed back only for another ad slot and is not filled again.
            if (viewType != 1) {
                view = inflater.inflate(LayoutIds.spo2Item, null);
            } else {
                view = inflater.inflate(LayoutIds.nativeAdItem, null);
                AppUtils.showNativeAd(view, context, host, true);
            }
        }
        if (viewType != 1) {
            bindItemView(view, position);
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public void showPrintMenu(View parentView, final ImageButton printButton, final JSONArray recordArray) {
        final View popupView = ((LayoutInflater) parentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.printMenu, null);
        // -2 is WRAP_CONTENT, used for both width and height.
        final PopupWindow menu = new PopupWindow(popupView, -2, -2);
        final LinearLayout printOption = popupView.findViewById(ViewIds.printOption);
        final LinearLayout sendOption = popupView.findViewById(ViewIds.sendOption);
        final LinearLayout graphOption = popupView.findViewById(ViewIds.graphOption);
        if (displayMode.equals("allDays")) {
            // Graphing is offered only outside allDays mode.
            graphOption.setVisibility(View.GONE);
        }
        final ImageView printIcon = popupView.findViewById(ViewIds.printIcon);
        final ImageView sendIcon = popupView.findViewById(ViewIds.sendIcon);
        final ImageView graphIcon = popupView.findViewById(ViewIds.graphIcon);
        menu.setBackgroundDrawable(new BitmapDrawable(parentView.getResources(), ""));
        menu.setOutsideTouchable(true);
        // vertical offset so the popup opens above the anchor
        int iconHeights = printIcon.getDrawable().getIntrinsicHeight() * 5
                + sendIcon.getDrawable().getIntrinsicHeight()
                + graphIcon.getDrawable().getIntrinsicHeight() + 70;
        menu.setAnimationStyle(StyleIds2.popupAnimation);
        // If each icon is 48 px tall, the offset is 48·5 + 48 + 48 + 70 = 406, so the popup opens
        // 406 px up and 35 px left of its anchor.
        menu.showAsDropDown(printButton, -35, -iconHeights);
        // The open popup is recorded both in this adapter and in the host's popupMenu field.
        popupWindow = menu;
        host.popupMenu = menu;
        printOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                printOption.setBackgroundColor(Color.LTGRAY);
                menu.dismiss();
                // PdfHandler receives the group's entries as a JSON string, the type spo2 and the
                // display mode; the send option adds only the extra doIndex=send.
                Context activityContext = (ActivitySpo2) host.getActivity();
                Intent intent;
                intent = new Intent(activityContext, PdfHandler.class);
                intent.putExtra("patientData", recordArray.toString());
                intent.putExtra("type", "spo2");
                intent.putExtra("displayMode", displayMode);
                activityContext.startActivity(intent);
            }
        });
        sendOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                sendOption.setBackgroundColor(Color.LTGRAY);
                menu.dismiss();
                Context activityContext = (ActivitySpo2) host.getActivity();
                Intent intent;
                intent = new Intent(activityContext, PdfHandler.class);
                intent.putExtra("patientData", recordArray.toString());
                intent.putExtra("type", "spo2");
                intent.putExtra("doIndex", "send");
                intent.putExtra("displayMode", displayMode);
                activityContext.startActivity(intent);
            }
        });
        graphOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                graphOption.setBackgroundColor(Color.LTGRAY);
                menu.dismiss();
                Context activityContext = (ActivitySpo2) host.getActivity();
                // The graph activity receives only the entries, without a type or display mode.
                Intent intent = new Intent(activityContext, GraphHandlerSpo2.class);
                intent.putExtra("patientData", recordArray.toString());
                activityContext.startActivity(intent);
            }
        });
    }

    public void showRecordMenu(View parentView, final ImageButton menuButton, final JSONObject record, final int position) {
        final View menuView = ((LayoutInflater) parentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.recordMenu, null);
        final PopupWindow menu = new PopupWindow(menuView, -2, -2);
        final LinearLayout editOption = menuView.findViewById(ViewIds.editOption);
        final LinearLayout deleteOption = menuView.findViewById(ViewIds.deleteOption);
        final ImageView editIcon = menuView.findViewById(ViewIds.editIcon);
        final ImageView deleteIcon = menuView.findViewById(ViewIds.deleteIcon);
        menu.setBackgroundDrawable(new BitmapDrawable(parentView.getResources(), ""));
        menu.setOutsideTouchable(true);
        // Same upward offset as the print menu: four edit-icon heights plus one delete-icon height
        // plus 70 px.
        int iconHeights = editIcon.getDrawable().getIntrinsicHeight() * 4
                + deleteIcon.getDrawable().getIntrinsicHeight()
                + 70;
        menu.setAnimationStyle(StyleIds2.popupAnimation);
        menu.showAsDropDown(menuButton, -20, -iconHeights);
        popupWindow = menu;
        host.popupMenu = menu;
        editOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                editOption.setBackgroundColor(Color.LTGRAY);
                menu.dismiss();
                ActivitySpo2 activity = (ActivitySpo2) host.getActivity();
                // EditVisitFragment reads this selectedRecord when it binds its view, so it is set
                // before onEdit is called.
                activity.pagerAdapter.selectedRecord = record;
                host.listener.onEdit();
            }
        });
        deleteOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                deleteOption.setBackgroundColor(Color.LTGRAY);
                menu.dismiss();
                try {
                    // The record id and list position are stored on the host before the
                    // confirmation dialog opens; a record without recID stops here and no dialog
                    // appears.
                    host.patientId = record.getString("recID");
                    host.position = position;
                    host.showDeleteConfirm();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
