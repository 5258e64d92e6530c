/*
 * Renders a list of AppointRecord items in which each item is either a native ad row or a card
 * holding a table with one row per blood pressure reading from its entries JSON array. getView
 * picks the layout by viewType, and fillItemView rebuilds the card's table as a header, then
 * reading rows, optional note rows and dividers. A reading row's menu button and the card's export
 * button open popup menus. The adapter keeps the current popup in popup and in the host fragment's
 * popupMenu, and sends edit, delete, PDF, send and graph actions to the host fragment or its
 * ActivityBpressure. displayMode changes the icon, the time text, the date header and the export
 * options.
 */
package app.bloodpressure.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melleza.bloodPressure.ActivityBpressure;
import com.melleza.pdf.GraphHandler;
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

public class BpReadingAdapter extends BaseAdapter {

	/**
	 * A raw list whose elements are all cast to AppointRecord, so any other element type throws
	 * ClassCastException when read.
	 */
	private ArrayList items;
	Context context;
	VisitListFragment host;
	private PopupWindow popup = null;
	/**
	 * Compared against "allDays" and "perDay"; any other value gets the perDay behaviour
	 * everywhere except the date header, which then shows the all-dates label.
	 */
	String displayMode;
	
	public BpReadingAdapter(ArrayList readings, Context context, VisitListFragment f, String dispMode)
	{
		this.displayMode = dispMode;
		this.items = readings;
		this.context = context;
		this.host = f;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// A viewType of 1 marks an ad row and any other value marks a reading row;
		// getViewTypeCount returns 2, so the list recycles each kind separately.
		AppointRecord appointrecord = (AppointRecord) items.get(position);
		return appointrecord.viewType;
		
	}
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public View getView(int position, View rowView, ViewGroup parent)
	{
		int type = getItemViewType(position);
		// A new ad row loads its ad once, when it is inflated, and a recycled ad row is returned
		// untouched, while a reading row is refilled on every call.
		if(rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(type != 1)
			{
				rowView = inflater.inflate(LayoutIds.readingItem, null);
				fillItemView(rowView, position);
			}else
			{
				rowView = inflater.inflate(LayoutIds.nativeAdItem, null);
				AppUtils.showNativeAd(rowView,context,host, true);
			}
		}
		else if(type != 1)
		{
			// a recycled row still shows the readings of its previous position
			fillItemView(rowView, position);
		}
		return rowView;
	}
	/**
	 * Shared by every card, so selecting a row in one card clears the highlight of the last row
	 * selected anywhere in the list.
	 */
	TableRow selectedRow;
	private void fillItemView(final View rowView, final int position)
	{
		 final TextView recordDate = (TextView)rowView.findViewById(ViewIds.dateText);
		final ImageButton recordExport = (ImageButton)rowView.findViewById(ViewIds.exportButton);
		final ImageButton visitMenu = (ImageButton)rowView.findViewById(ViewIds.visitMenu);
         if(displayMode.equals("allDays")){
        	 visitMenu.setImageResource(DrawableIds.allDaysIcon);
        }
		final TableLayout bpResultsTable = (TableLayout)rowView.findViewById(ViewIds.resultsTable);
		// Clearing the table first is required because a recycled row still holds the table of its
		// previous position.
		bpResultsTable.removeAllViews();
		final AppointRecord appointrecord = (AppointRecord) items.get(position);
		addHeaderRow(bpResultsTable, rowView);
		// A JSONException on one entry is printed and the rest of that entry is skipped; any rows
		// already added for it stay in the table.
		for(int i=0; i<appointrecord.entries.length(); i++)
		{
			JSONObject rec = null;
			try {
				rec = appointrecord.entries.getJSONObject(i);
				addReadingRows(bpResultsTable, rowView, rec, recordDate, position, i, recordExport, appointrecord.entries);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void addHeaderRow(TableLayout resultsTable, View view)
	{
		TableRow headerRow = new TableRow(view.getContext());
		headerRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		headerRow.setPadding(0, 0, 0, 0);
		int bgColor = Color.parseColor("#ffffff");
		headerRow.setBackgroundColor(bgColor);
		
		// Header cells use the same weights as the data cells and the menu button (1.0, 1.0, 1.0,
		// 1.4, 0.8), which keeps the header columns lined up with the readings below.
		TextView Systolic = createCellText(view, view.getContext().getString(StringIds2.systolic), "#336699", false, 1.0F);
		TextView Diastolic = createCellText(view, view.getContext().getString(StringIds2.diastolic), "#336699", false, 1.0F);
		TextView Pulse = createCellText(view, view.getContext().getString(StringIds2.pulse), "#336699", false, 1.0F);
		TextView Time = createCellText(view, view.getContext().getString(StringIds2.time), "#336699", false, 1.4F);
		TextView Empty = createCellText(view, "     "+view.getContext().getString(StringIds2.actions), "#336699", false, 0.8F);
		
		headerRow.addView(Systolic);
		headerRow.addView(Diastolic);
		headerRow.addView(Pulse);
		headerRow.addView(Time);
		headerRow.addView(Empty);
		
		resultsTable.addView(headerRow);
		addDividerRow(resultsTable, view);
		
	}
	private void addReadingRows(TableLayout resultsTable, final View v, final JSONObject jobj, TextView recordDate, final int pos, 
								int i, ImageButton recordExport, final JSONArray ReadingsArray) throws JSONException
	{
		AppUtils apputils = new AppUtils();
		String rtime = "";
		// Non-English locales show the stored dTime as it is; English locales convert it to
		// 12-hour text, and allDays mode adds the visit date on the line above.
		if(AppUtils.isNotEnglishLocale()){
			rtime = jobj.getString("dTime");
		}else{
			rtime = AppUtils.formatTime12h(jobj.getString("dTime"), context);
		}
		if(displayMode.equals("allDays")){
			rtime = apputils.formatDisplayDate(context, jobj.getString("visitDate"))+"\n"+rtime;
		}
		TableRow dataRow = new TableRow(v.getContext());
		dataRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		dataRow.setPadding(0, 0, 0, 0);
		int bgColor = Color.parseColor("#ffffff");
		dataRow.setBackgroundColor(bgColor);
		TextView Systolic = createCellText(v, jobj.getString("syst"), "#1d2129", false, 1.0F);
		TextView Diastolic = createCellText(v, jobj.getString("diast"), "#1d2129", false, 1.0F);
		TextView Pulse = createCellText(v, jobj.getString("pulse"), "#1d2129", false, 1.0F);
		TextView Time = createCellText(v, rtime, "#1d2129", false, 1.4F);
		
		final ImageButton menuButtonRow = createMenuButton(v);
		 // With no note, the button gets 50 px of bottom padding; with a note, the note row that
		 // follows brings its own 30 px bottom padding instead.
		 if(!jobj.getString("note").isEmpty() ){
			 menuButtonRow.setPadding(0, 0, 0, 0);
			 
		 }
		 else{
			 menuButtonRow.setPadding(0, 0, 0, 50);
		   }
		menuButtonRow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View itemView) {
				// The previous popup is only forgotten here, not dismissed; the new one replaces
				// it in popup and in host.popupMenu.
				if(popup != null){
					popup = null;
				}
				// The menu opens before the highlight moves, and the previous row goes back to
				// white before this row turns light blue.
				showItemMenu(v, menuButtonRow, jobj, pos);
				
				if(selectedRow != null){
					selectedRow.setBackgroundColor(Color.WHITE);
				}
				
				dataRow.setBackgroundColor(Color.parseColor("#e8f0fe"));
				selectedRow = dataRow;
			}
		});
		
		dataRow.addView(Systolic);
		dataRow.addView(Diastolic);
		dataRow.addView(Pulse);
		dataRow.addView(Time);
		dataRow.addView(menuButtonRow);
		
		resultsTable.addView(dataRow);
		
		/**** NOTE ***/
		if(!jobj.getString("note").isEmpty() ){
			TableRow noteRow = new TableRow(v.getContext());
			noteRow.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			noteRow.setPadding(0, 0, 0, 0);
			noteRow.setBackgroundColor(bgColor);
			
			TextView bpNote = createNoteView(v, jobj.getString("note"), "#1d2129", false, 1.0F);
			bpNote.setPadding(20, 0, 20, 30);
			
			noteRow.addView(bpNote);
			resultsTable.addView(noteRow);
		}
		
		/**** DIVIDER ***/
		addDividerRow(resultsTable, v);
		
		// Only the first entry sets the card's date label and the export listener; the listener
		// captures the card's whole entries array, so the export covers every reading in the card.
		if(i == 0){
			if(displayMode.equals("perDay")){
				recordDate.setText(apputils.formatDisplayDate(context, jobj.getString("visitDate")));
			}else{
				// setText with a resource id shows the all-dates string rather than a date.
				recordDate.setText(StringIds2.allDates);
			}
			recordExport.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(popup != null){
						popup = null;
					}
					showExportMenu(v, menuButtonRow, ReadingsArray);
				}
			});
		} 
	}
	private void addDividerRow(TableLayout resultsTable, View view)
	{
		TableRow headerDivider = new TableRow(view.getContext());
		headerDivider.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		headerDivider.setPadding(0, 0, 0, 0);
		int bgColor = Color.parseColor("#ffffff");
		headerDivider.setBackgroundColor(bgColor);
		TextView d = createDivider(view);
		headerDivider.addView(d);
		resultsTable.addView(headerDivider);
	}
	private ImageButton createMenuButton(View view)
	{
		ImageButton btn = new ImageButton(view.getContext());
		btn.setImageResource(android.R.drawable.ic_menu_more);
		// The 0.8 weight matches the actions header cell, so the button stays in the last column.
		TableRow.LayoutParams p = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.8F);
		p.topMargin = 0;
		btn.setLayoutParams(p);
		btn.setBackgroundColor(Color.TRANSPARENT);
		return btn;
	}
	private TextView createNoteView(View view, String text, String Color, boolean useBold, float weight)
	{
		// The note text is drawn in dark red with a weight of 1.0 and zero width, so it stretches
		// across the row.
		int color = android.graphics.Color.parseColor("#800000");
		TextView tv = new TextView(view.getContext());
		tv.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
		tv.setTextAppearance(view.getContext(), android.R.style.TextAppearance_Medium);
		tv.setText(text);
		tv.setTextColor(color);
		tv.setTextSize(17);
		if(useBold)
			tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
		return tv;
		
	}
	private TextView createDivider(View view)
	{
		int color = android.graphics.Color.parseColor("#e0e0e0");
		TextView tv = new TextView(view.getContext());
		tv.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
		tv.setBackgroundColor(color);
		tv.setHeight(2);
		return tv;
	
	}
	private TextView createCellText(View view, String text, String Color, boolean useBold, float weight)
	{
		// Numeric text goes through parseInt, so "073" shows as "73"; non-numeric text such as a
		// time label is shown unchanged.
		text = AppUtils.isNumeric(text)?""+Integer.parseInt(text):text;
		int color = android.graphics.Color.parseColor(Color);
		TextView tv = new TextView(view.getContext());
		tv.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, weight));
		tv.setTextAppearance(view.getContext(), android.R.style.TextAppearance_Medium);
		tv.setText(text);
		tv.setTextColor(color);
		tv.setTextSize(17);
		if(useBold)
			tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
		return tv;
		
	}
	
    public void showExportMenu(View itemView, ImageButton menuIcon, final JSONArray records) {

	    LayoutInflater layoutInflater = (LayoutInflater) itemView.getContext()
	  		  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View popupDialog = layoutInflater.inflate(LayoutIds.exportMenu, null);
		
		final PopupWindow popupWindow = new PopupWindow(
				popupDialog, 
				LayoutParams.WRAP_CONTENT,  
				LayoutParams.WRAP_CONTENT);
        LinearLayout pdf = (LinearLayout)popupDialog.findViewById(ViewIds.pdfItem);
        LinearLayout send = (LinearLayout)popupDialog.findViewById(ViewIds.sendItem);
        LinearLayout graph = (LinearLayout)popupDialog.findViewById(ViewIds.graphItem);
        // The graph option is hidden in allDays mode, so graphs are offered only for a single
        // day's readings.
        if(displayMode.equals("allDays")){
			graph.setVisibility(View.GONE);
		}
        ImageView pdfIcon = (ImageView)popupDialog.findViewById(ViewIds.pdfIcon);
        ImageView sendIcon = (ImageView)popupDialog.findViewById(ViewIds.sendIcon);
        ImageView graphIcon = (ImageView)popupDialog.findViewById(ViewIds.graphIcon);
        
        popupWindow.setBackgroundDrawable(new BitmapDrawable(itemView.getResources(), ""));
        popupWindow.setOutsideTouchable(true);
        // The menu height is estimated from the icon sizes; with three 48 px icons it is 48*5 + 48
        // + 48 + 70 = 406, and the negative y offset below lifts the popup by that much so it
        // opens above the button.
        int menuHeight = (pdfIcon.getDrawable().getIntrinsicHeight()*5) + (sendIcon.getDrawable().getIntrinsicHeight()) + (graphIcon.getDrawable().getIntrinsicHeight()) + 70;
        popupWindow.setAnimationStyle(StyleIds2.popupAnimation); 
        popupWindow.showAsDropDown(menuIcon, -35, -menuHeight);
        
        // The popup is stored both here and on the host, so the fragment can reach the current
        // popup.
        popup = popupWindow;
        host.popupMenu = popup; 
        pdf.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// PDF and send both open PdfHandler with the readings serialized as JSON, type
				// "bp" and displayMode; send differs only by the extra doIndex value "send".
				pdf.setBackgroundColor(Color.LTGRAY);
				popupWindow.dismiss();
				ActivityBpressure hst = (ActivityBpressure) host.getActivity();
				Intent in = null;
				in = new Intent(hst, PdfHandler.class);
				in.putExtra("patientData", records.toString());
				in.putExtra("type", "bp");
				in.putExtra("displayMode", displayMode);              
				hst.startActivity(in);
			}
		});	
        send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				send.setBackgroundColor(Color.LTGRAY);
				popupWindow.dismiss();
				ActivityBpressure hst = (ActivityBpressure) host.getActivity();
				Intent in = null;
				in = new Intent(hst, PdfHandler.class);
				in.putExtra("patientData", records.toString());
				in.putExtra("type", "bp");
				in.putExtra("doIndex", "send");
				in.putExtra("displayMode", displayMode);
				hst.startActivity(in);		                      
			}
		});
        graph.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				graph.setBackgroundColor(Color.LTGRAY);
				popupWindow.dismiss();
				ActivityBpressure hst = (ActivityBpressure) host.getActivity();
				// The graph screen receives only the readings, without displayMode or type.
				Intent in = new Intent(hst, GraphHandler.class);
				in.putExtra("patientData", records.toString());
				hst.startActivity(in);		                      
			}
		});
    }
    
    public void showItemMenu(View itemView, ImageButton menuIcon, final JSONObject jobj, final int pos) {

	    LayoutInflater layoutInflater = (LayoutInflater) itemView.getContext()
	  		  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View popupDialog = layoutInflater.inflate(LayoutIds.itemMenu, null);
		
		final PopupWindow popupWindow = new PopupWindow(popupDialog, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		
		
        // Despite their names, these two items are bound to the edit and delete entries of the row
        // menu.
        LinearLayout pdf = (LinearLayout)popupDialog.findViewById(ViewIds.editItem);
        LinearLayout send = (LinearLayout)popupDialog.findViewById(ViewIds.deleteItem);
        
        ImageView pdfIcon = (ImageView)popupDialog.findViewById(ViewIds.editIcon);
        ImageView sendIcon = (ImageView)popupDialog.findViewById(ViewIds.deleteIcon);
        
        popupWindow.setBackgroundDrawable(new BitmapDrawable(itemView.getResources(), ""));
        popupWindow.setOutsideTouchable(true);
        // With two 48 px icons this gives 48*4 + 48 + 70 = 310, and the popup is lifted by that
        // amount with a -20 x offset.
        int menuHeight = (pdfIcon.getDrawable().getIntrinsicHeight()*4) + (sendIcon.getDrawable().getIntrinsicHeight()) + 70;
        popupWindow.setAnimationStyle(StyleIds2.popupAnimation); 
        popupWindow.showAsDropDown(menuIcon, -20, -menuHeight);
        
        popup = popupWindow;
        host.popupMenu = popupWindow; 
        pdf.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pdf.setBackgroundColor(Color.LTGRAY);
				popupWindow.dismiss();
				ActivityBpressure hst = (ActivityBpressure) host.getActivity();
				
				// The record is handed over through the activity's pager adapter before the edit action
				// starts.
				hst.pagerAdapter.pendingRecord = jobj;
				host.listener.onEdit();
			}
		});	
        send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				send.setBackgroundColor(Color.LTGRAY);
				popupWindow.dismiss();
				try {
					// The host's recordId and selectedIndex are set before the confirmation opens;
					// if the record has no recID, the exception is printed and no dialog is shown.
					host.recordId = jobj.getString("recID");
					host.selectedIndex = pos;
					host.showDeleteConfirmation();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
}
}
