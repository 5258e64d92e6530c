/*
 * Shows the details of one appointment when its reminder notification is tapped. The reqCode from
 * the intent extras is looked up through AppointLogger, and the date, type and note are written
 * into three text views. onCreate must set the layout before calling initViews, because the views
 * are found in that layout and filled straight away.
 */
package com.melleza.appointment;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import appointment.ui.AppointLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHandler extends Activity {
    TextView dateView;
    TextView typeView;
    TextView noteView;
    private void initViews() {
        dateView = (TextView) findViewById(ViewIds.dateText);
        typeView = (TextView) findViewById(ViewIds.typeText);
        noteView = (TextView) findViewById(ViewIds.noteText);
        try {
            populateViews();
        } catch (JSONException e) {

            e.printStackTrace();
        }

    }
    private void populateViews() throws JSONException {
        String reqCode = this.getIntent().getExtras()
                .getString("reqCode");
        DatabaseHelper dbHelper = new DatabaseHelper(
                this);

        AppointLogger AL = new AppointLogger(
                dbHelper);
        JSONObject appoint = AL.getAppointment(reqCode);

        AppUtils appUtils = new AppUtils();
        // An empty dateTime skips formatting, leaving the date followed by a single space.
        String appTime = appoint.getString("dateTime");
        if(!appTime.equals(""))
            appTime=AppUtils.formatTime12h(appoint.getString("dateTime"),getBaseContext());
        String appDate = appUtils.formatDisplayDate(this
                ,appoint.getString("appointDate") );
        appDate+=" "+appTime;
        dateView.setText(appDate);

        // The stored type is turned into a string resource name, with rec becoming followUp and
        // new becoming newTxt, and is then resolved with getIdentifier. An unmatched name gives 0,
        // for which getString throws Resources.NotFoundException.
        String typeStr = appoint.getString("appointType").replace("rec",
                "followUp");
        typeStr = typeStr.replace("new", "newTxt");
        int stringId = NotificationHandler.this.getResources()

                .getIdentifier(typeStr, "string",

                        NotificationHandler.this.getPackageName());

        typeView.setText(NotificationHandler.this

                .getString(StringIds2.appointmentTitle)+", "+getString(stringId));

        noteView.setText(appoint.getString("note"));


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.notificationHandler);
        initViews();
    }
}
