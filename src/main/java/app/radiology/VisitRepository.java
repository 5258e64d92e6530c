/*
 * Reads and writes radiology visit rows (item_type "70.") in the local visits table through
 * DatabaseHelper, building the SQL as text with single quotes doubled. When firestoreActive is
 * true, inserts and updates are also mirrored to Firestore through VisitFirestore. An update that
 * changes the image list then passes the old and new lists to
 * PendingFileRepository.deleteFilesExcept.
 */
package app.radiology;

import android.content.Context;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import com.melleza.firestore.PendingFileRepository;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitRepository
{
    //----------------------------------------------------------------------------------------------
    DatabaseHelper db;
    //----------------------------------------------------------------------------------------------
    public VisitRepository( DatabaseHelper db )
    {
        this.db = db;
    }
    //----------------------------------------------------------------------------------------------
    // Doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escapeSql( String value )
    {
        // A null value stays null, and string concatenation then writes it into the SQL as the
        // text null.
        return value == null ? null : value.replace( "'", "''" );
    }
    //----------------------------------------------------------------------------------------------
    public void deleteVisit( String visitID )
    {
        String sql = "delete from visits where item_id='" + escapeSql( visitID ) + "' \n";

        db.runStatement( sql );
    }
    //------------------------------------------------------------------------------------------
    public ArrayList listVisits( String patientID, String dateFrom, String dateTo ) throws JSONException
    {
        // The column aliases radID, radTitle, radRep, imgUrl and visitDate are the keys
        // RadListAdapter reads from each record.
        String sql = "select  item_id radID, f1, f2 radTitle, f3 radRep, f6 imgUrl, f6 oldImgUrl, f9 visitDate,  f10 patientID  from visits p1 ";

        String where =" where item_type='70.' and f10 = '"+escapeSql( patientID )+"' ";

        // Dates are taken as dd/mm/yyyy: splitting on "/" gives [dd, mm, yyyy], rebuilt as
        // yyyy-mm-dd for date(), and f9 is rebuilt the same way by substr. dateTo must also have
        // three parts whenever dateFrom is non-empty, or to[2] throws.
        if(!dateFrom.equals("")) {

            String[] from= escapeSql( dateFrom ).split("/");
            String[] to= escapeSql( dateTo ).split("/");
            where += " and date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) BETWEEN date('"+from[2]+"-"+from[1]+"-"+from[0]+"') and date('"+to[2]+"-"+to[1]+"-"+to[0]+"')";

        }

        // The newest visit date comes first, using the same rebuilt date.
        sql += where+" order by date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) desc";

        JSONArray items = db.queryToJsonArray( sql );

        ArrayList visitGroups = new ArrayList();
        if( items.length() == 0 )
            return visitGroups;
        // ------------------------------------------------------------------
        for( int index = 0; index < items.length(); index++ )
        {
            // Each row is wrapped in its own one-element group.
            JSONObject item = items.getJSONObject(index);
            JSONArray visitGroup = new JSONArray();
            visitGroup.put( item );
            visitGroups.add( visitGroup );
        }
        return visitGroups;
    }
    //----------------------------------------------------------------------------------------------
    public void insertVisit(
            String visitTitle, String visitReport, String imgUrl, String patientID, boolean firestoreActive, Context context )
    {
        AppUtils utils = new AppUtils();

        // f1 gets this marker text, while a Firestore push puts today's date in f1 instead.
        String androidID = "~android@" + utils.getCurrentDateString();

        String new_ID;

        if( firestoreActive )
        {
            new_ID = VisitFirestore.pushVisit(
                    visitTitle, visitReport, imgUrl, utils.getCurrentDateString(), patientID, db );
        }
        else
        {
            // Local ids are numbers with a trailing dot. Stripping the dots and taking the max
            // plus one turns 101. and 102. into 103.; with no matching rows, ifnull gives 100, so
            // the first id is 101. Rows whose item_type matches 71._% are left out.
            new_ID = Integer.parseInt(
               db.queryFirstString( "select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID " +
                       " from visits where item_type not like '71._%' " ) ) + ".";
        }

        // Title and report are escaped inline and must be non-null; f9 gets the current date
        // string.
        String sql = " INSERT INTO visits(item_id, item_type, f1, f2, f3, f6, f9, f10) \n" +
                " VALUES(" +
                        "'" + new_ID + "', '70.' ," +
                        "'"+androidID+"', '"+visitTitle.replace( "'", "''" )+"',  " +
                        "'"+visitReport.replace( "'", "''" )+"', '" + escapeSql( imgUrl ) + "',  " +
                        "'"+ utils.getCurrentDateString() + "' , '"+escapeSql( patientID )+"') \n";

        db.runStatement( sql );
    }
    //----------------------------------------------------------------------------------------------
    public void updateVisit(
            String visitID, String visitTitle, String visitReport, String newImgUrl, boolean firestoreActive, Context context, String oldImgUrl )
    {
        AppUtils appUtils = new AppUtils();

        String androidID = "~android@" + appUtils.getCurrentDateString();

        String sql = "update visits set f1='" + androidID + "', f2='" + visitTitle.replace( "'", "''" ) + "',  " +
                "f3='" + visitReport.replace( "'", "''" ) + "',  " +
                "f6='" + escapeSql( newImgUrl ) + "', " +
                "f9='"+ appUtils.getCurrentDateString() + "'  " +
                "where item_id='" + escapeSql( visitID ) + "' \n";

        db.runStatement(sql);

        // The local row is always updated first; Firestore and the file step run only when
        // firestoreActive is true.
        if( !firestoreActive ) return;

        VisitFirestore.updateFirestoreVisit(
                visitID, visitTitle, visitReport, newImgUrl, appUtils.getCurrentDateString(), db );

        // oldImgUrl must be non-null here; an unchanged image list skips the file step.
        if (oldImgUrl.equals(newImgUrl)) return;

        //------------------------------------------------------------------------------------------
        PendingFileRepository.deleteFilesExcept( oldImgUrl, newImgUrl, context, db );
        //------------------------------------------------------------------------------------------
    }
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
}
