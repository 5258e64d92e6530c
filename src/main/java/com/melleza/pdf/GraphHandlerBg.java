/*
 * Shows one patient's visit readings as a grouped bar chart and lets the user open or share a
 * screenshot of the screen. onCreate binds the header views, then loadPatientData parses the
 * visits passed in the launching intent, fills the patient header from the database, calls
 * setupChart (which builds the x-axis labels from the same visits) and adds one group of three
 * bars per visit. Both options of the menu popup call saveChartImage, which stores the image path
 * in reportPath, and then openFile or shareFiles read that path. The popup field is shared with
 * onBackPressed so Back closes an open menu before leaving.
 */
package com.melleza.pdf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.data.FileOpener;
import app.data.FileUriHelper;

import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.StyleIds2;
import app.data2.ViewIds;

import app.patient.PatientRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import report.ChartMarkerView;
import report.VisitsFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chart selection callbacks only log, and the VisitsFragment callbacks have empty bodies.
 */
public class GraphHandlerBg extends Activity implements OnChartValueSelectedListener, VisitsFragment{
	RelativeLayout rootLayout;
	TextView titleView, nameView, birthView, genderView, visitDateView, extraView;
	ImageButton menuButton;
	BarChart chart;
	Bundle intentExtras;
	/**
	 * Visits in the order received; both label building and bar filling walk it from last to
	 * first, so label i and bar group i describe the same visit.
	 */
	JSONArray visitData;
	/**
	 * reportPath stays null until saveChartImage runs.
	 */
	String patientId, reportPath;
	/**
	 * The popup most recently shown, kept so onBackPressed can dismiss it.
	 */
	PopupWindow popup;

	/**
	 * Returns true when storage access is granted; otherwise it asks for it with request code 5
	 * and returns false, so the caller gives up and the user has to pick the menu option again.
	 */
	private boolean checkStoragePermission() {
		if(!FileUriHelper.hasStoragePermission(this)){
			FileUriHelper.requestStoragePermission(this, 5);
			return false;
		}else{
			return true;
		}
	}
	/**
	 * Returns one label per visit in the same reversed order as the bars; if a JSONException
	 * occurs, the labels built so far are returned.
	 */
	private String[] buildXAxisLabels(){
		String xAxisLabels = "";
		try{
			String visitDateText = "";
			int visitCount = visitData.length();
			for(int i=visitData.length()-1; i>=0; i--){
				JSONObject visit = visitData.getJSONObject(i);
				// Each label is the stored time, in 12-hour form for English locales; when the
				// mtype matches, it is then padded with spaces and a dot.
				visitDateText = visit.getString("dTime");
				if(!AppUtils.isNotEnglishLocale()){
					visitDateText = AppUtils.formatTime12h(visit.getString("dTime"), getBaseContext());
				}

				// pad the label so it lines up with its bar inside the group
				String filler= ".            ";
				// Within a group the bars run Fasting, Postprandial, Random, while the label is
				// centred under the whole group, so Fasting text gets trailing spaces (shifting it
				// left), Random gets leading spaces (shifting it right) and Postprandial little or
				// none. Fewer visits mean wider groups and longer padding; from four visits on,
				// every type keeps the default filler.
				if(visit.getString("mtype").equals("Fasting")){
					if(visitCount == 1){filler="                                                  ."; }
					else if(visitCount == 2){filler="                          ."; }
					else if(visitCount == 3){filler="                ."; }
					visitDateText = visitDateText+filler;
				}
				if(visit.getString("mtype").equals("Postprandial")){
					if(visitCount == 1){filler="";}
					else if(visitCount == 2){filler="     ";}
					else if(visitCount == 3){filler="               ";}
					visitDateText = visitDateText+filler;
				}
				if(visit.getString("mtype").equals("Random")){
					if(visitCount == 1){filler=".                                                  ";}
					else if(visitCount == 2){filler=".                          ";}
					else if(visitCount == 3){filler=".                ";}
					visitDateText = filler+visitDateText;
				}

				// The first label is added bare and later ones after a comma, so the split below
				// rebuilds the list.
				xAxisLabels += xAxisLabels.equals("")?visitDateText:","+visitDateText;
			}
		}catch(JSONException e){e.printStackTrace();}
		return xAxisLabels.split(",");
	}
	private void initViews(){
		rootLayout = findViewById(ViewIds.rootLayout);
		menuButton = findViewById(ViewIds.menuButton);
		// Any earlier popup reference is dropped; showShareMenu stores the new one.
		menuButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(popup!=null){
					popup=null;
				}
				showShareMenu();
			}
		});
	}
	private void showShareMenu() {
		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(LayoutIds.sharePopup, null);
		final PopupWindow popup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		final LinearLayout shareOption = popupView.findViewById(ViewIds.shareOption);
		final LinearLayout folderOption = popupView.findViewById(ViewIds.folderOption);
		LinearLayout copyOption = popupView.findViewById(ViewIds.copyOption);
		// Only the open and share options are offered.
		copyOption.setVisibility(View.GONE);
		ImageView shareRes = popupView.findViewById(ViewIds.shareIcon);
		ImageView fileRes  = popupView.findViewById(ViewIds.folderIcon);
		BitmapDrawable background = new BitmapDrawable(getResources(), "");
		// A background drawable together with setOutsideTouchable lets a touch outside the popup
		// dismiss it.
		popup.setBackgroundDrawable(background);
		popup.setOutsideTouchable(true);
		int shareIconHeight = shareRes.getDrawable().getIntrinsicHeight();
		int fileIconHeight = fileRes.getDrawable().getIntrinsicHeight();
		popup.setAnimationStyle(StyleIds2.popupAnimation);
		popup.showAsDropDown(menuButton, -120, 5);
		// Published to the field so onBackPressed can close this popup.
		GraphHandlerBg.this.popup = popup;
		
		shareOption.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				shareOption.setBackgroundColor(Color.LTGRAY);
				popup.dismiss();
				// Both options hide the menu button, capture the window, then act on reportPath;
				// the capture must come first because it sets the path the next call reads.
				menuButton.setVisibility(View.GONE);
				saveChartImage();
				openFile(reportPath);
			}
		});
		folderOption.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				folderOption.setBackgroundColor(Color.LTGRAY);
				popup.dismiss();
				menuButton.setVisibility(View.GONE);
				saveChartImage();
				shareFiles(reportPath);
			}
		});
	}
	/**
	 * Opens the saved image after a permission check; the menu button is shown again only when
	 * permission is missing, and the activity finishes once the opener returns without an
	 * IOException.
	 */
	private void openFile(String path){
		if(!checkStoragePermission()){
			menuButton.setVisibility(View.VISIBLE);
			return;
		}
		File fileToOpen1 = new File(path);
		try {
			FileOpener.open(getBaseContext(), fileToOpen1);
			finish();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends the saved image through a share intent after the same permission check, then finishes
	 * the activity.
	 */
	private void shareFiles(String path){
		if(!checkStoragePermission()){
			menuButton.setVisibility(View.VISIBLE);
			return;
		}
		ArrayList<File> fileList = new ArrayList<File>();
		fileList.add(0, new File(path));
		String mTypes = "";
		ArrayList<Uri> fileUris = new ArrayList<Uri>();
		for(File fileName : fileList){
			Uri file = FileUriHelper.getUri(getBaseContext(), fileName);
			fileUris.add(file);
			// MIME types are joined with "|"; with the single file here the type is just that
			// file's type.
			mTypes += mTypes.equals("")?FileOpener.getMimeType(getBaseContext(), file):"|"+FileOpener.getMimeType(getBaseContext(), file);
		}

		String t="";
		t = "Data from \"Medical Records App\" \n";
		t += getString(StringIds2.shareText);
		Intent intent = new Intent();
		// ACTION_SEND_MULTIPLE with an EXTRA_STREAM list carries every URI collected above, along
		// with the share text.
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.putExtra(Intent.EXTRA_TEXT, t);
		intent.setType(mTypes);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
		startActivity(intent);
		finish();
	}

	/**
	 * Fills the patient header and the chart; a JSONException propagates to onCreate.
	 */
	private void loadPatientData() throws JSONException{
		AppUtils visitChartUtil = new AppUtils();
		
		intentExtras = getIntent().getExtras();
		// The extra holds a bare JSON array, so it is wrapped in an object under "jsArData" to be
		// read back with getJSONArray.
		String visitDataJson = "{\"jsArData\":"+intentExtras.getString("patientData")+"}";
		JSONObject visitDataObj = new JSONObject(visitDataJson);
		visitData = visitDataObj.getJSONArray("jsArData");
		// The first visit supplies the patient ID and the displayed visit date; an empty array
		// throws JSONException here.
		patientId = visitData.getJSONObject(0).getString("patientID");
		String visitDate = visitData.getJSONObject(0).getString("visitDate");
		
		DatabaseHelper databaseHelper = new DatabaseHelper(getBaseContext());
		PatientRepository patientListTable = new PatientRepository();
		JSONObject patientObj = patientListTable.getPatient(patientId, databaseHelper).getJSONObject(0);
		String ageUnit = patientObj.getString("ageUnit");
		String gender = patientObj.getString("gender");
		String age = patientObj.getString("age");
		// getIdentifier returns 0 when no string resource has that name, getString(0) then throws
		// NotFoundException, and the raw stored value is kept.
		int resAgeUnitId = getResources().getIdentifier(ageUnit, "string", getPackageName());
		try{ageUnit = getString(resAgeUnitId);}catch(Resources.NotFoundException e){}
		int resGenderId = getResources().getIdentifier(gender, "string", getPackageName());
		try{gender = getString(resGenderId);}catch(Resources.NotFoundException e){}

		nameView.setText(patientObj.getString("name"));
		// With no birth date the age is shown with its unit, for example "5" and "years" give "5
		// years".
		if(patientObj.getString("birthDate").equals("")){
			birthView.setText(age+" "+ageUnit);
		}else{
			birthView.setText(getString(StringIds2.birthDate)+": "+visitChartUtil.formatDisplayDate(this, patientObj.getString("birthDate")));
		}
		genderView.setText(gender);
		visitDateView.setText(visitChartUtil.formatDisplayDate(getBaseContext(), visitDate));
		
		int visitCount = visitData.length();
		// setupChart builds its labels from visitData, so it must run after visitData is set
		// above.
		setupChart();

		ArrayList<BarEntry> valuesFasting = new ArrayList<BarEntry>();
		ArrayList<BarEntry> valuesPost = new ArrayList<BarEntry>();
		ArrayList<BarEntry> valuesRandom = new ArrayList<BarEntry>();
		int counter = 0;
		// Every visit adds one entry to each of the three sets, its result in the set for its
		// mtype and zero in the other two, so each group has three bars with at most one above
		// zero; result must be a numeric string.
		for(int i=visitData.length()-1; i>=0; i--){
			JSONObject visit = visitData.getJSONObject(i);
			float result = Float.parseFloat(visit.getString("result"));
			counter ++;
			if(visit.getString("mtype").equals("Fasting")){
				valuesFasting.add(new BarEntry(counter+1, result));
				valuesPost.add(new BarEntry(counter+1, 0));
				valuesRandom.add(new BarEntry(counter+1, 0));
			}
			if(visit.getString("mtype").equals("Postprandial")){
				valuesFasting.add(new BarEntry(counter+1, 0));
				valuesPost.add(new BarEntry(counter+1, result));
				valuesRandom.add(new BarEntry(counter+1, 0));
			}
			if(visit.getString("mtype").equals("Random")){
				valuesFasting.add(new BarEntry(counter+1, 0));
				valuesPost.add(new BarEntry(counter+1, 0));
				valuesRandom.add(new BarEntry(counter+1, result));
			}
			if(counter == visitData.length()){
				
			}
		}
		BarDataSet setFasting = new BarDataSet(valuesFasting, getString(StringIds2.fasting));
		BarDataSet setPostprandial = new BarDataSet(valuesPost, getString(StringIds2.postprandial));
		BarDataSet setRandom = new BarDataSet(valuesRandom, getString(StringIds2.random));

		setFasting.setColor(Color.rgb(65, 157, 219));
		setPostprandial.setColor(Color.rgb(164, 228, 251));
		setRandom.setColor(Color.rgb(242, 247, 158));

		BarData data = new BarData(setFasting, setPostprandial, setRandom);

		chart.setData(data);
		// specify the width each bar should have
		chart.getBarData().setBarWidth(0.2F);
		// restrict the x-axis range
		chart.getXAxis().setAxisMinimum(0);
		
		// Each group is 3 × 0.2 bar width + 0.4 group space + 0 bar space = 1.0 wide, so the
		// groups fill exactly 0 to visitCount.
		chart.getXAxis().setAxisMaximum(visitCount);

		// groupBars repositions the entries group by group from x = 0, replacing the x values
		// given above; with 3 visits the groups span 0–1, 1–2 and 2–3.
		chart.groupBars(0, 0.4F, 0.0F);
		chart.invalidate();
	}
	
	/**
	 * Configures chart appearance, legend and axes, and installs the x-axis label formatter.
	 */
	private void setupChart(){
		chart = (BarChart)findViewById(ViewIds.barChart);
		// Selection events go to onValueSelected and onNothingSelected, which only write to the
		// log.
		chart.setOnChartValueSelectedListener(this);

		chart.setDrawBarShadow(false);
		chart.setDrawValueAboveBar(true);
		chart.getDescription().setEnabled(false);
		chart.setDrawBarShadow(false);
		chart.setDrawGridBackground(false);

		//Custom bar marker
		MarkerView mv = new ChartMarkerView(this, LayoutIds.chartMarker);
		mv.setChartView(chart);
		chart.setMarker(mv);

		Legend legend = chart.getLegend();
		legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
		legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
		legend.setOrientation(Legend.LegendOrientation.VERTICAL);
		legend.setDrawInside(true);
		legend.setYOffset(0f);
		legend.setXOffset(10f);
		legend.setYEntrySpace(0f);
		legend.setTextSize(8f);

		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setGranularity(1f);
		xAxis.setDrawGridLines(false);
		xAxis.setCenterAxisLabels(true);
		final String[] labels = buildXAxisLabels();
		xAxis.setValueFormatter(new IAxisValueFormatter(){
			@Override
			public String getFormattedValue(float value, AxisBase axis){
				// With centred labels the axis asks for values such as 0.5, 1.5, 2.5, which
				// truncate to indexes 0, 1, 2; values outside the label array are printed as
				// numbers.
				if(value >= 0 && value<labels.length) return labels[(int) value];
				else return value+"";
			}
		});

		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setSpaceTop(15f);
		// The left axis starts at zero, so the zero-valued bars add no height.
		leftAxis.setAxisMinimum(0f);

		chart.getAxisRight().setEnabled(false);
	}
	
	/**
	 * Captures the whole window as a JPEG in the app's external documents folder and records its
	 * path in reportPath.
	 */
	private void saveChartImage(){
		try{
			// The file name is fixed, so each capture replaces the previous image.
			String imgPath = getExternalFilesDir("documents").getPath()+"/reportGraph.jpg";
			this.reportPath = imgPath;
			View view = this.getWindow().getDecorView();
			view = view.getRootView();
			view.setDrawingCacheEnabled(true);
			// The bitmap is copied because turning the drawing cache off on the next line releases
			// the cached one.
			Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
			view.setDrawingCacheEnabled(false);
			File drawingFile = new File(imgPath);
			FileOutputStream fOut = new FileOutputStream(drawingFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStringReceived(String fragTag){
	}
	@Override
	public void onTextSelected(String string){
	}

	@Override
	public void onValueSelected(Entry e, Highlight h) {
		Log.i("Entry selected", e.toString());
		Log.i("LOWHIGH", "low: " + chart.getLowestVisibleX() + ", high: " + chart.getHighestVisibleX());
		Log.i("MIN MAX", "xmin: " + chart.getXChartMin() + ", xmax: " + chart.getXChartMax() + ", ymin: " + chart.getYChartMin() + ", ymax: " + chart.getYChartMax());
	}
	@Override
	public void onNothingSelected() {
		Log.i("Nothing selected", "Nothing selected.");
	}
	
	@Override
	public void onBackPressed() {
		System.out.println("Hello " + this);
		// Back first closes an open share menu and leaves the activity only when no menu is
		// showing.
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		} else {
			super.onBackPressed();
		}
	}
 
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(LayoutIds.graphActivity);
		titleView = (TextView)findViewById(ViewIds.titleText);
		titleView.setText(StringIds2.graphTitle);
		nameView = (TextView)findViewById(ViewIds.patientName);
		birthView = (TextView)findViewById(ViewIds.patientAge);
		genderView = (TextView)findViewById(ViewIds.patientGender);
		visitDateView = (TextView)findViewById(ViewIds.visitDate);
		extraView = (TextView)findViewById(ViewIds.extraText);
		// The header views are bound first because loadPatientData writes to them; a JSON error is
		// only logged, and initViews still wires the menu button.
		try{loadPatientData();
		}catch(JSONException e){e.printStackTrace();}
		
		initViews();
	}
}
