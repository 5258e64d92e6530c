/*
 * Writes radiology visits to the Firestore "visits" collection through FirestoreSyncer. The field
 * names match the local visits table: f2 title, f3 report, f6 image URLs, f9 date and f10 patient.
 */
package app.radiology;

import com.melleza.firestore.FirestoreSyncer;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class VisitFirestore
{
    //----------------------------------------------------------------------------------------------
    public static String pushVisit(

            String visitTitle, String visitReport, String imgUrls, String actDate, String patientUUID, DatabaseHelper db )
    {
        //------------------------------------------------------------------------------------------
        DocumentReference docRef =
                FirebaseFirestore.getInstance().collection("visits").document();

        // document() with no path makes a new random id on the client, so the id is known before
        // any write and is returned to become the local row's item_id.
        String new_ID = docRef.getId();
        //------------------------------------------------------------------------------------------
        Map<String, Object> data = new HashMap<>();

        // item_type "70." matches the filter listVisits uses, so a pushed visit is found by the
        // same query.
        data.put( "item_type", "70." );
        data.put( "f1", AppUtils.getTodayDate() );
        data.put( "f2", visitTitle );
        data.put( "f3", visitReport );
        data.put( "f6", imgUrls );
        data.put( "f9", actDate );
        data.put( "f10", patientUUID );
        // The date is stored twice: as text in f9, and as the value AppUtils.parseDate gives under
        // actDate.
        data.put( "actDate", AppUtils.parseDate( actDate ));

        FirestoreSyncer syncer = new FirestoreSyncer( db );

        syncer.createDocument( docRef, data );
        //------------------------------------------------------------------------------------------
        return new_ID;
    }
    //----------------------------------------------------------------------------------------------
    public static void updateFirestoreVisit(
            String visitID, String visitTitle, String visitReport, String newImgUrl, String actDate, DatabaseHelper db )
    {
        //------------------------------------------------------------------------------------------
        Map<String, Object> data = new HashMap<>();

        // The update map holds the id but no item_type or f10, so those two fields are not among
        // the values sent.
        data.put( "id", visitID );
        data.put( "f1", AppUtils.getTodayDate() );
        data.put( "f2", visitTitle );
        data.put( "f3", visitReport );
        data.put( "f6", newImgUrl );
        data.put( "f9", actDate );
        data.put( "actDate", AppUtils.parseDate( actDate ));

        FirestoreSyncer syncer = new FirestoreSyncer( db );

        syncer.replaceDocument( data, "visits", null, 0 );
        //------------------------------------------------------------------------------------------
    }
    //----------------------------------------------------------------------------------------------
}
