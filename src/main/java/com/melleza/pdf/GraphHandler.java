/*
 * Shows a patient's visit readings as a grouped bar chart of systolic, diastolic and pulse values,
 * and lets the user save the screen as a JPEG, then open or share it. onCreate binds the header
 * text views, then loadData parses the visit JSON from the intent extra "patientData", fills the
 * header from the patient record, and calls setupChart and buildData to draw the chart. initViews
 * then wires the menu button. Both popup options hide the menu button, capture the window to
 * reportImagePath through saveScreenshot, and on success pass that file to openFile or shareFile,
 * which check storage permission before handing it off. The popupWindow field keeps the last shown
 * menu so onBackPressed can dismiss it before leaving.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.data.FileOpener;
import app.data.FileUriHelper;

import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.StyleIds2;
import app.data2.ViewIds;

import app.patient.PatientRepository;

import report.ChartMarkerView;
import report.VisitsFragment;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chart selection callbacks only write to the log, so tapping a bar changes nothing but the
 * marker view that the chart itself shows.
 */
public class GraphHandler extends Activity implements OnChartValueSelectedListener, VisitsFragment {

    BarChart barChart;
    Bundle extras;
    /**
     * Visit objects parsed in loadData. Index 0 supplies the patient id and the displayed visit
     * date, while the chart and its labels walk from the last index down to 0.
     */
    JSONArray visits;
    TextView  visitDateText, nameText, genderText, ageText, subtitleText,
             titleText;
    RelativeLayout containerLayout;
    PopupWindow popupWindow;
    /**
     * reportImagePath is written by saveScreenshot and set to null when the capture fails; both
     * menu actions check it for null before using the file.
     */
    String patientId, reportImagePath;
    ImageButton menuButton;


    /**
     * When permission is missing it starts a request with code 5 and returns false. The caller
     * then shows the menu button again and drops the action, so the user must pick the option
     * again.
     */
    private boolean hasPermission()
    {
        if( !FileUriHelper.hasStoragePermission(GraphHandler.this))
        {
            FileUriHelper.requestStoragePermission(GraphHandler.this, 5);
            return false;
        }
        else return true;

    }

    /**
     * Builds the labels in the same last-to-first order as buildData, so label i matches bar group
     * i. For example, dTime values "14:30" at index 0 and "09:00" at index 1 give ["09:00",
     * "14:30"], reformatted to 12-hour time when the locale is English. A JSONException keeps the
     * labels gathered so far, and an empty array yields one empty label.
     */
    private String[] getDateLabels() {
        String data = "";

        try {
            for (int i = visits.length() - 1; i >= 0; i--) {
                JSONObject thisVisit = visits.getJSONObject(i);
                String dTime = thisVisit.getString("dTime");
                if (!AppUtils.isNotEnglishLocale())
                    dTime = AppUtils.formatTime12h(dTime, this.getBaseContext());
                data += (data.equals("") ? "" : ",") + dTime;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data.split(",");
    }

    private void initViews()
    {
        containerLayout=(RelativeLayout) findViewById(ViewIds.graphContainer);
        menuButton = (ImageButton)  findViewById(ViewIds.menuButton);
        // A click drops the stored menu reference without dismissing it and builds a fresh popup
        // each time.
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(popupWindow != null)
                    popupWindow = null;
                showPopupMenu();
            }
        });

    }

    /**
     * Inflates the shared popup layout with the edit option hidden and shows it below the menu
     * button, shifted 120 px left. The local final popupWindow is what the option listeners
     * dismiss; the field copy is only for onBackPressed.
     */
    private void showPopupMenu(){

        LayoutInflater layoutInflater
                = (LayoutInflater) getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(LayoutIds.popupMenu, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        final LinearLayout openOption = (LinearLayout)  popupView.findViewById(ViewIds.openOption);
        final LinearLayout shareOption = (LinearLayout)  popupView.findViewById(ViewIds.shareOption);
        LinearLayout   editOption = (LinearLayout)  popupView.findViewById(ViewIds.editOption);
        editOption.setVisibility(View.GONE);
        ImageView openImg=(ImageView) popupView.findViewById(ViewIds.openIcon);
        ImageView shareImg=(ImageView) popupView.findViewById(ViewIds.shareIcon);

        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
        popupWindow.setOutsideTouchable(true);
        int height= openImg.getDrawable().getIntrinsicHeight();
        height= shareImg.getDrawable().getIntrinsicHeight();

        popupWindow.setAnimationStyle(StyleIds2.popupAnimation);

        popupWindow.showAsDropDown(menuButton, -120, 5);
        this.popupWindow=popupWindow;
        // The popup is dismissed and the menu button hidden before the window is captured.
        // saveScreenshot and the permission check show the button again when they stop early.
        openOption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openOption.setBackgroundColor(Color.LTGRAY);
                popupWindow.dismiss();
                menuButton.setVisibility(View.GONE);
                saveScreenshot();
                if (reportImagePath != null)
                    openFile(reportImagePath);


            }

        });
        shareOption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareOption.setBackgroundColor(Color.LTGRAY);
                popupWindow.dismiss();
                menuButton.setVisibility(View.GONE);
                saveScreenshot();
                if (reportImagePath != null)
                    shareFile(reportImagePath);

            }

        });


    }

    /**
     * Hands the image to FileOpener and finishes the activity only if that succeeds; on
     * IOException the trace is printed and the screen stays, with the menu button still hidden.
     */
    private void openFile(String filePath)
    {
        if(!hasPermission())
        {
            menuButton.setVisibility(View.VISIBLE);
            return ;
        }
        File file = new File(filePath);
        try {
            FileOpener.open(this.getBaseContext(), file);
            this.finish();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    private void shareFile(String filePath)
    {
        if(!hasPermission())
        {
            menuButton.setVisibility(View.VISIBLE);
            return ;
        }
        // Only one file is shared, but the loop handles a list. MIME types are joined with "|", so
        // a single file gives just its own type.
        ArrayList<File> fileList = new ArrayList<File>();
        File file = new File(filePath);
        fileList.add(0, file);

        ArrayList<Uri> extrastream = new ArrayList<Uri>();
        String mimeTypes="";
        for (File recFile : fileList) {
            Uri uri = FileUriHelper.getUri(this.getBaseContext(),recFile);
            extrastream.add(uri);                                    //Add the attachment to the list

            //MIME types of all attachments, separated by "|"
            mimeTypes+=(mimeTypes.equals("")? "" : "|")+FileOpener.getMimeType(this.getBaseContext(),uri);

        }

        // The message body is a fixed prefix line followed by the localized share text.
        String finaltext = "Data from \"Medical Records App\" \n"+ getString(StringIds2.shareText);        //Input for message text
        Intent emailIntent = new Intent();                       //Intent for send options
        // ACTION_SEND_MULTIPLE is paired with EXTRA_STREAM as a list of Uris, which matches the
        // list built above even for one file.
        emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);      //Set an send multiple action list
        emailIntent.putExtra(Intent.EXTRA_TEXT, finaltext);      //Add text to the message
        emailIntent.setType(mimeTypes);                            //Specify MIME type
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, extrastream);

        // The chooser is started and the activity finishes at once, whatever the user picks.
        this.startActivity(emailIntent);
        this. finish();

    }
    /**
     * Needs the "patientData" extra and at least one visit; getJSONObject(0) throws JSONException
     * on an empty array, and onCreate catches it, leaving the header and chart unfilled.
     */
    private void loadData() throws JSONException {

        AppUtils utils = new AppUtils();
        extras = getIntent().getExtras();
        String visitsData = extras.getString("patientData");
        // The extra holds a bare JSON array, so it is wrapped as an object to parse it. For
        // example, "[{...}]" becomes {"jsArData":[{...}]}.
        String patientVisits = "{\"jsArData\":" + visitsData + "}";
        JSONObject jsonVisits = new JSONObject(patientVisits);
        visits = jsonVisits.getJSONArray("jsArData");
        patientId = (visits.getJSONObject(0)).getString("patientID");
        String visitDate = (visits.getJSONObject(0)).getString("visitDate");
        DatabaseHelper databaseHandler= new DatabaseHelper(this.getBaseContext());

        PatientRepository p = new PatientRepository();
        // Only the first row returned for the patient id is used; an empty result throws
        // JSONException.
        JSONArray jsArr = p.getPatient(patientId, databaseHandler);
        JSONObject jsObj = jsArr.getJSONObject(0);

        String ageUnit = jsObj.getString("ageUnit");
        String gender = jsObj.getString("gender");
        String age = jsObj.getString("age");

        // Stored values are resource names; show the localized text when one exists
        int iString = getResources().getIdentifier(ageUnit, "string", getPackageName());
        // getIdentifier returns 0 when no string resource has that name, getString(0) then throws
        // NotFoundException, and the raw stored value is kept.
        try{
            ageUnit = getString(iString);
        }catch(Resources.NotFoundException e){}
        iString = getResources().getIdentifier(gender, "string", getPackageName());
        try{
            gender = getString(iString);
        }catch(Resources.NotFoundException e){}

        nameText.setText(jsObj.getString("name"));
        // An empty birth date means the age and its unit are shown; otherwise the formatted birth
        // date replaces the age.
        if(jsObj.getString("birthDate").equals(""))
            ageText.setText(age+" "+ageUnit);
        else
            ageText.setText(getString(StringIds2.birthDate)+": "+ utils.formatDisplayDate(this,jsObj.getString("birthDate")));
        genderText.setText(gender);
        visitDateText.setText(utils.formatDisplayDate(this.getBaseContext(),visitDate));
        final int maxRecords = this.visits.length();
        this.setupChart();

        BarData data = buildData();


        barChart.setData(data);
        // Bar width 0.2 times three sets plus group space 0.4 and bar space 0 makes each group
        // exactly 1.0 wide. groupBars moves the entries onto x = 0, 1, 2, and so on. With 4 visits
        // the axis runs 0 to 4, and the centered labels fall at 0.5, 1.5 and so on, which the
        // formatter truncates to label indexes 0, 1, and so on.
        barChart.getBarData().setBarWidth(0.2f);


        barChart.getXAxis().setAxisMinimum(0);
        barChart.getXAxis().setAxisMaximum(maxRecords);
        barChart.groupBars(0, 0.4f, 0);

        barChart.invalidate();


    }

    /** One bar set per value, one group of bars per reading, oldest first. */
    protected BarData buildData() throws JSONException {
        // Each visit becomes one entry in each of the three sets, read from the last index down to
        // 0.
        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        ArrayList<BarEntry> yVals2 = new ArrayList<>();
        ArrayList<BarEntry> yVals3 = new ArrayList<>();
        int count = 0;
        for (int i = this.visits.length() - 1; i >= 0; i--) {
            JSONObject visitRecord = visits.getJSONObject(i);

            // A value that is not an integer throws NumberFormatException. onCreate catches that
            // like a JSONException.
            float systolic = Integer.parseInt(visitRecord.getString("syst"));
            float diastolic = Integer.parseInt(visitRecord.getString("diast"));
            float pulse = Integer.parseInt(visitRecord.getString("pulse"));
            count++;
            // These x values start at 2, but groupBars in loadData rewrites every entry's x, so
            // only their order matters.
            float xValue = count + 1;
            yVals1.add(new BarEntry(xValue, systolic));
            yVals2.add(new BarEntry(xValue, diastolic ));
            yVals3.add(new BarEntry(xValue, pulse ));
            this.visits.length();

        }
        BarDataSet set1, set2 , set3;

        set1 = new BarDataSet(yVals1, getString(StringIds2.systolic));
        set2 = new BarDataSet(yVals2, getString(StringIds2.diastolic));
        set3= new BarDataSet(yVals3, getString(StringIds2.pulse));
        set1.setColor(Color.rgb(65, 157, 219 ));
        set2.setColor(Color.rgb(164, 228, 251 ));
        set3.setColor(Color.rgb(242, 247, 158) );

        return new BarData( set1, set2, set3);
    }

    /**
     * Sets up the marker view, a vertical legend drawn inside the top right, bottom x labels one
     * unit apart, and a left axis starting at zero with the right axis hidden. It must run before
     * buildData's result is set, because it finds barChart.
     */
    private void setupChart() {
        barChart = (BarChart) this.findViewById(ViewIds.barChart);
        barChart.setOnChartValueSelectedListener(this);
        barChart.setDrawBarShadow(false);
        barChart.setDrawValueAboveBar(true);

        barChart.getDescription().setEnabled(false);

        barChart.setDrawBarShadow(false);
        barChart.setDrawGridBackground(false);

        MarkerView mv = new ChartMarkerView(this,LayoutIds.chartMarker);
        mv.setChartView(barChart);
        barChart.setMarker(mv);

        Legend l = barChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(true);

        l.setYOffset(0f);
        l.setXOffset(10f);
        l.setYEntrySpace(0f);
        l.setTextSize(8f);


        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);

        xAxis.setDrawGridLines(false);
        xAxis.setCenterAxisLabels(true);
        // The labels are computed once, so the formatter reflects the visits present at setup
        // time. Values outside 0 to length-1 print as the raw number.
        final String[] labels =getDateLabels();
        xAxis.setValueFormatter(new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (value >= 0 && value < labels.length)
                    return labels [(int) value];
                else
                    return value + "";
            }
        });



        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setSpaceTop(15f);
        leftAxis.setAxisMinimum(0f);
        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setEnabled(false);

    }

    private void saveScreenshot()
    {
        try {
            // The file has a fixed name in the app's external "documents" folder, so each capture
            // overwrites the previous one.
            reportImagePath= getExternalFilesDir("documents").getPath() + "/reportGraph.jpg";


            // create bitmap screen capture
            View v1 = getWindow().getDecorView().getRootView();
            // The drawing cache is copied before it is disabled, because disabling it releases the
            // cached bitmap.
            v1.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);

            File imageFile = new File(reportImagePath);
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();

        } catch (Throwable e) {
            e.printStackTrace();
            reportImagePath = null;
            menuButton.setVisibility(View.VISIBLE);
        }
    }




    @Override
    public void onValueSelected(Entry e, Highlight h) {
        Log.i("Entry selected", e.toString());

        Log.i("LOWHIGH", "low: " + barChart.getLowestVisibleX() + ", high: " + barChart.getHighestVisibleX());
        Log.i("MIN MAX", "xmin: " + barChart.getXChartMin() + ", xmax: " + barChart.getXChartMax() + ", ymin: " + barChart.getYChartMin() + ", ymax: " + barChart.getYChartMax());
    }

    @Override
    public void onNothingSelected() {
        Log.i("Nothing selected", "Nothing selected.");
    }

    @Override
    public void onStringReceived(String fName) {

    }

    @Override
    public void onTextSelected(String fName) {

    }

    /**
     * A back press first closes an open popup; only a second press, with no popup showing, leaves
     * the activity.
     */
    @Override
    public void onBackPressed() {

        System.out.println("Hello "+this);
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        else {
            super.onBackPressed();
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title and fullscreen window features are requested before setContentView, as the
        // platform requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = this.getWindow();                          //getting the current window
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,       //complete fullscreen style
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(LayoutIds.graphActivity);
        // The text views are bound before loadData because it writes the patient header into them.
        titleText = (TextView) findViewById(ViewIds.titleText);
        titleText.setText(StringIds2.graphTitle);
         nameText = (TextView) findViewById(ViewIds.nameText);
         ageText = (TextView)findViewById(ViewIds.ageText);
         genderText = (TextView)findViewById(ViewIds.genderText);
        visitDateText = (TextView) findViewById(ViewIds.visitDateText);
         subtitleText = (TextView) findViewById(ViewIds.subtitleText);
        try
        {
        this.loadData();
        }
        catch (JSONException | NumberFormatException ex)
        {
            ex.printStackTrace();
        }
        // initViews runs even if loadData failed, so the menu still works over an empty or partly
        // filled chart.
        this.initViews();

    }
}
