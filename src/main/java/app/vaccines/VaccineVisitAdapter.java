/*
 * Shows vaccine visit records as tables in a BaseAdapter, with native-ad rows mixed in by view
 * type. For each table record, getView inflates or recycles a layout, and bindView rebuilds its
 * TableLayout: a header row, then one row and one divider per JSON entry. Each row's overflow
 * button opens a per-visit popup with edit and delete. The first row also wires the record-level
 * button to a popup that opens the PDF screen. Before calling the host's callbacks, the adapter
 * writes state back into the host fragment and its activity: popupMenu, recordId, selectedIndex
 * and selectedVisit.
 */
package app.vaccines;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

import com.melleza.pdfH.PdfHandler;
import com.melleza.vaccines.ActivityVaccines;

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

public class VaccineVisitAdapter extends BaseAdapter {
    /**
     * Holds AppointRecord objects; getView, bindView and getItemViewType all cast entries to that
     * type, so any other element type throws ClassCastException.
     */
    private ArrayList items;
    Context context;
    private boolean isRtl;
    /**
     * The most recent popup opened by either menu method; the same window is also handed to the
     * host as popupMenu.
     */
    private PopupWindow popup = null;
    /**
     * The row currently highlighted; it is reset to white when another row's overflow button is
     * tapped, so only one row stays highlighted.
     */
    TableRow selectedRow;
    VisitListFragment host;

    public VaccineVisitAdapter(ArrayList data, Context c, VisitListFragment f) {
        // Read once at construction, so a locale change after the adapter is created does not
        // affect this adapter's cell alignment.
        this.isRtl = AppUtils.isArabicLocale();
        this.items = data;
        this.context = c;
        this.host = f;
    }

    /**
     * Builds a 2-pixel grey line; width 0 with weight 1 lets it stretch across the row instead of
     * sizing to its empty content.
     */
    private TextView createDivider(View convertView) {
        int dividerColor = Color.parseColor("#e0e0e0");
        TextView div = new TextView(convertView.getContext());
        div.setLayoutParams(new TableRow.LayoutParams(0, -2, 1.0f));
        div.setBackgroundColor(dividerColor);
        div.setHeight(2);
        return div;
    }

    private ImageButton createMoreButton(View convertView) {
        ImageButton btn = new ImageButton(convertView.getContext());
        btn.setImageResource(android.R.drawable.ic_menu_more);
        btn.setLayoutParams(new TableRow.LayoutParams(-2, -2, 0.8f));
        btn.setBackgroundColor(0);
        return btn;
    }

    /**
     * Makes one text cell. Numeric strings go through Integer.parseInt, so leading zeros drop:
     * "007" becomes "7". The explicit size of 17, set after the text appearance, overrides that
     * appearance's size.
     */
    private TextView createCell(View convertView, String text, String colorHex, boolean bold, float weight) {
        if (AppUtils.isNumeric(text)) {
            text = Integer.parseInt(text) + "";
        }
        int color = Color.parseColor(colorHex);
        TextView cell = new TextView(convertView.getContext());
        cell.setLayoutParams(new TableRow.LayoutParams(-2, -2, weight));
        cell.setTextAppearance(convertView.getContext(), android.R.style.TextAppearance_Medium);
        cell.setText(text);
        cell.setTextColor(color);
        cell.setTextSize(17);
        if (this.isRtl) {
            // Gravity 5 is Gravity.RIGHT, which aligns text to the right for Arabic locales.
            cell.setGravity(5);
        }
        if (bold) {
            // Style 1 is Typeface.BOLD.
            cell.setTypeface(cell.getTypeface(), 1);
        }
        return cell;
    }

    private void addHeaderRow(TableLayout table, View convertView) {
        TableRow header = new TableRow(convertView.getContext());
        header.setLayoutParams(new TableLayout.LayoutParams(-2, -2));
        header.setPadding(0, 0, 0, 0);
        header.setBackgroundColor(-1);
        TextView pt = createCell(convertView, convertView.getContext().getString(StringIds2.T3), "#336699", false, 1.0f);
        TextView dt = createCell(convertView, convertView.getContext().getString(StringIds2.j0), "#336699", false, 1.0f);
        // The third column takes weight 0.8, the same as the overflow button in each visit row, so
        // this label sits over the buttons; the leading spaces push it further right.
        TextView op = createCell(convertView, "     " + convertView.getContext().getString(StringIds2.z1), "#336699", false, 0.8f);
        header.addView(pt);
        header.addView(dt);
        header.addView(op);
        table.addView(header);
        addDivider(table, convertView);
    }

    private void addDivider(TableLayout table, View convertView) {
        TableRow divider = new TableRow(convertView.getContext());
        divider.setLayoutParams(new TableLayout.LayoutParams(-2, -2));
        divider.setPadding(0, 0, 0, 0);
        divider.setBackgroundColor(-1);
        divider.addView(createDivider(convertView));
        table.addView(divider);
    }

    /**
     * Adds one visit as a row of vaccine name, formatted date and overflow button, followed by a
     * divider. fv is the entry's index. Only index 0 sets the record's title text and the
     * record-level button listener, so for a record with no entries both keep whatever the
     * recycled view already held.
     */
    private void addVisitRow(TableLayout table, final View convertView, final JSONObject visit, TextView drTxt, final int position, int fv, ImageButton del, final JSONArray visits) throws JSONException {
        AppUtils ut = new AppUtils();
        final TableRow tr = new TableRow(convertView.getContext());
        tr.setLayoutParams(new TableLayout.LayoutParams(-2, -2));
        tr.setPadding(0, 0, 0, 0);
        tr.setBackgroundColor(-1);
        TextView vaccineCell = createCell(convertView, visit.getString("vaccine"), "#1d2129", false, 1.0f);
        TextView date = createCell(convertView, ut.formatDisplayDate(this.context, visit.getString("visitDate")), "#1d2129", false, 1.0f);
        final ImageButton more = createMoreButton(convertView);
        // Opens the visit menu, then moves the highlight: the previous row goes back to white and
        // this row turns light blue.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VaccineVisitAdapter.this.popup != null) {
                    VaccineVisitAdapter.this.popup = null;
                }
                VaccineVisitAdapter.this.showVisitMenu(convertView, more, visit, position);
                if (VaccineVisitAdapter.this.selectedRow != null) {
                    VaccineVisitAdapter.this.selectedRow.setBackgroundColor(-1);
                }
                tr.setBackgroundColor(Color.parseColor("#e8f0fe"));
                VaccineVisitAdapter.this.selectedRow = tr;
            }
        });
        tr.addView(vaccineCell);
        tr.addView(date);
        tr.addView(more);
        table.addView(tr);
        addDivider(table, convertView);
        if (fv == 0) {
            drTxt.setText(StringIds2.U3);
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (VaccineVisitAdapter.this.popup != null) {
                        VaccineVisitAdapter.this.popup = null;
                    }
                    // The record menu anchors on the first row's overflow button and receives the
                    // whole entries array, not just this visit.
                    VaccineVisitAdapter.this.showVaccineMenu(convertView, more, visits);
                }
            });
        }
    }

    /**
     * Rebuilds the record's table from scratch; removeAllViews is required because a recycled view
     * still holds the previous record's rows.
     */
    private void bindView(View convertView, int position) {
        ((ImageButton) convertView.findViewById(ViewIds.U2)).setImageResource(DrawableIds.H);
        TextView drTxt = (TextView) convertView.findViewById(ViewIds.B2);
        ImageButton delVac = (ImageButton) convertView.findViewById(ViewIds.w3);
        TableLayout table = (TableLayout) convertView.findViewById(ViewIds.X);
        table.removeAllViews();
        AppointRecord appointRecord = (AppointRecord) this.items.get(position);
        addHeaderRow(table, convertView);
        for (int i = 0; i < appointRecord.entries.length(); i++) {
            try {
                JSONObject visit = appointRecord.entries.getJSONObject(i);
                JSONArray visits = appointRecord.entries;
                addVisitRow(table, convertView, visit, drTxt, position, i, delVac, visits);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * Two layouts are used: type 1 for ad rows and any other value for table rows, matching the
     * branches in getView.
     */
    public int getViewTypeCount() {
        return 2;
    }

    public int getItemViewType(int position) {
        // The view type comes from the record itself, so it must be 0 or 1 to stay below the count
        // above.
        return ((AppointRecord) this.items.get(position)).viewType;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // Table rows are bound both when a view is inflated and when a convertView is recycled;
        // ad rows are set up once when inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
            if (type != 1) {
                convertView = inflater.inflate(LayoutIds.a0, null);
                bindView(convertView, position);
            } else {
                convertView = inflater.inflate(LayoutIds.w, null);
                AppUtils.showNativeAd(convertView, this.context, this.host, true);
            }
        } else if (type != 1) {
            bindView(convertView, position);
        }
        return convertView;
    }

    /**
     * Shows the record-level popup offering PDF export and sending. The third item is hidden with
     * visibility 8, which is View.GONE.
     */
    public void showVaccineMenu(View convertView, final ImageButton more, final JSONArray vaccines) {
        View popupView = ((LayoutInflater) convertView.getContext().getSystemService("layout_inflater")).inflate(LayoutIds.m0, null);
        final PopupWindow pw = new PopupWindow(popupView, -2, -2);
        final LinearLayout pdf = (LinearLayout) popupView.findViewById(ViewIds.e5);
        final LinearLayout send = (LinearLayout) popupView.findViewById(ViewIds.o6);
        ((LinearLayout) popupView.findViewById(ViewIds.j0)).setVisibility(8);
        ImageView pdf1 = (ImageView) popupView.findViewById(ViewIds.d5);
        ImageView fr2 = (ImageView) popupView.findViewById(ViewIds.n6);
        ImageView fr3 = (ImageView) popupView.findViewById(ViewIds.i0);
        pw.setBackgroundDrawable(new BitmapDrawable(convertView.getResources(), ""));
        pw.setOutsideTouchable(true);
        // The upward offset is the sum of the icon heights plus 70 pixels. With 48-pixel icons it
        // is 48*4+48+48+70 = 358, and passing it negated to showAsDropDown lifts the popup above
        // the button instead of below it.
        int dy = pdf1.getDrawable().getIntrinsicHeight() * 4 + fr2.getDrawable().getIntrinsicHeight() + fr3.getDrawable().getIntrinsicHeight() + 70;
        pw.setAnimationStyle(StyleIds2.a);
        pw.showAsDropDown(more, -35, -dy);
        this.popup = pw;
        // Handing the window to the host lets the fragment dismiss it from outside the adapter.
        this.host.popupMenu = pw;
        pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -3355444 is Color.LTGRAY, giving press feedback before the popup closes. The
                // host's activity must be an ActivityVaccines or the cast throws.
                pdf.setBackgroundColor(-3355444);
                pw.dismiss();
                ActivityVaccines act = (ActivityVaccines) VaccineVisitAdapter.this.host.getActivity();
                Intent intent = new Intent(act, PdfHandler.class);
                // The whole record's entries travel as one JSON string; the send option differs
                // only by the extra doIndex value.
                intent.putExtra("patientData", vaccines.toString());
                intent.putExtra("type", "vaccine");
                act.startActivity(intent);
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send.setBackgroundColor(-3355444);
                pw.dismiss();
                ActivityVaccines act = (ActivityVaccines) VaccineVisitAdapter.this.host.getActivity();
                Intent intent = new Intent(act, PdfHandler.class);
                intent.putExtra("patientData", vaccines.toString());
                intent.putExtra("type", "vaccine");
                intent.putExtra("doIndex", "send");
                act.startActivity(intent);
            }
        });
    }

    /**
     * Shows the per-visit popup with edit and delete, placed above the overflow button the same
     * way as showVaccineMenu but with an offset built from two icons.
     */
    public void showVisitMenu(View convertView, ImageButton more, final JSONObject visit, final int position) {
        View popupView = ((LayoutInflater) convertView.getContext().getSystemService("layout_inflater")).inflate(LayoutIds.k0, null);
        final PopupWindow pw = new PopupWindow(popupView, -2, -2);
        final LinearLayout edit = (LinearLayout) popupView.findViewById(ViewIds.y1);
        final LinearLayout delete = (LinearLayout) popupView.findViewById(ViewIds.y0);
        ImageView ed = (ImageView) popupView.findViewById(ViewIds.w1);
        ImageView del = (ImageView) popupView.findViewById(ViewIds.w0);
        pw.setBackgroundDrawable(new BitmapDrawable(convertView.getResources(), ""));
        pw.setOutsideTouchable(true);
        int dy = ed.getDrawable().getIntrinsicHeight() * 4 + del.getDrawable().getIntrinsicHeight() + 70;
        pw.setAnimationStyle(StyleIds2.a);
        pw.showAsDropDown(more, -20, -dy);
        this.popup = pw;
        this.host.popupMenu = pw;
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.setBackgroundColor(-3355444);
                pw.dismiss();
                ((ActivityVaccines) VaccineVisitAdapter.this.host.getActivity()).pagerAdapter.selectedVisit = visit;
                // The visit is stored on the activity's pager adapter first, so it is already set
                // when the listener's onEdit runs.
                VaccineVisitAdapter.this.host.listener.onEdit();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete.setBackgroundColor(-3355444);
                pw.dismiss();
                try {
                    // The host reads recordId and selectedIndex inside showDeleteDialog, so both
                    // must be set before it is called.
                    VaccineVisitAdapter.this.host.recordId = visit.getString("recID");
                    VaccineVisitAdapter.this.host.selectedIndex = position;
                    VaccineVisitAdapter.this.host.showDeleteDialog();
                } catch (JSONException ie) {
                    ie.printStackTrace();
                }
            }
        });
    }
}
