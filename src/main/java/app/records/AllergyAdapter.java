/*
 * Feeds a ListView whose items are AppointRecord objects: ordinary items become a table of allergy
 * entries, and view type 1 becomes a native ad container. For each record, bindItem clears the
 * table, adds a header, then adds one row per JSON entry, each with its own menu button. The first
 * entry also wires a print/send popup for the whole record. The per-row popup offers edit, which
 * hands the entry to the pager adapter, and delete, which hands the entry to the host
 * VisitController. The open popup is kept in pw and in host.popupMenu, and the highlighted row is
 * kept in selectedRow.
 */
package app.records;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melleza.allergy.ActivityAllergies;
import com.melleza.pdfH.PdfHandler;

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

public class AllergyAdapter extends BaseAdapter {
	
	/**
	 * Raw list; getItemViewType and bindItem cast every element to AppointRecord, so an element of
	 * any other type fails there.
	 */
	private ArrayList items;
	Context context;
    /**
     * Supplies the activity and the edit listener, and receives the delete target (patientId,
     * selectedIndex) and the open popup.
     */
    VisitController host;
	/**
	 * Row last highlighted through its menu button; it goes back to white when another row's menu
	 * opens.
	 */
	TableRow selectedRow;
	/**
	 * Most recently shown popup; showPdfMenu and showRowMenu overwrite it on every call.
	 */
	private PopupWindow pw = null;
	/**
	 * Read once per adapter, so every cell built later uses the locale seen at construction.
	 */
	private boolean isArabic = AppUtils.isArabicLocale();
	public AllergyAdapter(ArrayList items, Context context, VisitController host) {
      
      this.items = items;
      this.context = context;
      this.host = host;
    }

    /**
     * Appends a 2-pixel grey line as its own full-width row, placed after the header and after
     * each entry row.
     */
    private void addDivider(final TableLayout table, View view) {
        final TableRow dividerRow = new TableRow(view.getContext());
        dividerRow.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        dividerRow.setPadding(0, 0, 0, 0);
        dividerRow.setBackgroundColor(Color.WHITE);
        dividerRow.addView(createDivider(view));
        table.addView(dividerRow);
    }

    /**
     * Builds one entry row with the allergy name, the formatted visit date and a menu button. i is
     * the entry's index inside the record, while position is the record's list position. Only when
     * i is 0 does this label addicon and attach the print/send listener to imgReport, so a record
     * with no entries gets neither.
     */
    private void addAllergyRow(final TableLayout table, View view, JSONObject item, TextView addicon, int position, int i, final ImageButton imgReport, JSONArray allergies) throws JSONException {
        AppUtils appUtils = new AppUtils();
        final TableRow row = new TableRow(view.getContext());
        row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        row.setPadding(0, 0, 0, 0);
        row.setBackgroundColor(Color.WHITE);

        // getString throws JSONException when "allergy" or "visitDate" is missing; bindItem
        // catches it, so that entry is never added while earlier rows stay.
        TextView tvAllergy = createCell(view, item.getString("allergy"), "#1d2129", false, 1f);
        TextView tvDate = createCell(view, appUtils.formatDisplayDate(context, item.getString("visitDate")), "#1d2129", false, 1f);
        ImageButton imgMenu = createMenuButton(view);
        final ImageButton link = imgMenu;

        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pw != null) {
                    pw = null;
                }
                // Opens the edit/delete menu for this entry, then moves the highlight. The
                // previous row returns to white before this one turns light blue, so at most one
                // row is highlighted.
                showRowMenu(view, link, item, position);
                if (selectedRow != null)
                    selectedRow.setBackgroundColor(Color.WHITE);
                String bgcolor = "#e8f0fe";
                row.setBackgroundColor(Color.parseColor(bgcolor));
                selectedRow = row;
            }
        });

        row.addView(tvAllergy);
        row.addView(tvDate);
        row.addView(imgMenu);
        table.addView(row);
        addDivider(table, view);

        // The print/send menu is anchored to the first row's menu button (link) and receives the
        // whole entries array, not just this entry.
        if (i == 0) {
            addicon.setText(StringIds2.addIconLabel);
            imgReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AllergyAdapter.this.pw != null) {
                        AllergyAdapter.this.pw = null;
                    }
                    AllergyAdapter.this.showPdfMenu(view, link, allergies);
                }
            });
        }
    }

    private void addHeaderRow(TableLayout table, View view) {
        TableRow headerRow = new TableRow(view.getContext());
        headerRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        headerRow.setPadding(0, 0, 0, 0);
        headerRow.setBackgroundColor(Color.WHITE);

        TextView tvName = createCell(view, view.getContext().getString(StringIds2.allergyColumn), "#336699", false, 1f);
        TextView tvDate = createCell(view, view.getContext().getString(StringIds2.dateColumn), "#336699", false, 1f);
        // Weight 0.8 matches the menu button's weight so header and row columns line up; the
        // leading spaces push the label toward the button.
        TextView tvMenu = createCell(view, "     " + view.getContext().getString(StringIds2.optionsColumn), "#336699", false, 0.8F);

        headerRow.addView(tvName);
        headerRow.addView(tvDate);
        headerRow.addView(tvMenu);
        table.addView(headerRow);
        addDivider(table, view);
    }

    private TextView createDivider(View view) {
        int lineColor = Color.parseColor("#e0e0e0");

        TextView divider = new TextView(view.getContext());
        // Zero width with weight 1 lets the single divider cell stretch across the whole row.
        divider.setLayoutParams(new TableRow.LayoutParams(
                0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
        divider.setBackgroundColor(lineColor);
        divider.setHeight(2);
        return divider;
    }

    private ImageButton createMenuButton(View view) {
        ImageButton button = new ImageButton(view.getContext());
        button.setImageResource(android.R.drawable.ic_menu_more);
        button.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.8F));
        button.setBackgroundColor(0);
        return button;
    }

    private TextView createCell(View view, String rawText, String textColor, boolean isNumericBold, float weight) {
        // Text accepted by AppUtils.isNumeric is re-rendered through Integer.parseInt, which drops
        // leading zeros: "007" shows as "7".
        String text = AppUtils.isNumeric(rawText) ? "" + Integer.parseInt(rawText) : rawText;
        int color = Color.parseColor(textColor);

        TextView textView = new TextView(view.getContext());
        textView.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, weight));
        textView.setTextAppearance(view.getContext(), android.R.style.TextAppearance_Medium);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(17);
        if (isArabic) textView.setGravity(Gravity.RIGHT);
        if (isNumericBold) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }

        return textView;
    }

    /**
     * Rebuilds the table for the record at position. removeAllViews is needed because a recycled
     * view still holds the previous record's rows. The button passed on as imgReport is the one
     * found by imgAddNew2, so the print/send listener lands there; the view found by
     * ViewIds.imgReport only gets its icon.
     */
    private void bindItem(final View view, final int position) {
        final ImageButton imgReport = (ImageButton) view.findViewById(ViewIds.imgReport);
        imgReport.setImageResource(DrawableIds.record32);
        TextView addicon = (TextView) view.findViewById(ViewIds.txtAddicon2);
        final ImageButton link = (ImageButton)view.findViewById(ViewIds.imgAddNew2);
        final TableLayout table = (TableLayout) view.findViewById(ViewIds.tblRecs);
        table.removeAllViews();

        AppointRecord appointRecord = (AppointRecord) items.get(position);

        addHeaderRow(table, view);

        for (int i = 0; i < appointRecord.entries.length(); i++) {
            try {
                JSONObject item = appointRecord.entries.getJSONObject(i);
                JSONArray allergies = appointRecord.entries;

                addAllergyRow(table, view, item, addicon, position, i, link, allergies);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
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
    public int getViewTypeCount()
    {
        // AppointRecord.viewType must stay within 0 or 1. ListView requires getItemViewType to
        // return a value below this count, and it recycles views only within the same type.
        return 2;
    }
    @Override
    public int getItemViewType(int position)
    {
        AppointRecord appointRecord = (AppointRecord) items.get(position);
        return appointRecord.viewType;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        int rowType = getItemViewType(position);

        // Record rows are bound on every call, so a recycled view shows the current position.
        if(view == null){
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The ad is filled only when the view is first inflated; a reused ad view is returned
            // as it was.
            if( rowType != 1) {
                view = vi.inflate(LayoutIds.rec_list, null);
            }else {
                view = vi.inflate(LayoutIds.native_ad_container, null);
                AppUtils.showNativeAd(view, context, host, true);
            }

        }
        if (rowType != 1) {
            bindItem(view, position);
        }
        return view;
    }

    /**
     * Shows the print/send popup above btn. Both actions start PdfHandler with the entries
     * serialized as patientData and type "allergy"; send also adds doIndex "send". The
     * ll_link_sendToDoc item is hidden.
     */
    public void showPdfMenu(View view, ImageButton btn, JSONArray rec) {

        LayoutInflater inflater = (LayoutInflater) view.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /* UI */
        View popupview = inflater.inflate(LayoutIds.popup_rec_list, null);
        final PopupWindow pw = new PopupWindow(popupview, ListPopupWindow.WRAP_CONTENT, ListPopupWindow.WRAP_CONTENT);

        final LinearLayout linkPrint = (LinearLayout)popupview.findViewById(ViewIds.ll_link_print);
        final LinearLayout linkSend = (LinearLayout)popupview.findViewById(ViewIds.ll_link_send);
        LinearLayout linkSend2 = (LinearLayout)popupview.findViewById(ViewIds.ll_link_sendToDoc);
        linkSend2.setVisibility(View.GONE);

        final ImageView icoPrint = (ImageView) popupview.findViewById(ViewIds.ico_print);
        final ImageView icoSend = (ImageView) popupview.findViewById(ViewIds.ico_send);
        final ImageView icoSend2 = (ImageView) popupview.findViewById(ViewIds.ico_sendToDoc);

        /* DESIGN */
        // transparent background drawable
        pw.setBackgroundDrawable(new BitmapDrawable(view.getResources(), ""));
        // touching outside closes the pop-up
        pw.setOutsideTouchable(true);
        // calculate the height of pop-up
        int imgSize = icoPrint.getDrawable().getIntrinsicHeight() * 4 +
                icoSend.getDrawable().getIntrinsicHeight() +
                icoSend2.getDrawable().getIntrinsicHeight() + 70;
        // set animation style
        pw.setAnimationStyle(StyleIds2.PopupAnimation);
        // The negative y offset lifts the popup above the anchor. With 48-pixel icons, 48*4 + 48 +
        // 48 + 70 = 358, so the popup opens 358 pixels above the button's bottom edge. The hidden
        // item's icon still counts in that sum.
        pw.showAsDropDown(btn, -35, -imgSize);

        this.pw = pw;
        // The same popup reference is stored both here and on the host.
        host.popupMenu = pw;

        /* CONTROLS */
        linkPrint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                linkPrint.setBackgroundColor(Color.LTGRAY);
                pw.dismiss();
                // Requires the host fragment to be attached to an ActivityAllergies, or this cast
                // throws ClassCastException.
                ActivityAllergies currentActivity = (ActivityAllergies)host.getActivity();
                Intent intent = new Intent(currentActivity, PdfHandler.class);
                intent.putExtra("patientData", rec.toString());
                intent.putExtra("type", "allergy");
                currentActivity.startActivity(intent);
            }
        });

        linkSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                linkSend.setBackgroundColor(Color.LTGRAY);
                pw.dismiss();
                ActivityAllergies currentActivity = (ActivityAllergies)host.getActivity();
                Intent intent = new Intent(currentActivity, PdfHandler.class);
                intent.putExtra("patientData", rec.toString());
                intent.putExtra("type", "allergy");
                intent.putExtra("doIndex", "send");
                currentActivity.startActivity(intent);
            }
        });
    }

    /**
     * Shows the edit/delete popup for one entry. It is placed like the print/send menu, but with a
     * -20 x offset and only two icons in the height sum.
     */
    public void showRowMenu(View view, ImageButton btn, JSONObject item, int itemPos) {

        LayoutInflater inflater = (LayoutInflater) view.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /* UI */
        View popupview = inflater.inflate(LayoutIds.popup_row_menu, null);
        final PopupWindow pw = new PopupWindow(popupview, ListPopupWindow.WRAP_CONTENT, ListPopupWindow.WRAP_CONTENT);

        final LinearLayout linkEdit = (LinearLayout)popupview.findViewById(ViewIds.ll_link_edit);
        final LinearLayout linkDel = (LinearLayout)popupview.findViewById(ViewIds.ll_link_del);

        final ImageView icoEdit = (ImageView) popupview.findViewById(ViewIds.ico_edit);
        final ImageView icoDel = (ImageView) popupview.findViewById(ViewIds.ico_del);

        /* DESIGN */
        // transparent background drawable
        pw.setBackgroundDrawable(new BitmapDrawable(view.getResources(), ""));
        // touching outside closes the pop-up
        pw.setOutsideTouchable(true);
        // calculate the height of pop-up
        int imgSize = icoEdit.getDrawable().getIntrinsicHeight() * 4 +
                icoDel.getDrawable().getIntrinsicHeight() + 70;
        // set animation style
        pw.setAnimationStyle(StyleIds2.PopupAnimation);
        pw.showAsDropDown(btn, -20, -imgSize);
        this.pw = pw;
        host.popupMenu = pw;

        /* CONTROLS */
        linkEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                linkEdit.setBackgroundColor(Color.LTGRAY);
                pw.dismiss();
                ActivityAllergies mainActivity = (ActivityAllergies)host.getActivity();
                RecordsPagerAdapter formAdapter = mainActivity.pagerAdapter;
                // pendingData is filled before onEdit runs, so whatever onEdit opens can already
                // read the selected entry.
                formAdapter.pendingData = item;
                host.listener.onEdit();
            }
        });

        linkDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                linkDel.setBackgroundColor(Color.LTGRAY);
                pw.dismiss();
                try {
                    // Stores the entry's recID as patientId and the record's list position (not
                    // the entry index) before asking for confirmation. If recID is missing, the
                    // JSONException is caught and no dialog appears.
                    host.patientId = item.getString("recID");
                    host.selectedIndex = itemPos;
                    host.showDeleteConfirm();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
