/*
 * Binds a list of AppointRecord rows to views for the radiology page: view type 0 is a header with
 * a print and send menu, type 2 is a native ad, and any other type is a record row filled from its
 * JSON data. The constructor collects every type-1 record after position 0 into radJson, tagged
 * with type "rad", and the header popup passes that whole array to PdfHandler with printMode
 * "many". Each record row has its own buttons. They start PdfHandler for that one record, hand the
 * record to the pager adapter before calling the fragment's onEdit callback, or store its id,
 * position and image URLs on the fragment before the delete dialog opens.
 */
package app.pathology;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import com.melleza.ActivityPathology;
import com.melleza.pdfH.PdfHandler;

import app.data.AppUtils;
import app.data.AppointRecord;

import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.StyleIds2;
import app.data2.ViewIds;

import app.gallery.MediaThumbnails;

import app.radiology2.VisitListFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadiologyAdapter extends BaseAdapter {
	
	/**
	 * This is the same list object the fragment passed in. radJson is built from it only once, in
	 * the constructor, so rows added or removed later do not reach the header's print and send
	 * actions.
	 */
	private ArrayList items;
	private LayoutInflater inflater;
	Context context;
    VisitListFragment fragment;
    JSONArray radJson;

    /**
     * Holds the last popup opened from the header. showPrintPopup also stores that popup on the
     * fragment as popupMenu.
     */
    private PopupWindow popup = null;

    /**
     * radJson is built at once, so items must already hold the header at index 0 and the records
     * after it.
     */
    public RadiologyAdapter(ArrayList items, Context context, VisitListFragment fragment) {
        this.items = items;
        this.context = context;
        this.fragment = fragment;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        buildRadJson();
    }

    /**
     * Sets the header icon and title, and looks up the menu button again in the given view so that
     * the popup anchors to this row's button.
     */
    private void bindPrintButton(final View view, ViewHolder holder){
     holder.actionButton.setImageResource(DrawableIds.radiologyIcon);
     holder.menuButton = view.findViewById( ViewIds.headerMenuButton);
     holder.menuLabel.setText(StringIds2.headerTitle);
     holder.menuButton.setOnClickListener(

         new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             // Only drops the stored reference before showPrintPopup stores the new popup.
             if (popup != null)
                 popup = null;
             showPrintPopup(view, holder.menuButton);

         }
     });
}

    /**
     * Clearing the table first stops a recycled row from keeping thumbnails of the record it
     * showed before. MediaThumbnails then rebuilds the rows from the image-URL JSON.
     */
    private void loadImages(TableLayout imgTb, View convertView, String jsonObj) throws JSONException {
        imgTb.removeAllViews();
        MediaThumbnails visitImageDownloader = new MediaThumbnails();
        visitImageDownloader.restoreRows(imgTb, context, convertView, jsonObj);
    }

    // Collects the records of the radiology rows; item 0 is the header row.
    private void buildRadJson(){

        radJson = new JSONArray();
        for (int i = 1; i < items.size(); i++) {
            AppointRecord item = (AppointRecord) items.get(i);
            // Only type-1 rows enter the array. JSONObject.put returns the same object, so each
            // record's own data also gains the "rad" type.
            if(item.viewType == 1) {
                try {
                    radJson.put(item.data.put("type", "rad"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public void showPrintPopup(View anchorView, ImageButton btn) {
        LayoutInflater inflater =
                (LayoutInflater)anchorView.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        View layout = inflater.inflate(LayoutIds.printPopup, null);

        PopupWindow popup = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout printBtn = layout.findViewById(ViewIds.printOption);
        LinearLayout sendBtn = layout.findViewById(ViewIds.sendOption);
        LinearLayout viewBtn = layout.findViewById(ViewIds.viewOption);

        // With the view option hidden, the popup offers only print and send.
        viewBtn.setVisibility(View.GONE);

        ImageView printIcon = layout.findViewById(ViewIds.printIcon);
        ImageView sendIcon = layout.findViewById(ViewIds.sendIcon);
        ImageView viewIcon = layout.findViewById(ViewIds.viewIcon);

        popup.setBackgroundDrawable( new BitmapDrawable(anchorView.getResources(), ""));
        popup.setOutsideTouchable(true);

        // Height estimate used to lift the popup above the button: five print-icon heights, plus
        // the send and view icon heights, plus 70 pixels. With 48-pixel icons this gives 240 + 48
        // + 48 + 70 = 406.
        int h1 = printIcon.getDrawable().getIntrinsicHeight();
        int h2 = sendIcon.getDrawable().getIntrinsicHeight();
        int h3 = viewIcon.getDrawable().getIntrinsicHeight();
        int h5 = h1 * 5;
        int winHeight = h5 + h2 + h3 + 70;


        popup.setAnimationStyle(StyleIds2.popupAnimation);
        // The negative y offset of winHeight moves the popup up from its drop-down spot below the
        // button, and -35 shifts it left.
        popup.showAsDropDown(btn, -35, -winHeight);

        this.popup = popup;
        fragment.popupMenu = popup;

        printBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {

                    // Greys the option as feedback, then dismisses the popup before the PDF screen
                    // starts.
                    printBtn.setBackgroundColor(Color.LTGRAY);
                    popup.dismiss();

                    // The cast needs the hosting activity to be an ActivityPathology; any other
                    // host throws ClassCastException.
                    ActivityPathology parent = (ActivityPathology) fragment.getActivity();

                    // printMode "many" sends every radiology record.
                    Intent j =  new Intent(parent, PdfHandler.class);
                    j.putExtra("patientData", radJson.toString());
                    j.putExtra("printMode", "many");

                    parent.startActivity(j);

                }


        });


        sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {

                    sendBtn.setBackgroundColor(Color.LTGRAY);
                    popup.dismiss();
                    ActivityPathology parent = (ActivityPathology) fragment.getActivity();

                    Intent j = new Intent(parent, PdfHandler.class);

                    j.putExtra("patientData", radJson.toString());
                    // Differs from the print option only by the doIndex "send" extra.
                    j.putExtra("doIndex", "send");
                    j.putExtra("printMode", "many");
                    parent.startActivity(j);

                }


        });



    }


    @Override
	public int getCount() {
		// Counts the header and ad rows as well as the records.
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
	/**
	 * ListView needs every getItemViewType result to lie in 0..2 for this count of 3. The view
	 * types used are 0, 1 and 2.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		AppointRecord item = (AppointRecord) items.get(position);
		return item.viewType;
	}

    // View types: 0 header, 2 native ad, otherwise a radiology record.
    @Override
	public View getView( final int position, View convertView, ViewGroup parent) {
		
		final ViewHolder holder;
		int type = getItemViewType(position);
		// A view is inflated only when no recycled one is given. The holder stored as its tag
		// caches the child views, so recycled rows skip findViewById.
		if (convertView == null) {
			View view;
			holder = new ViewHolder();
			if ( type == 0)
			{
				view = inflater.inflate(LayoutIds.listHeader, null);
				
				holder.actionButton = view.findViewById( ViewIds.headerActionButton );
                holder.menuLabel =  view.findViewById( ViewIds.headerLabel );
                holder.menuButton =  view.findViewById( ViewIds.headerMenuButton);
			
			} else if (type == 2)
			{
				// Ad rows get a holder with none of its views set.
				view = inflater.inflate(LayoutIds.nativeAdRow, null);
	
			} else {
				
				view = inflater.inflate(LayoutIds.radiologyRow, null);

				holder.image = view.findViewById( ViewIds.rowImage );

				holder.dateText = view.findViewById( ViewIds.rowDate );
				holder.titleText = view.findViewById( ViewIds.rowTitle);
				holder.reportText = view.findViewById( ViewIds.rowReport );
                holder.doctorRow = view.findViewById( ViewIds.doctorRow );
                holder.doctorName = view.findViewById( ViewIds.doctorName );
                holder.placeRow = view.findViewById( ViewIds.placeRow );
                holder.placeName = view.findViewById( ViewIds.placeName );
				holder.printButton = view.findViewById( ViewIds.printButton);
				holder.viewButton = view.findViewById( ViewIds.viewButton);
				holder.selectButton = view.findViewById( ViewIds.selectButton);
				holder.sendButton = view.findViewById( ViewIds.sendButton);
                holder.imagesTable =  view.findViewById( ViewIds.imagesTable);

			}

			view.setTag( holder );
			convertView = view;
		} else {
			// ListView hands back only views created for the same view type, so the tag holds a
			// holder of the matching kind.
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (type == 0)
		{
		// Called on every bind, so the click listener is attached again to the header's current
		// menu button.
		bindPrintButton(convertView, holder);
		return convertView;
		} else if (type == 2)
		{
			AppUtils.showNativeAd(convertView, context, fragment, false);           
            return convertView;
		}
		
		final AppointRecord record = (AppointRecord) items.get(position);
		
		try {

            holder.image.setImageResource(DrawableIds.radiologyIcon);
            // Each getString throws JSONException when its key is missing, which skips every later
            // field of this row. The button listeners below are still attached afterwards.
            JSONObject jsonObject = record.data;

            AppUtils appUtils = new AppUtils();
            String visitDate = appUtils.formatDisplayDate(context, jsonObject.getString("visitDate"));
            holder.dateText.setText(""+visitDate);

			holder.titleText.setText(jsonObject.getString("radTitle"));

			holder.reportText.setText(jsonObject.getString("radRep"));

            // Visibility is set in both branches because a recycled view may carry the hidden or
            // shown state of another record.
            if (jsonObject.getString("doctorName").isEmpty()) {
                holder.doctorRow.setVisibility(View.GONE);
            } else {
                holder.doctorRow.setVisibility(View.VISIBLE);
                holder.doctorName.setText(jsonObject.getString("doctorName"));
            }
            if (jsonObject.getString("placeName").isEmpty()) {
                holder.placeRow.setVisibility(View.GONE);

            } else {
                holder.placeName.setText(jsonObject.getString("placeName"));

                holder.placeRow.setVisibility(View.VISIBLE);

            }


            String imgUrl = jsonObject.getString("imgUrl");
            // loadImages empties the table before restoring rows; an empty imgUrl only empties
            // the table.
            if (!imgUrl.equals("")) {
                loadImages(holder.imagesTable, convertView, imgUrl);

            } else {
                holder.imagesTable.removeAllViews();
            }

		} catch (JSONException f) {
			f.printStackTrace();
		}
		
		// Listeners are set on every bind so that they capture this position's record, not the one
		// the recycled view showed earlier.
		holder.printButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                try {
                    // Unlike the header option, no printMode extra is added and patientData holds
                    // one record's JSON, tagged "rad" first.
                    record.data.put("type", "rad");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ActivityPathology parent = (ActivityPathology) fragment.getActivity();
                Intent j = new Intent(parent, PdfHandler.class);
                j.putExtra("patientData", record.data.toString());


                parent.startActivity(j);


			}
			
		});
        holder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    record.data.put("type", "rad");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ActivityPathology parent = (ActivityPathology) fragment.getActivity();
                Intent j = new Intent(parent, PdfHandler.class);
                j.putExtra("patientData", record.data.toString());
                // Same as print, with the doIndex "send" extra added.
                j.putExtra("doIndex", "send");


                parent.startActivity(j);

            }

        });
		holder.viewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a callback the click does nothing; visitData is set before
				// onEdit so the callback can read it.
				if (fragment.listener != null) {

					ActivityPathology parent = (ActivityPathology) fragment.getActivity();
					parent.pagerAdapter.visitData = record.data;
					System.out.println("<><><><><><><><><><><><><><><>"+record.data);
					fragment.listener.onEdit();
				}
			}
		});

		holder.selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					// If radID or imgUrl is missing, the dialog is not shown. When only imgUrl
					// fails, selectedId and selectedPosition are already updated.
					fragment.selectedId = record.data.getString("radID");
                    fragment.selectedPosition = position;
                    fragment.imageUrlsJson = record.data.getString("imgUrl");
					fragment.showDeleteDialog();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		});

		return convertView;
	}
	 /**
	  * Caches a row's child views. Header rows fill actionButton, menuLabel and menuButton, record
	  * rows fill the rest, and ad rows fill none.
	  */
	 public static class ViewHolder {


		public  TextView dateText;
		public  TextView titleText;
		public  TextView reportText;
		public  Button printButton;
		public  Button viewButton;
		public  Button selectButton;
		public  Button sendButton;
        public TableLayout imagesTable;

        public  ImageView image;
		 ImageButton menuButton;
		public LinearLayout doctorRow;
		public TextView  doctorName;
		public LinearLayout placeRow;
		public TextView placeName;
		 public ImageButton actionButton;
		TextView menuLabel;


	}

}
