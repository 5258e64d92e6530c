/*
 * Base activity that subclasses extend for shared behavior. On creation it loads subscription
 * flags and then copies the unlimited flag into unlimitedActive. It offers a date filter popup
 * whose two pickers keep startDate and endDate as day/month/year strings and call the
 * onFilterApplied hook when Apply is tapped. It also supplies a subscribe prompt, navigation back
 * to the main screen, a camera check and a toast for the result of permission request 201.
 */
package app.data;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.StyleIds2;
import app.data2.ViewIds;

import com.melleza.MainActivitySp;
import com.melleza.firestore.SubscribeHelpJ;
import com.melleza.library.GlobalState;

import org.json.JSONException;

import backup.BackupStore;

public abstract class BaseActivity extends AppCompatActivity {
	public String currentTitle ;
	public PopupWindow datePopup ;
	public String currentId ;

	// Start and end dates of the date filter
	public String startDate = "", endDate = "";

	/**
	 * The five plan and subscription flags are false until loadSubscriptions runs from onCreate.
	 */
	protected boolean hasFirstPlan;
	protected boolean hasSecondPlan;
	protected boolean hasThirdPlan;
	protected boolean hasLocalPersonSubscription;
	protected boolean hasUnlimitedSubscription;

	/**
	 * Set only by applySubscription, from hasUnlimitedSubscription.
	 */
	boolean unlimitedActive; // has unlimited subscription

	/**
	 * Builds a picker for one field; a key of "stDate" targets startDate and any other key targets
	 * endDate. The first date is today, or the stored start or end date when one is set. The split
	 * expects day/month/year order, so "05/03/2024" opens at year 2024, month index 2, day 5.
	 */
	private DatePickerDialog createDatePicker(EditText date, String key) {
		String oldDate = AppUtils.getTodayDate();

		if(!startDate.equals("") && key.equals("stDate")) {
			oldDate = startDate;
		}

		if(!endDate.equals("") && key.equals("edDate")) {
			oldDate = endDate;
		}

		String[] con = oldDate.split("/");

		DatePickerDialog datePicker = new DatePickerDialog(BaseActivity.this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				// DatePickerDialog months are zero-based, so one is added back before the date is
				// formatted and stored.
				String newDate = AppUtils.formatDate(day, month + 1, year);
				if(key.equals("stDate")) {
					startDate = newDate;
				} else {
					endDate = newDate;
				}

				AppUtils util = new AppUtils();
				date.setText(util.formatDisplayDate(getBaseContext(), newDate));

			}
		}, Integer.parseInt(con[2]), Integer.parseInt(con[1]) - 1, Integer.parseInt(con[0]));

		// Shows the first date and stores it in the field, so a filter applied without picking
		// still has both dates set.
		AppUtils util = new AppUtils();
		date.setText(util.formatDisplayDate(BaseActivity.this, oldDate));

		if (key.equals("stDate")) {
			startDate = oldDate;
		} else {
			endDate = oldDate;
		}

		return datePicker;
	}

	/**
	 * The first three flags come from indices 0 to 2 of the consent array; the other two are read
	 * by name from the backup store.
	 */
	private void loadSubscriptions() {
		boolean[] flags = AppUtils.getConsentFlags(getBaseContext());
		hasFirstPlan = flags[0];
		hasSecondPlan = flags[1];
		hasThirdPlan = flags[2];

		DatabaseHelper helper = new DatabaseHelper(getBaseContext());
		BackupStore store = new BackupStore(helper);
		hasLocalPersonSubscription = store.isActive("local_subscription_for_persons");
		hasUnlimitedSubscription = store.isActive("unlimited_data_subscription");

	}

	/**
	 * Needs the application object to be a GlobalState, or the cast throws. The same clinic id and
	 * user key are read, used for the title, then written back.
	 */
	public void initState() {
		GlobalState temp = (GlobalState) getApplicationContext();

		currentId = temp.getClinicId();
		currentTitle = temp.getUserKey();
		setTitle(currentTitle);

		temp.setClinicId(currentId);
		temp.setUserKey(currentTitle);
	}

	public void showSubscribeDialog(String msg, Context ctx) {
		// Returns early so that no dialog is shown on an activity that is going away.
		if (isFinishing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(msg);

		// The only button opens the subscription screen; the dialog is otherwise closed by back or
		// an outside tap.
		builder.setPositiveButton(StringIds2.subscribe, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(ctx, SubscribeHelpJ.class);
				startActivity(intent);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Called by Apply in both popups; the default does nothing, and subclasses can read startDate
	 * and endDate here.
	 */
	public void onFilterApplied() throws JSONException {}

	public String getCurrentId() {
		GlobalState temp = (GlobalState) getApplicationContext();
		return temp.getClinicId();
	}

	public boolean hasCamera(){
		return Camera.getNumberOfCameras() > 0;
	}

	/**
	 * Shows the popup below the popupAnchor view and keeps it in datePopup. Both pickers are
	 * created after it is shown, and creating them also writes both default dates.
	 */
	public void showDateRangePopup() {
		LayoutInflater inflater = (LayoutInflater)
			getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@SuppressLint("InflateParams")
		View popupView = inflater.inflate(LayoutIds.dateFilterPopup, null);
		PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		EditText sd = popupView.findViewById(ViewIds.startDateInput);
		EditText ed = popupView.findViewById(ViewIds.endDateInput);
		Button bt = popupView.findViewById(ViewIds.applyButton);

		// A background drawable is set together with setOutsideTouchable so that a touch outside
		// the popup closes it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
		popupWindow.setOutsideTouchable(true);

		View linearLayout_ = findViewById(ViewIds.popupAnchor);
		popupWindow.setAnimationStyle(StyleIds2.popupAnimation);

		popupWindow.showAsDropDown(linearLayout_, 0, 0);

		datePopup = popupWindow;

		DatePickerDialog startPicker = createDatePicker(sd, "stDate");
		DatePickerDialog endPicker = createDatePicker(ed, "edDate");

		sd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startPicker.show();
			}
		});

		ed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				endPicker.show();
			}
		});

		// Opening the picker on focus as well as on click means a field reached by focus change
		// shows the dialog too.
		sd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if(b) {
					startPicker.show();
				}
			}
		});

		ed.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if(b) {
					endPicker.show();
				}
			}
		});

		// The popup is dismissed only when onFilterApplied returns normally; after a JSONException
		// it stays open.
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					onFilterApplied();
					popupWindow.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/*
		Shows the date filter popup with the service inputs hidden.
		If type is true only a single date is asked for.
	*/
	public void showExtendedPopup(boolean type) {

		// Uses the same layout and flow as showDateRangePopup but always hides the service inputs.
		// In single-date mode the end field is hidden, yet its picker is still created, so endDate
		// is still given a default.
		LayoutInflater inflater = (LayoutInflater)
			getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@SuppressLint("InflateParams")
		View popupView = inflater.inflate(LayoutIds.dateFilterPopup, null);
		PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView label = popupView.findViewById(ViewIds.startDateLabel);

		EditText sd = popupView.findViewById(ViewIds.startDateInput);
		TextView to = popupView.findViewById(ViewIds.endDateLabel);
		EditText ed = popupView.findViewById(ViewIds.endDateInput);

		if(type) {
			label.setText(StringIds2.date);
			to.setVisibility(View.GONE);
			ed.setVisibility(View.GONE);
		}

		TextView serviceName = popupView.findViewById(ViewIds.serviceLabel);
		AutoCompleteTextView cd = popupView.findViewById(ViewIds.serviceInput);

		serviceName.setVisibility(View.GONE);
		cd.setVisibility(View.GONE);


		Button bt = popupView.findViewById(ViewIds.applyButton);

		popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
		popupWindow.setOutsideTouchable(true);
		@SuppressLint("ResourceType")

		View linearLayout_ = findViewById(ViewIds.popupAnchor);
		popupWindow.setAnimationStyle(StyleIds2.popupAnimation);

		popupWindow.showAsDropDown(linearLayout_, 0, 0);

		datePopup = popupWindow;

		DatePickerDialog startPicker = createDatePicker(sd, "stDate");
		DatePickerDialog endPicker = createDatePicker(ed, "edDate");

		sd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startPicker.show();
			}
		});

		ed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				endPicker.show();
			}
		});

		sd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if(b) {
					startPicker.show();
				}
			}
		});

		ed.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if(b) {
					endPicker.show();
				}
			}
		});

		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					onFilterApplied();
					popupWindow.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * CLEAR_TOP closes the activities above an existing main activity in the task; this activity
	 * then finishes as well.
	 */
	public void goToMain(Context context) {
		Intent intent= new Intent(context, MainActivitySp.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Runs from onCreate after loadSubscriptions, so it reads the flag that was just loaded.
	 */
	public void applySubscription() {
		unlimitedActive = hasUnlimitedSubscription;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadSubscriptions();
		applySubscription();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 201 gets a toast. An empty result array counts as denied.
		if (requestCode == 201)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Toast.makeText(this, getString(StringIds2.permissionGranted), Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this, getString(StringIds2.permissionDenied), Toast.LENGTH_LONG).show();
			}
		}
	}
}
