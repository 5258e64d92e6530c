/*
 * Feeds the visit list. Each item is an AppointRecord, and its viewType picks either an ad pane
 * (1) or a visit row. A visit row shows the date and time and the visit type, plus doctor, place
 * and note lines that are hidden when empty. The edit and delete buttons call back into the owning
 * VisitListFragment, which switches to the edit page or asks for confirmation.
 */
package app.visits2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melleza.ActivityVisit;

import app.data.AppUtils;
import app.data.AppointRecord;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitListAdapter extends BaseAdapter
{
	
	VisitListFragment fragment;
	Context context;
	private LayoutInflater inflater;
	/**
	 * List of AppointRecord items; getItemViewType and getView cast each element.
	 */
	private ArrayList items;

	public VisitListAdapter(ArrayList list, Context context, VisitListFragment f) {
		this.items = list;
		this.context = context;
		fragment = f;
		
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getItemViewType(int position) {
		
		// ListView needs this value to be below getViewTypeCount, so viewType must be 0 or 1.
		AppointRecord item = (AppointRecord) items.get(position);
		
		return item.viewType;
	
	}
	@Override
	public int getViewTypeCount() {
		return 2;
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
		// The position doubles as the id, so ids change when items move.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		
		
		ViewHolder holder = null;
		int type = 0;
		type = getItemViewType(position);

		// ListView only hands back a recycled view of the same type, so its tag holder matches its
		// layout.
		if (convertView == null) {

			holder = new ViewHolder();
			// Ad panes get an empty ViewHolder; only visit rows fill it in.
			if (type == 1) 
				convertView = inflater.inflate(LayoutIds.ad_pane, null);
			else 
			{
				convertView = inflater.inflate(LayoutIds.visit_list_item, null);

				holder.title = (TextView) convertView
								.findViewById(ViewIds.visit_title);

				holder.visitType = (TextView) convertView
						.findViewById(ViewIds.visit_type);

				holder.editButton = (Button) convertView
										.findViewById(ViewIds.edit_button);

				holder.deleteButton = (Button) convertView
										.findViewById(ViewIds.delete_button);
				
				holder.doctorRow = (LinearLayout) convertView
									.findViewById(ViewIds.doctor_row);

				holder.noteRow = (LinearLayout) convertView
						.findViewById(ViewIds.note_row);

				holder.doctorName = (TextView) convertView
						.findViewById(ViewIds.doctor_name);

				holder.placeRow = (LinearLayout) convertView
						.findViewById(ViewIds.place_row);

				holder.placeName = (TextView) convertView
						.findViewById(ViewIds.place_name);

				
				holder.note = (TextView) convertView
						.findViewById(ViewIds.note_text);

			}
			
			
			
				
			// The tag is set for ads too, so the recycle branch can read a holder for either type.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Ad rows return here, before any holder field or record data is used.
		if (type == 1) {
			
			
			AppUtils.showNativeAd(convertView, context, fragment, true);
			return convertView;
		}
		final AppointRecord record = (AppointRecord) items
						.get(position);
		// A missing key throws and leaves the rest of the row as the recycled view had it; the
		// buttons are still wired below.
		try {

			JSONObject data = record.data;

			// Each optional line is shown or hidden on every bind, because a recycled row keeps
			// the visibility of its previous item.
			if (data.getString("note").isEmpty())
				holder.noteRow.setVisibility(View.GONE);
			else
			{
				holder.note.setText(data.getString("note").trim());
				holder.noteRow.setVisibility(View.VISIBLE);
			}
			
			
			if (data.getString("doctorName").isEmpty())
				holder.doctorRow.setVisibility(View.GONE);
			else
			{
				holder.doctorRow.setVisibility(View.VISIBLE);
				holder.doctorName.setText(data.getString("doctorName"));
			}
			
			
			if (data.getString("placeName").isEmpty())
				holder.placeRow.setVisibility(View.GONE);
			else
			{
				holder.placeRow.setVisibility(View.VISIBLE);
				holder.placeName.setText(data.getString("placeName"));
			}
			
			AppUtils appUtils = new AppUtils();
			String vTime = data.getString("visitTime");
			 
			// Times stay raw when empty or in a non-English locale, matching how VisitEditFragment
			// shows them; otherwise they become 12-hour text.
			vTime = (vTime.equals("") || AppUtils.isNotEnglishLocale()) ? vTime  : AppUtils.formatTime12h(vTime, context);

			holder.title.setText(appUtils.formatDisplayDate(context, data.getString("visitDate")) 
												+ " " 
												+ vTime);
			
		
			
			// Turns the stored type into a string resource name: "rec" becomes "followUp" and
			// "new" becomes "newTxt".
			String vType = data.getString("visitType").replace("rec", 
														"followUp").replace("new", 
																			"newTxt");
			
			// The resource is looked up by name at run time, so string resources with those two
			// names must exist.
			int id_ = context.getResources().getIdentifier(vType, 
															  "string", 
															  context.getPackageName());
			

			holder.visitType.setText(
								context.getString(StringIds2.visit_label) + ", "
										+ context.getString(id_));
			
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}

		// New listeners are set on each bind, so a recycled row acts on its current record and
		// position.
		holder.editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
												
				// The edit view reads the visit from the activity's sectionsAdapter, so it is set
				// there before onEdit switches fragments.
				if (fragment.listener != null)
				{
					
					((ActivityVisit) fragment.getActivity()).sectionsAdapter.visit = 
																record.data;
							
					fragment.listener.onEdit();
					
				}
				
			}
			
		});
	
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try {
					// The visit's id goes into the fragment's patientId field and the row position
					// into selectedIndex before confirmDelete is called.
					fragment.patientId = record.data.getString("visitID");
					fragment.selectedIndex = position;
					fragment.confirmDelete();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			}
		});
			
		return convertView;
	}

	
	/**
	 * Holds the row's child views so findViewById runs only when a row is inflated.
	 */
	public static class ViewHolder {
	
		TextView title;
		TextView visitType;
		Button editButton;
		Button deleteButton;
		
		LinearLayout doctorRow;
		LinearLayout noteRow;
		
		TextView doctorName;
		
		LinearLayout placeRow;
		TextView placeName;
	
		TextView note;
	}
}
