/*
 * Shows a panel of user-guide topics and opens each topic's web page in another app. onCreate
 * inflates the layout and then calls bindViews, which looks up every topic row and gives it a
 * click listener. Each listener turns its row gray, stores that topic's HTML file name in
 * guidePage and calls openGuidePage. openGuidePage joins the name to the guide site's base address
 * and fires an ACTION_VIEW intent. The options menu adds one item that opens the site's front page
 * the same way.
 */
package com.melleza.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.data2.DrawableIds;
import app.data2.LayoutIds;
import res.MenuIds;
import app.data2.StringIds;
import app.data2.ViewIds;

public class UserGuidePanel extends AppCompatActivity {

	View[] guideButtons;

	/**
	 * Topic rows looked up in bindViews. Each is a LinearLayout that acts as a tappable row, so
	 * its clicks are handled by a listener set on the layout itself.
	 */
	LinearLayout backupButton, appInstallButton, vaccinesButton,
			allergyButton, patientHistoryButton, familyHistoryButton,
			bloodPressureButton, bloodGlucoseButton, toExcelButton,
			medVisitButton, examinationButton, prescriptionButton,
			labTestsButton, radiologyButton, pathologyButton,
			surgeryButton, appointmentsButton, notesButton,
			prescriptionPrintButton, subscriptionButton,
			doctorsButton, placesButton,
			oxygenSaturationButton;

	/**
	 * Must run after setContentView. Before that, findViewById has no inflated layout to search
	 * and returns null, and the setOnClickListener calls below would throw NullPointerException.
	 */
	private void bindViews() {

		prescriptionPrintButton = (LinearLayout) findViewById(ViewIds.guide_prescription_print_options);
		subscriptionButton = (LinearLayout) findViewById(ViewIds.guide_subscription);

		appInstallButton = (LinearLayout) findViewById(ViewIds.guide_app_install);

		doctorsButton = (LinearLayout) findViewById(ViewIds.guide_doctors);
		placesButton = (LinearLayout) findViewById(ViewIds.guide_places);
		backupButton = (LinearLayout) findViewById(ViewIds.guide_backup_data);
		patientHistoryButton = (LinearLayout) findViewById(ViewIds.guide_patient_history);

		vaccinesButton = (LinearLayout) findViewById(ViewIds.guide_vaccines);
		familyHistoryButton = (LinearLayout) findViewById(ViewIds.guide_family_history);
		allergyButton = (LinearLayout) findViewById(ViewIds.guide_allergy);

		bloodPressureButton = (LinearLayout) findViewById(ViewIds.guide_blood_pressure);

		oxygenSaturationButton = (LinearLayout) findViewById(ViewIds.guide_oxygen_saturation);		

		bloodGlucoseButton = (LinearLayout) findViewById(ViewIds.guide_blood_glucose);
		toExcelButton = (LinearLayout) findViewById(ViewIds.guide_to_excel);
		medVisitButton = (LinearLayout) findViewById(ViewIds.guide_med_visit);
		examinationButton = (LinearLayout) findViewById(ViewIds.guide_examination);
		prescriptionButton = (LinearLayout) findViewById(ViewIds.guide_prescription);

		labTestsButton = (LinearLayout) findViewById(ViewIds.guide_lab_tests);
		radiologyButton = (LinearLayout) findViewById(ViewIds.guide_radiology);
		surgeryButton = (LinearLayout) findViewById(ViewIds.guide_surgery);
		notesButton = (LinearLayout) findViewById(ViewIds.guide_notes);
		pathologyButton = (LinearLayout) findViewById(ViewIds.guide_pathology);

		appointmentsButton = (LinearLayout) findViewById(ViewIds.guide_appointments);

		// Every row follows this pattern: turn the tapped row light gray, set guidePage, then call
		// openGuidePage. The order matters because openGuidePage reads guidePage; swapping the
		// last two steps would open the previously chosen page.
		backupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				backupButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "backupData.html";
				openGuidePage();
			}
		});

		prescriptionPrintButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The gray background stays after the other app returns, because nothing in this
				// class restores the original color.
				prescriptionPrintButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "prescriptionPrintOptions.html";
				openGuidePage();
			}
		});

		subscriptionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				subscriptionButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "subscription.html";
				openGuidePage();
			}
		});

		// Registration order has no effect, since each listener acts only on a click of its own
		// row.
		appInstallButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				appInstallButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "appInstall.html";
				openGuidePage();
			}
		});

		doctorsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				doctorsButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "doctors.html";
				openGuidePage();
			}
		});

		placesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				placesButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "places.html";
				openGuidePage();
			}
		});

		vaccinesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				vaccinesButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "vaccines.html";
				openGuidePage();
			}
		});

		vaccinesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				vaccinesButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "vaccines.html";
				openGuidePage();
			}
		});

		// guidePage is overwritten on each tap. After opening patient history and then family
		// history, it holds familyHistory.html.
		patientHistoryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				patientHistoryButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "patientHistory.html";
				openGuidePage();
			}
		});

		familyHistoryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				familyHistoryButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "familyHistory.html";
				openGuidePage();
			}
		});

		allergyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				allergyButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "allergy.html";
				openGuidePage();
			}
		});

		bloodPressureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				bloodPressureButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "bloodPressure.html";
				openGuidePage();
			}
		});

		oxygenSaturationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				oxygenSaturationButton.setBackgroundColor(Color.LTGRAY);
				// File names are appended as they are, with no encoding, so each must already be
				// valid URL path text.
				guidePage = "oxygenSaturation.html";
				openGuidePage();
			}
		});		

		bloodGlucoseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				bloodGlucoseButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "bloodGlucose.html";
				openGuidePage();
			}
		});

		// Only the page name differs between listeners. A new topic needs a field, a lookup in
		// bindViews with its view id, and a listener like this one.
		toExcelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				toExcelButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "toExcel.html";
				openGuidePage();
			}
		});

		medVisitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				medVisitButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "medVisit.html";
				openGuidePage();
			}
		});

		examinationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				examinationButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "examination.html";
				openGuidePage();
			}
		});

		prescriptionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				prescriptionButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "prescription.html";
				openGuidePage();
			}
		});

		labTestsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				labTestsButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "labTests.html";
				openGuidePage();
			}
		});

		radiologyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				radiologyButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "radiology.html";
				openGuidePage();
			}
		});

		pathologyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				pathologyButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "pathology.html";
				openGuidePage();
			}
		});

		surgeryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				surgeryButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "surgery.html";
				openGuidePage();
			}
		});

		appointmentsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				appointmentsButton.setBackgroundColor(Color.LTGRAY);
				guidePage = "appointments.html";
				openGuidePage();
			}
		});

		notesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				notesButton.setBackgroundColor(Color.LTGRAY);

				guidePage = "notes.html";

				openGuidePage();
			}
		});
	}

	/**
	 * Shared between the listeners and openGuidePage. It is null until the first tap, but
	 * openGuidePage is called only right after a listener assigns it.
	 */
	String guidePage;

	/**
	 * Joins the base address and the chosen file name, for example allergy.html appended to the
	 * site's base path. The URL goes to whatever app handles ACTION_VIEW for web links. This
	 * activity is not finished, so Back returns to the panel.
	 */
	private void openGuidePage() {

		String uriString = "https://www.userguide.example/" + guidePage;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));

		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.user_guide_panel);

		guideButtons = new View[]{backupButton,

				patientHistoryButton, vaccinesButton, familyHistoryButton,
				allergyButton, bloodPressureButton, bloodGlucoseButton,
				toExcelButton, medVisitButton, examinationButton,
				prescriptionButton, labTestsButton, radiologyButton,
				pathologyButton, surgeryButton, appointmentsButton,
				notesButton, oxygenSaturationButton};

		// Shows the up arrow. Its selection reaches onOptionsItemSelected, does not match
		// visit_website, and is passed to the superclass.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Passes a string resource id, so the title is resolved from resources.
		setTitle(StringIds.user_guide_panel);

		// Comes after setContentView so that the row views exist when bindViews looks them up.
		bindViews();
	}

	/**
	 * Inflates the guide menu and replaces the first item's icon. getItem(0) relies on
	 * menu_user_guide defining at least one item. Returning true makes the menu show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuIds.menu_user_guide, menu);

		MenuItem menuItem = menu.getItem(0);

		menuItem.setIcon(DrawableIds.guide_menu_icon);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		// Only the visit_website item is handled here. It opens the site's root address rather
		// than a topic page, and returning true marks the selection as consumed.
		if (menuItem.getItemId() == ViewIds.visit_website) {

			String uriString = "https://www.userguide.example";

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));

			startActivity(intent);

			return true;
		}

		// Other items, including the home arrow, fall through to the default handling.
		return super.onOptionsItemSelected(menuItem);
	}
}
