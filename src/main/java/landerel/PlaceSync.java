/*
 * Mirrors a place's fields to the Firestore 'places' collection through FirestoreSyncer, using the
 * same f-column keys as the local table.
 */
package landerel;

import com.melleza.firestore.FirestoreSyncer;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.DocumentReference;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class PlaceSync {
	public static String insertPlace(PlaceItem item, DatabaseHelper db ) {
		DocumentReference docRef = FirebaseFirestore.getInstance().collection("places").document(  );
		String placeId = docRef.getId(  );
		Map<String, Object> data = new HashMap<>();
		data.put("item_type", "19.");
		// f1 gets today's date rather than the local '~android@' value. The flags go in as
		// booleans, while the local table stores them as text.
		data.put("f1",  AppUtils.getTodayDate(  ));
		data.put("f2", item.margins );
		data.put("f3", item.headFlag);
		data.put("f4", item.headTxt);
		data.put("f6", item.imgsPaths);
		data.put("f7", item.sign);
		data.put("f9", item.footerFlag);
		data.put("f10", item.footerTxt);
		data.put("f12", item.readyPaper);
		data.put("f13", item.signFlag);
		data.put("f14", item.diagnosisFlag);
		new FirestoreSyncer( db ).createDocument( docRef, data );
		return placeId;
	}

	public static void updatePlace(PlaceItem place, DatabaseHelper db ) {
		Map<String, Object> data = new HashMap<>();
		// Unlike insertPlace, this map carries the item's id and no item_type.
		data.put("id",  place.id);
		data.put("f1",  AppUtils.getTodayDate(  )) ;
		data.put("f2", place.margins );
		data.put("f3", place.headFlag);
		data.put("f4", place.headTxt);
		data.put("f6", place.imgsPaths);
		data.put("f7", place.sign);
		data.put("f9", place.footerFlag);
		data.put("f10", place.footerTxt);
		data.put("f12", place.readyPaper);
		data.put("f13", place.signFlag);
		data.put("f14", place.diagnosisFlag);
		new FirestoreSyncer( db ).replaceDocument( data, "places", null, 0 );
	}
}
