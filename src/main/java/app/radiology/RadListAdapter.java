/*
 * Feeds a ListView of radiology visits built from AppointRecord items, where each item's viewType
 * picks the row: 0 for a header, 1 for a visit and 2 for a footer holding a native ad. Visit rows
 * show the date, title, report and image thumbnails from the record's JSON data. Their buttons
 * open PdfHandler for that one record, hand the record to the owning VisitListFragment for
 * editing, or fill the fragment's selection fields before its delete dialog. The header's menu
 * opens a popup that prints or sends every visit at once. That batch uses a JSON array rebuilt
 * from the item list just before each launch.
 */
package app.radiology;

import android.content.Context;
import android.content.Intent;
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

import com.melleza.notes.ActivityNote;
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

public class RadListAdapter extends BaseAdapter
{
    //----------------------------------------------------------------------------------------------
    private ArrayList items;
    /**
     * Holds the last window opened from the header menu; the header click clears it, and
     * showPopupMenu() then stores the new window here and in fragment.popupMenu.
     */
    private PopupWindow popup = null;
    /**
     * Taken from the constructor's context and used to inflate all three row layouts, so the
     * adapter must be built with a context that can supply the layout inflater service.
     */
    private LayoutInflater inflater;
    Context context;
    VisitListFragment fragment;
    /**
     * Filled at construction and again before each print or send from the header menu, so visits
     * added to or edited in the shared item list after the adapter was made are still included.
     */
    JSONArray printData;

    //----------------------------------------------------------------------------------------------
    public RadListAdapter( ArrayList items, Context context, VisitListFragment fragment )
    {
        //------------------------------------------------------------------------------------------
        this.items = items;
        this.context = context;
        this.fragment = fragment;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //------------------------------------------------------------------------------------------
        buildPrintData();
    }
    //----------------------------------------------------------------------------------------------
    private void buildPrintData()
    {
        // Starting from a new array on each call keeps repeated builds from holding the same
        // record twice.
        printData = new JSONArray();

        // The loop starts at index 1, so the first item is never read, and only viewType 1 items
        // are kept, which leaves header and footer rows out of the print payload; a list of fewer
        // than two items gives an empty array.
        for ( int position = 1; position < items.size(); position++ )
        {
            AppointRecord appointRecord = (AppointRecord) items.get( position );

            if( appointRecord.viewType == 1 ) {

                try {

                    // The tag is written into the record's own JSON object, which the visit row
                    // and its buttons also use, so every record in the batch goes out tagged "rad"
                    // whatever an earlier single print set.
                    appointRecord.data.put( "type", "rad" );

                    printData.put(appointRecord.data);
                }
                catch(JSONException e){ e.printStackTrace(); }
            }
        }
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public int getCount() { return items.size(); }

    @Override
    public Object getItem(int position) { return items.get( position ); }

    /**
     * The id is just the position, so it stays tied to a record only while the list order is
     * unchanged.
     */
    @Override
    public long getItemId(int position) { return position; }
    //---------------------------------------------------------------------------------------------
    @Override
    public int getViewTypeCount() { return 3; }
    //---------------------------------------------------------------------------------------------
    @Override
    public int getItemViewType( int position )
    {
        // ListView needs this value to be 0, 1 or 2 to match getViewTypeCount(); a record carrying
        // any other viewType would break view recycling.
        AppointRecord appointRecord = (AppointRecord) items.get( position );

        return appointRecord.viewType;
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public View getView( final int position, View view, ViewGroup viewGroup )
    {
        int type = getItemViewType( position );

        final ViewHolder holder;

        // ListView only recycles a view into a row of the same type, so a reused view already
        // carries a ViewHolder filled for its layout; only new views are inflated and looked up.
        if (view == null) {

            holder = new ViewHolder();

            if( type == 0 ) {

                view = inflater.inflate(LayoutIds.list_header, null);

                holder.headerButton = view.findViewById( ViewIds.header_icon );

                holder.headerText = view.findViewById( ViewIds.header_title );

                holder.headerMenuButton = view.findViewById( ViewIds.header_menu );
            }
            else if( type == 2 ) {

                // Footer rows keep an empty holder, because binding only passes the view on to the
                // ad code.
                view = inflater.inflate(LayoutIds.list_footer, null);
            }
            else {

                //----------------------------------------------------------------------------------
                view = inflater.inflate( LayoutIds.rad_list_item, null );
                //----------------------------------------------------------------------------------
                holder.printButton =
                    (Button) view.findViewById( ViewIds.send_button );
                //----------------------------------------------------------------------------------
                holder.thumbnail =
                    (ImageView) view.findViewById( ViewIds.rad_icon );
                //----------------------------------------------------------------------------------
                holder.dateView =
                    (TextView) view.findViewById( ViewIds.rad_date );

                holder.titleView =
                    (TextView) view.findViewById( ViewIds.rad_title );

                holder.repView =
                    (TextView) view.findViewById( ViewIds.rad_report );
                //----------------------------------------------------------------------------------
                holder.imageLayout =
                    (LinearLayout) view.findViewById( ViewIds.image_layout );

                holder.imageCaption =
                    (TextView) view.findViewById( ViewIds.image_caption );

                holder.actionLayout =
                    (LinearLayout) view.findViewById( ViewIds.action_layout );

                holder.actionCaption =
                    (TextView) view.findViewById( ViewIds.action_caption );
                //----------------------------------------------------------------------------------
                holder.noteButton =
                    (Button) view.findViewById( ViewIds.print_button );

                holder.editButton =
                    (Button) view.findViewById( ViewIds.edit_button );

                // This field is bound to the delete_button view, and its click below starts the
                // fragment's delete flow.
                holder.sendButton =
                    (Button) view.findViewById( ViewIds.delete_button );
                //----------------------------------------------------------------------------------
                holder.imageTable =
                    (TableLayout) view.findViewById( ViewIds.rad_images );
            }

            // Storing the holder in the tag saves the findViewById lookups when the view is
            // recycled.
            view.setTag( holder );
        }
        else {

            holder = (ViewHolder) view.getTag();
        }
        //------------------------------------------------------------------------------------------
        if( type == 0 ) {

            // Header rows return right after binding and never read the item's record data.
            bindHeaderRow( view, holder );

            return view;
        }
        else if( type == 2 ) {

            // Footer rows also return before any record data is read; the ad code gets the view,
            // context and fragment.
            AppUtils.showNativeAd(view, context, fragment, false);

            return view;
        }
        //------------------------------------------------------------------------------------------
        final AppointRecord appointRecord = (AppointRecord) items.get( position );
        //------------------------------------------------------------------------------------------
        try {

            // Any missing key makes getString throw; the catch only logs, so on a recycled view
            // the fields after the failing key keep the previous row's values, while the button
            // listeners below are still attached.
            holder.thumbnail.setImageResource( DrawableIds.ic_radiology );
            //--------------------------------------------------------------------------------------
            final JSONObject record = appointRecord.data;
            //--------------------------------------------------------------------------------------
            String dateTimeStr = record.getString( "visitDate" );

            AppUtils utils = new AppUtils();

            // visitDate is the stored date text, turned into display form by AppUtils for the
            // current context.
            holder.dateView.setText("" + utils.formatDisplayDate( context,dateTimeStr ));

            holder.titleView.setText( record.getString( "radTitle" ) );

            holder.repView.setText( record.getString( "radRep" ) );
            //--------------------------------------------------------------------------------------
            holder.imageLayout.setVisibility( View.GONE );
            // Both caption blocks are hidden on every bind, so a recycled view never shows
            // captions left from another row.
            holder.actionLayout.setVisibility( View.GONE );
            //--------------------------------------------------------------------------------------
            String imagePath = record.getString( "imgUrl" );

            // Clearing here matters for recycled rows: a record with an empty imgUrl would
            // otherwise keep the thumbnails of the row the view last showed.
            holder.imageTable.removeAllViews();

            if( !imagePath.equals( "" ) ) {

                // Only non-empty imgUrl strings are passed on for thumbnail rows.
                loadImagesInto( holder.imageTable, view, imagePath );
            }
            //--------------------------------------------------------------------------------------
        } catch (JSONException e) {e.printStackTrace();}
        //------------------------------------------------------------------------------------------
        holder.noteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // This changes the shared record in place; prints of the whole list retag it
                    // as "rad" before use.
                    appointRecord.data.put( "type", "note" );
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The fragment's activity is cast to ActivityNote and used as the context that
                // starts PdfHandler; the adapter therefore expects to live inside that activity.
                Context thisContext = (ActivityNote) fragment.getActivity();
                Intent intent;
                intent = new Intent(thisContext, PdfHandler.class);

                // Only this record is sent, as a JSON string, with no printMode extra, unlike the
                // header menu's batch launches.
                intent.putExtra("patientData", appointRecord.data.toString());

                thisContext.startActivity(intent);
            }
        });
        //------------------------------------------------------------------------------------------
        holder.printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same launch as the note button above, with doIndex "send" added to the
                    // intent.
                    appointRecord.data.put( "type", "note" );
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Context thisContext = (ActivityNote) fragment.getActivity();
                Intent intent;
                intent = new Intent(thisContext, PdfHandler.class);

                intent.putExtra("patientData", appointRecord.data.toString());
                intent.putExtra( "doIndex", "send" );

                thisContext.startActivity(intent);
            }
        });
        //------------------------------------------------------------------------------------------


        //------------------------------------------------------------------------------------------
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Edit only runs when the fragment was given a callback. The record goes into the
                // pager adapter's selectedData before onEdit(), so the page that replaces the list
                // can read it.
                if (fragment.listener != null) {
                    ((ActivityNote) fragment.getActivity()).pagerAdapter.selectedData =
                            appointRecord.data;

                    System.out.println(
                            "<><><><><><><><><><><><><><><>"+appointRecord.data);

                    fragment.listener.onEdit();
                }
            }
        });
        //------------------------------------------------------------------------------------------
        holder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //------------------------------------------------------------------------------
                    fragment.selectedId = appointRecord.data.getString( "radID" );
                    //------------------------------------------------------------------------------
                    fragment.selectedPosition = position;
                    //------------------------------------------------------------------------------
                    fragment.imageUrlsJson = appointRecord.data.getString( "imgUrl" );
                    //------------------------------------------------------------------------------
                    fragment.showDeleteDialog();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //------------------------------------------------------------------------------------------
        return view;
    }
    //----------------------------------------------------------------------------------------------
    private void loadImagesInto(TableLayout imageTable, View view, String imagePath )
        throws JSONException {
        //------------------------------------------------------------------------------------------
        imageTable.removeAllViews();

        // The table is cleared again here, so this method also works on its own before
        // MediaThumbnails rebuilds the rows from the imgUrl string and the row view.
        MediaThumbnails thumbnails = new MediaThumbnails();

        thumbnails.restoreRows(

                imageTable, context, view, imagePath );
        //------------------------------------------------------------------------------------------
    }
    //----------------------------------------------------------------------------------------------
    private void bindHeaderRow( View view, ViewHolder holder )
    {
        // The header always shows the radiology icon and title, whatever the recycled view held
        // before.
        holder.headerButton.setImageResource( DrawableIds.ic_radiology );
        //------------------------------------------------------------------------------------------
        holder.headerMenuButton = view.findViewById( ViewIds.header_menu );
        //------------------------------------------------------------------------------------------
        holder.headerText.setText( StringIds2.radiology );
        //------------------------------------------------------------------------------------------
        holder.headerMenuButton.setOnClickListener( new View.OnClickListener()
        {
            // Each click clears the stored reference and builds a fresh popup anchored to this
            // row's menu button.
            @Override
            public void onClick( View clicked )
            {
                //------------------------------------------------------------------------------------------
                if( popup != null ) popup = null;
                //------------------------------------------------------------------------------------------
                showPopupMenu( view, holder.headerMenuButton );
                //------------------------------------------------------------------------------------------
            }
        });
    }
    //----------------------------------------------------------------------------------------------
    public void showPopupMenu( View layout, ImageButton menuButton )
    {
        // The inflater comes from the anchor view's context, not from the adapter's stored
        // inflater.
        LayoutInflater thisInflater =
                (LayoutInflater) layout.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE );

        View popupView =
                thisInflater.inflate( LayoutIds.popup_print_menu, null);

        // WRAP_CONTENT lets the window take the size of the inflated menu layout.
        final PopupWindow window = new PopupWindow( popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout printContain = popupView.findViewById( ViewIds.print_container );
        LinearLayout sendContain = popupView.findViewById( ViewIds.send_container );
        LinearLayout folderContain = popupView.findViewById( ViewIds.folder_container );

        // Hiding the folder entry leaves print and send as the only choices.
        folderContain.setVisibility( View.GONE );
        //------------------------------------------------------------------------------------------
        ImageView printIcon = popupView.findViewById( ViewIds.print_icon );
        ImageView sendIcon = popupView.findViewById( ViewIds.send_icon );
        ImageView folderIcon = popupView.findViewById( ViewIds.folder_icon );
        //------------------------------------------------------------------------------------------
        window.setBackgroundDrawable( new BitmapDrawable( layout.getResources(), "" ));
        // Outside touches are delivered to the window, so tapping elsewhere can close it.
        window.setOutsideTouchable( true );
        //------------------------------------------------------------------------------------------
        int height =
                printIcon.getDrawable().getIntrinsicHeight() * 5 +
                sendIcon.getDrawable().getIntrinsicHeight() +
                folderIcon.getDrawable().getIntrinsicHeight() + 70;
        //------------------------------------------------------------------------------------------
        window.setAnimationStyle( StyleIds2.popup_animation );
        // The popup is shifted 35 px left and height px up from the button's lower-left corner, so
        // it opens above the button. With three 48 px icons, height = 48*5 + 48 + 48 + 70 = 406.
        // The folder icon still counts toward height although its row is hidden.
        window.showAsDropDown( menuButton, -35, -height );

        popup = window;
        // The fragment keeps its own reference to the open window.
        fragment.popupMenu=window;

        // Both entries dismiss the popup, rebuild printData from the current items and start
        // PdfHandler with printMode "many"; send differs only by the doIndex "send" extra.
        printContain.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The grey background gives brief pressed feedback before the window closes.
                printContain.setBackgroundColor( 0xFFCCCCCC );
                //----------------------------------------------------------------------------------
                window.dismiss();
                //----------------------------------------------------------------------------------
                //----------------------------------------------------------------------------------
                Context thisContext = (ActivityNote) fragment.getActivity();
                // ---------------------------------------------------------------------------------
                Intent intent;
                //----------------------------------------------------------------------------------
                intent = new Intent(thisContext, PdfHandler.class);
                //----------------------------------------------------------------------------------
                buildPrintData();
                // printData is rebuilt just before this, so the payload matches the item list at
                // the moment of the click.
                intent.putExtra( "patientData", printData.toString() );
                //----------------------------------------------------------------------------------
                intent.putExtra("printMode", "many");
                //----------------------------------------------------------------------------------
                thisContext.startActivity( intent );
                //----------------------------------------------------------------------------------
            }
        });

        sendContain.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                sendContain.setBackgroundColor( 0xFFCCCCCC );
                //----------------------------------------------------------------------------------
                window.dismiss();
                //----------------------------------------------------------------------------------
                Context thisContext = (ActivityNote) fragment.getActivity();
                // ---------------------------------------------------------------------------------
                Intent intent;
                //----------------------------------------------------------------------------------
                intent = new Intent(thisContext, PdfHandler.class);
                //----------------------------------------------------------------------------------
                buildPrintData();
                // Same payload as the print entry; the activity is told to send rather than print.
                intent.putExtra( "patientData", printData.toString() );
                //----------------------------------------------------------------------------------
                intent.putExtra( "doIndex", "send" );
                //----------------------------------------------------------------------------------
                intent.putExtra( "printMode", "many" );
                //----------------------------------------------------------------------------------
                thisContext.startActivity( intent );
                //----------------------------------------------------------------------------------
            }
        });
    }
    //----------------------------------------------------------------------------------------------
    public static class ViewHolder
    {
        /**
         * One holder class serves all three row types: header rows fill only the header fields,
         * visit rows fill the rest, and footer rows fill none.
         */
        public ImageView thumbnail;
        public TextView dateView, titleView, repView;
        public Button noteButton, editButton, sendButton, printButton;
        public LinearLayout imageLayout, actionLayout;
        public TextView imageCaption, actionCaption;
        public TableLayout imageTable;
        public ImageButton headerButton;

        TextView headerText;
        ImageButton headerMenuButton;
    }
    //----------------------------------------------------------------------------------------------

}
