/*
 * Feeds a ListView with AppointRecord rows, each either a native-ad row or an appointment row
 * whose JSON data is bound into text views. getView inflates one of two layouts by view type and,
 * for appointment rows, calls bindItemView, which reads the record's JSON fields, formats the date
 * and time and shows or hides the doctor and place sections. The edit and delete buttons call back
 * into the owning AppointmentListFragment. Edit stores the record's JSON on the activity's pager
 * adapter before calling the fragment's callback. Delete writes the appointment id, reminder code
 * and row position into the fragment's fields before asking it to confirm.
 */
package appointment.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melleza.appointment.ActivityAppoint;

import app.data.AppUtils;
import app.data.AppointRecord;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentAdapter extends BaseAdapter {
        /**
         * This is the same list object the fragment holds, so when the fragment removes an entry
         * on delete this adapter's positions shift with it.
         */
        private ArrayList appointments;
        Context context;
        /**
         * Owning fragment; the button handlers write its public fields and call its callback and
         * confirmDelete.
         */
        AppointmentListFragment listener;

        public AppointmentAdapter(ArrayList appointments, Context context, AppointmentListFragment listener) {
            this.appointments = appointments;
            this.context = context;
            this.listener = listener;
        }

        @Override
        public int getViewTypeCount() {
            // ListView requires every value returned by getItemViewType to lie in 0 to 1, so the
            // viewType stored in each record must stay in that range.
            return 2;
        }

        // Type 1 is a native ad row, anything else an appointment
        @Override
        public int getItemViewType(int position) {
            return ((AppointRecord) appointments.get(position)).viewType;
        }

        private void bindItemView(View newView, final int position) {
            TextView dateTimeView =  newView.findViewById(ViewIds.dateTimeText);
            TextView typeView = newView.findViewById(ViewIds.typeText);
            TextView noteView =  newView.findViewById(ViewIds.noteText);
            Button updateButton =  newView.findViewById(ViewIds.editButton);
            Button deleteButton =  newView.findViewById(ViewIds.deleteButton);
            LinearLayout doctorLayout = newView.findViewById(ViewIds.doctorLayout);
            TextView doctorView =  newView.findViewById(ViewIds.doctorText);
            LinearLayout placeLayout = newView.findViewById(ViewIds.placeLayout);
            TextView placeView = newView.findViewById(ViewIds.placeText);

            // Declared final so both click handlers below capture this row's record rather than
            // reading the list again when clicked.
            final AppointRecord r = (AppointRecord) appointments.get(position);
            try {
                JSONObject appointment;
                appointment = r.data;
                AppUtils appUtils = new AppUtils();
                // In an English locale a stored time such as "14:30" is reformatted by
                // formatTime12h. Otherwise it is shown as stored. An empty time leaves only the
                // date followed by a trailing space.
                String displayTime = appointment.getString("dateTime");
                if (!displayTime.equals("") && !AppUtils.isNotEnglishLocale())
                    displayTime = AppUtils.formatTime12h(displayTime, context);
                String dateDisplay = appUtils.formatDisplayDate(context, appointment.getString("appointDate")) + " " + displayTime;
                dateTimeView.setText(dateDisplay);
                String type = appointment.getString("appointType");
                // Maps stored type codes to string resource names: "rec" becomes "followUp" and
                // "new" becomes "newTxt". A code containing neither substring is looked up
                // unchanged.
                type = type.replace("rec", "followUp").replace("new", "newTxt");
                // getIdentifier resolves the resource name at run time and returns 0 when no
                // string resource has that name.
                int stringResourceId = context.getResources().getIdentifier(type, "string", context.getPackageName());

                typeView.setText(context.getString(StringIds2.appointment) + ", " + context.getString(stringResourceId));
                noteView.setText(appointment.getString("note"));

                // An empty name hides the whole doctor row. VISIBLE is set explicitly in the else
                // branch because a recycled row may have been hidden for an earlier record; the
                // place row below follows the same rule.
                if (appointment.getString("doctorName").isEmpty())doctorLayout.setVisibility(View.GONE);
                else {
                    doctorView.setText(appointment.getString("doctorName"));
                    doctorLayout.setVisibility(View.VISIBLE);
                }

                if (appointment.getString("placeName").isEmpty())placeLayout.setVisibility(View.GONE);
                else {
                    placeView.setText(appointment.getString("placeName"));
                    placeLayout.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                // A missing key ends binding at that field, so the later views keep whatever a
                // recycled row last showed. The buttons are still wired because they are set up
                // after the try block.
                e.printStackTrace();
            }

            // Edit only proceeds when the fragment has a callback. The JSON is parked on the
            // activity's pager adapter, where EditAppointmentFragment picks it up when its view is
            // created.
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener.listener != null) {
                        ((ActivityAppoint) listener.getActivity()).pagerAdapter.appointmentJson =  r.data;
                        listener.listener.onEdit();
                    }
                }
            });
            // Delete removes nothing itself. It stores the id, reminder request code and list
            // position on the fragment, and the fragment's confirmation dialog acts on them later
            // through runAction.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        listener.appointmentId =  r.data.getString("appointID");
                        listener.requestCode =  r.data.getString("reqCode");
                        listener.selectedPosition = position;
                        listener.confirmDelete();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getCount() {
            return appointments.size();
        }

        @Override
        public Object getItem(int position) {
            return appointments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is returned as the id, so a row's id changes when earlier rows are
            // deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View newView = convertView;
            int viewType = getItemViewType(position);
            // Ad rows are filled only when newly inflated; appointment rows are rebound on
            // every call, so the delete listener keeps the current position.
            if (newView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (viewType == 1) {
                    // Inflating with a null parent means layout params declared on the row's root
                    // element are not applied.
                    newView = inflater.inflate(LayoutIds.nativeAdItem, null);
                    AppUtils.showNativeAd(newView, context, listener, true);
                } else {
                    newView = inflater.inflate(LayoutIds.appointmentItem, null);
                }
            }
            if (viewType != 1) bindItemView(newView, position);
            return newView;
        }

    }
