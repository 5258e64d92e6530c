/*
 * Adapts a list of day groups into rows for the glucose history screen. Each item is an
 * AppointRecord whose viewType marks it as either a native ad row or a record row. Record rows are
 * rebuilt on each getView by clearing a table and adding a header, then for each JSON entry an
 * entry row, an optional note row and a divider. The first entry of a group fills the date label
 * and wires the group menu. The per-entry menu hands the entry to the host fragment for edit or
 * delete. The group menu starts the PDF, share and graph screens with the group's entries as JSON.
 */
package app.glucose;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import com.melleza.bloodGlucose.ActivityBGlucose;
import com.melleza.pdf.GraphHandlerBg;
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

public class GlucoseListAdapter extends BaseAdapter {

	/**
	 * Held by reference as passed in. Every element is cast to AppointRecord when read, so the
	 * list must hold only that type.
	 */
	private ArrayList records;
	
	Context context;
	/**
	 * Compared against "perDay" and "allDays". In allDays mode, each time cell gets its visit
	 * date, the all-days label is shown, and the graph action is hidden.
	 */
	String displayMode;
	/**
	 * The last popup opened by either menu method; it is also given to the host as popupMenu.
	 */
	private PopupWindow pw = null;
	/**
	 * The locale is checked once when the adapter is built; in that case cells align their text to
	 * the right.
	 */
	private boolean rtl = AppUtils.isArabicLocale();
	BloodGlucoseListFragment host;
	/**
	 * The one row currently tinted as selected across all tables of this adapter; a new selection
	 * resets it to white.
	 */
	TableRow selectedRow;
	public GlucoseListAdapter(ArrayList records, Context context, BloodGlucoseListFragment host, String displayMode)
	{
		this.displayMode = displayMode;
		this.records = records;
		this.context = context;
		this.host = host;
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
		// The position doubles as the id, so ids do not stay with a record when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// getViewTypeCount returns 2 and ROW_TYPE_AD is 1, so every viewType must be 0 or 1. The
		// list then hands back only a convertView of the same type.
		int rowType = getItemViewType(position);

		// Record rows are refilled on every call, so a recycled convertView shows the table of the
		// record at this position.
		if(convertView == null)
		{
			LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if(rowType != ROW_TYPE_AD)
			{
				convertView = inflater.inflate(LayoutIds.glb, null);
			}else{
				convertView = inflater.inflate(LayoutIds.native_list_ad, null);
				// The native ad is bound only when its view is inflated; a recycled ad view is
				// returned as it is.
				AppUtils.showNativeAd(convertView, context, host, true);
			}
		}
		if(rowType != ROW_TYPE_AD)
			fillRecordTable(convertView, position);


		return convertView;

	}


	private void fillRecordTable(final View rootView, final int position)
	{
		TextView dateView = (TextView) rootView.findViewById(ViewIds.bGlucoseDateT);
		final ImageButton menu = (ImageButton) rootView.findViewById(ViewIds.bGlucoseRMenu);
		// Looked up with an ImageButton cast. In allDays mode its image is set to the unchecked
		// icon each time the row is filled.
		final ImageView imageView = (ImageButton) rootView.findViewById(ViewIds.bGlucoseDeleteRecord);
		if(displayMode.equals("allDays"))
			imageView.setImageResource(DrawableIds.uncheck);
		final TableLayout table = (TableLayout)rootView.findViewById(ViewIds.bGlucoseHTable);
		// Clearing first keeps a recycled view from piling new rows under the old ones.
		table.removeAllViews();

		JSONObject obj = null;


		//==== generate a table with days records ====//

		AppointRecord dayRecords = (AppointRecord)records.get(position);
		addHeaderRow(table, rootView);
		for(int i=0; i<dayRecords.entries.length(); i++)
		{
			// A JSON error on one entry is printed and the loop goes on, so the rest of the day
			// still shows.
			try {
				obj = dayRecords.entries.getJSONObject(i);
				final JSONArray entries = dayRecords.entries;
				addEntryRows(table, rootView, obj, dateView, position, i, menu, entries);


			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
	private TextView createCell(View rootView, String text, String color,
			boolean isBold, float weight) {
		// Numeric text is passed through Integer.parseInt, which drops leading zeros: "0120" is
		// shown as "120".
		boolean numeric = AppUtils.isNumeric(text);
		if(numeric)
			text = "" + Integer.parseInt(text);
		int tabC = Color.parseColor(color);
		TextView tv = new TextView(rootView.getContext());
		// The weight sets the cell's share of the row. Header cells use 1, 1, 1.4 and 0.8, and
		// entry rows use the same weights, including the 0.8 more button, so the columns line up.
		TableRow.LayoutParams lp = new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, weight);
		tv.setLayoutParams(lp);
		tv.setTextAppearance(rootView.getContext(),
				android.R.style.TextAppearance_Medium);
		tv.setText(text);
		tv.setTextColor(tabC);
		tv.setTextSize(17);

		if(rtl)
			tv.setGravity(Gravity.RIGHT);
		if (isBold) {
			tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
		}
		return tv;
	}

	private TextView createNoteView(View rootView, String text, String color, boolean isBold, float weight)
	{
		int tabC = Color.parseColor("#800000");
		TextView tv = new TextView(rootView.getContext());
		// Zero width with weight 1 makes the note take the full row width; unlike createCell, the
		// text is not reformatted.
		TableRow.LayoutParams lp = new TableRow.LayoutParams(
				0, LayoutParams.WRAP_CONTENT, 1.0f);
		tv.setLayoutParams(lp);
		tv.setTextAppearance(rootView.getContext(),
				android.R.style.TextAppearance_Medium);
		tv.setText(text);
		tv.setTextColor(tabC);
		tv.setTextSize(17);
		if (isBold) {
			tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
		}
		return tv;
	}

	private TextView createDivider(View rootView) {
		int divColor = Color.parseColor("#e0e0e0");
		TextView tv = new TextView(rootView.getContext());
		// A 2-pixel-high strip with weight 1 that spans the row to separate entries.
		TableRow.LayoutParams lp = new TableRow.LayoutParams(
				0, LayoutParams.WRAP_CONTENT, 1.0f);
		tv.setLayoutParams(lp);
		tv.setBackgroundColor(divColor);
		tv.setHeight(2);
		return tv;
	}

	private View createMoreButton(View rootView) {
		ImageButton ib = new ImageButton(rootView.getContext());
		ib.setImageResource(android.R.drawable.ic_menu_more);
		TableRow.LayoutParams lp = new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.8f);
		lp.setMargins(0, 0, 0, 0);
		ib.setLayoutParams(lp);
		// Color 0 is fully transparent, so only the icon shows.
		ib.setBackgroundColor(0);
		return ib;
	}

	private void addHeaderRow(TableLayout table, View rootView) {
		TableRow tr;
		TextView tv;
		tr = new TableRow(rootView.getContext());
		tr.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		tr.setPadding(0, 0, 0, 0);
		tr.setBackgroundColor(Color.WHITE);

		tv = createCell(rootView, rootView.getContext().getString(StringIds2.bldt), "#336699", false, 1f);
		tr.addView(tv);

		tv = createCell(rootView, rootView.getContext().getString(StringIds2.sugar_reading), "#336699", false, 1f);
		tr.addView(tv);

		tv = createCell(rootView, rootView.getContext().getString(StringIds2.time_), "#336699", false, 1.4f);
		tr.addView(tv);

		tv = createCell(rootView, "     " + rootView.getContext().getString(StringIds2.u_), "#336699", false, 0.8f);
		tr.addView(tv);

		table.addView(tr);
		addRowDivider(table, rootView);

	}

	private void addEntryRows(final TableLayout table, final View rootView, JSONObject obj,
		TextView dateView, final int position, int i, final ImageButton menu, final JSONArray entries)
			throws JSONException {
		TableRow tr;
		TextView tv;
		TextView typeView;
		ImageButton imageButton;
		String time;
		AppUtils utils = new AppUtils();
		// Non-English locales show the stored dTime unchanged; English ones have AppUtils convert
		// it to 12-hour form.
		if(AppUtils.isNotEnglishLocale())
			time = obj.getString("dTime");
		else{
			time = AppUtils.formatTime12h(obj.getString("dTime"), context);
		}
		final JSONObject obj_ = obj;

		// In allDays mode the cell holds the formatted visit date, a line break, then the time, so
		// each row shows which day it belongs to.
		if(displayMode.equals("allDays"))
			time = utils.formatDisplayDate(context, obj.getString("visitDate")) + "\n" + time;

		tr = new TableRow(rootView.getContext());

		tr.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		tr.setPadding(0, 0, 0, 0);
		tr.setBackgroundColor(Color.WHITE);

		typeView = createCell(rootView,
				AppUtils.getTestTypeLabel(rootView.getContext(), obj.getString("mtype"), true), "#1d2129", false, 1f);

		tv = createCell(rootView, obj.getString("result") + " "
				+ obj.getString("unit"), "#1d2129", false, 1f);

		TextView timeV = createCell(rootView, time, "#1d2129", false, 1.4f);

		imageButton = (ImageButton) createMoreButton(rootView);

		// Without a note, the button gets 50 pixels of bottom padding, which makes the main row
		// taller where no note row follows.
		if(!obj.getString("note").isEmpty())
			imageButton.setPadding(0, 0, 0, 0);
		else
			imageButton.setPadding(0, 0, 0, 50);

		imageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// pw is cleared before showRecordMenu assigns the new popup to it.
				if(pw != null)
					pw = null;

				showRecordMenu(rootView, imageButton,
						obj_, position);
				// Only one row stays highlighted: the previously selected row is set back to white
				// before this one is tinted.
				if(selectedRow != null)
					selectedRow.setBackgroundColor(Color.WHITE);
				tr.setBackgroundColor(Color.parseColor("#e8f0fe"));
				selectedRow = tr;

			}
		});


		tr.addView(typeView);
		tr.addView(tv);
		tr.addView(timeV);
		tr.addView(imageButton);

		table.addView(tr);

		//For Notes

		if(!obj.getString("note").isEmpty())
		{
			// A note gets its own full-width row under its entry, with side and bottom padding.
			TableRow noteRow = new TableRow(rootView.getContext());
			noteRow.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			noteRow.setPadding(0, 0, 0, 0);
			noteRow.setBackgroundColor(Color.WHITE);

			tv = createNoteView(rootView, obj.getString("note"), "#1d2129", false, 1f);
			tv.setPadding(20, 0, 20, 30);
			noteRow.addView(tv);
			table.addView(noteRow);

		}

		addRowDivider(table, rootView);

		//=== add and handle menu for all days displaying day ===//
		if(i == 0){
			// Only the first entry sets the date label and the group menu. With an empty entries
			// array, both keep what the recycled view last showed.
			if(displayMode.equals("perDay"))
				dateView.setText(utils.formatDisplayDate(context, obj.getString("visitDate")));
			else
				dateView.setText(StringIds2.all_days);

			// The group popup is anchored to the first entry's more button and receives the whole
			// group's entries.
			menu.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(pw != null)
						pw = null;

					showAllDaysMenu(rootView, imageButton, entries);
				}
			});
		}
	}

	private void addRowDivider(TableLayout table, View rootView) {
		TableRow tr;
		tr = new TableRow(rootView.getContext());
		tr.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		tr.setPadding(0, 0, 0, 0);
		tr.setBackgroundColor(Color.WHITE);
		tr.addView(createDivider(rootView));
		table.addView(tr);
	}
	/**
	 * The AppointRecord.viewType value that marks an ad row; any other value is drawn as a record
	 * table.
	 */
	private final static int ROW_TYPE_AD = 1;
	@Override
	public int getItemViewType(int position) {

		return ((AppointRecord)records.get(position)).viewType;
	}


	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public void showAllDaysMenu(View rootView, final ImageButton view, final JSONArray entries)
	{
		LayoutInflater inflater = (LayoutInflater) rootView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(LayoutIds.record_menu_all_days, null);

		final PopupWindow pw1 = new PopupWindow(layout,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );

		final LinearLayout pdfLayout = (LinearLayout)layout.findViewById(ViewIds.record_menu_all_days_pdf);
		final LinearLayout shareLayout = (LinearLayout)layout.findViewById(ViewIds.record_menu_all_days_send);

		final LinearLayout graphLayout = (LinearLayout)layout.findViewById(ViewIds.record_menu_all_days_graph);
		// A graph is offered only outside allDays mode.
		if(displayMode.equals("allDays"))
			graphLayout.setVisibility(View.GONE);

		ImageView img2 = (ImageView)layout.findViewById(ViewIds.record_menu_all_days_pdfImage);
		ImageView img3 = (ImageView)layout.findViewById(ViewIds.record_menu_all_days_sendImage);
		ImageView img4 = (ImageView)layout.findViewById(ViewIds.bGlucoseGraphImage);

		// An empty bitmap background is set alongside setOutsideTouchable so the popup reacts to
		// touches outside it.
		pw1.setBackgroundDrawable(new BitmapDrawable(rootView.getResources(), ""));
		pw1.setOutsideTouchable(true);

		int h1=0;
		// Estimated popup height: with 48-pixel icons this is 48 times 5, plus 48, plus 48, plus
		// 70, giving 406. The negative y offset below lifts the popup that far above the anchor
		// button.
		h1 = img2.getDrawable().getIntrinsicHeight()*5 + img3.getDrawable().getIntrinsicHeight()
				+img4.getDrawable().getIntrinsicHeight() + 70;
		pw1.setAnimationStyle(StyleIds2.AboveRightAnimationWindow);

		pw1.showAsDropDown(view, -35, -h1);

		pw = pw1;
		host.popupMenu = pw1;

		pdfLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pdfLayout.setBackgroundColor(Color.LTGRAY);
				pw1.dismiss();
				// host must be attached to an ActivityBGlucose, or this cast throws
				// ClassCastException.
				ActivityBGlucose a = (ActivityBGlucose)host.getActivity();
				Intent i;
				i = new Intent(a, PdfHandler.class);
				// The PDF screen receives the entries serialized as JSON text, the "bg" type and
				// the display mode. The share action sends the same extras plus doIndex "send".
				i.putExtra("patientData", entries.toString());
				i.putExtra("type", "bg");
				i.putExtra("displayMode", displayMode);
				a.startActivity(i);
			}
		});

		shareLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shareLayout.setBackgroundColor(Color.LTGRAY);
				pw1.dismiss();
				ActivityBGlucose a = (ActivityBGlucose)host.getActivity();
				Intent i;
				i = new Intent(a, PdfHandler.class);
				i.putExtra("patientData", entries.toString());
				i.putExtra("type", "bg");
				i.putExtra("doIndex", "send");
				i.putExtra("displayMode", displayMode);
				a.startActivity(i);
			}
		});

		graphLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				graphLayout.setBackgroundColor(Color.LTGRAY);
				pw1.dismiss();
				ActivityBGlucose a = (ActivityBGlucose)host.getActivity();
				// The graph screen receives only the entries JSON, with no type or mode.
				final Intent i = new Intent(a, GraphHandlerBg.class);
				i.putExtra("patientData", entries.toString());
				a.startActivity(i);
			}
		});
	}

	public void showRecordMenu(View rootView, final ImageButton view, final JSONObject entry, final int position)
	{
		LayoutInflater inflater = (LayoutInflater) rootView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(LayoutIds.record_menu, null);

		final PopupWindow pw1 = new PopupWindow(layout,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );

		final LinearLayout editLayout = (LinearLayout)layout.findViewById(ViewIds.record_menu_edit);
		final LinearLayout deleteLayout = (LinearLayout)layout.findViewById(ViewIds.record_menu_delete);

		ImageView img2 = (ImageView)layout.findViewById(ViewIds.record_menu_edit_image);
		ImageView img3 = (ImageView)layout.findViewById(ViewIds.record_menu_delete_image);

		pw1.setBackgroundDrawable(new BitmapDrawable(rootView.getResources(), ""));
		pw1.setOutsideTouchable(true);

		int h1=0;
		// Same height estimate as the group menu, counting the edit icon four times plus the
		// delete icon and 70; 48-pixel icons give 310.
		h1 = img2.getDrawable().getIntrinsicHeight()*4 + img3.getDrawable().getIntrinsicHeight()
				+ 70;
		pw1.setAnimationStyle(StyleIds2.AboveRightAnimationWindow);

		pw1.showAsDropDown(view, -20, -h1);
		pw = pw1;
		host.popupMenu = pw1;

		editLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				editLayout.setBackgroundColor(Color.LTGRAY);
				pw1.dismiss();

				ActivityBGlucose a = (ActivityBGlucose)host.getActivity();
				// The selected entry is placed in the activity's pager adapter data, and then the
				// host's listener is told to edit.
				a.pagerAdapter.data = entry;
				host.listener.onEdit();
			}
		});

		deleteLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteLayout.setBackgroundColor(Color.LTGRAY);
				pw1.dismiss();

				try {
					// recId and position are set on the host before confirmDelete is called. A
					// missing "recID" key throws JSONException, which is printed, and no
					// confirmation appears.
					host.recId = entry.getString("recID");
					host.position = position;
					host.confirmDelete();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

}
