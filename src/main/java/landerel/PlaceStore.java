/*
 * Stores place rows (item_type '19.') in the local places table by building SQL strings. On
 * first-time saves it also mirrors the row through PlaceSync and passes image lists to
 * PendingFileRepository. find and findJson read back only the first matching row, as a PlaceItem
 * or as raw JSON.
 */
package landerel;

import android.content.Context;

import com.melleza.firestore.PendingFileRepository;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceStore {
	DatabaseHelper database;
	public PlaceStore(DatabaseHelper db) {
		this.database = db;
	}
	/**
	 * Adds an entry only for each non-empty path, in the order logo, header, sign, footer, and
	 * numbers only the entries added. For example, an empty logo and header with a sign and footer
	 * give keys '0' and '1'. Paths must not be null.
	 */
	private JSONArray buildImageArray(String logo, String header, String sign, String footer) {
		JSONArray arr = new JSONArray();
		int index = 0;
		if (!logo.equals("")) {
			arr.put(imageEntry(index + "" , logo));
			index++;
		}
		if (!header.equals("")) {
			arr.put(imageEntry(index + "" , header));
			index++;
		}
		if (!sign.equals("")) {
			arr.put(imageEntry(index + "" , sign));
			index++;
		}
		if (!footer.equals("")) {
			arr.put(imageEntry(index + "" , footer));
		}
		return arr;
	}

	/**
	 * On a JSONException the error is printed and the partly filled object is still returned.
	 */
	private JSONObject imageEntry(String idx, String path) {
		JSONObject orderJSONObj = new JSONObject();
		try {
			orderJSONObj.put("" + idx, path);
			orderJSONObj.put("mediaType", "img");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return orderJSONObj;
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal.
	private static String escape(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	public void insert(PlaceItem item, boolean isFirstTime, Context context) {
		// f1 holds '~android@' followed by AppUtils' current date string.
		String deviceId = "~android@" + new AppUtils().getCurrentDateString(  );
		// On first save the item_id is the Firestore id from PlaceSync.insertPlace, which runs
		// while this string is built and so before the local statement. Otherwise the id is one
		// more than the largest existing id with its dots removed, and 100 when the table is
		// empty. For example, ids '101.' and '102.' give '103.', and an empty table gives '101.'.
		// Boolean flags are written as the text 'true' or 'false'.
		String sqlCommand = " INSERT INTO places"
				+ "(item_id, item_type, f1, f2, f3, f4, "
				+ "f6, f7, f9, f10, f12, f13, f14) \n"
				+
				" VALUES"
				+ "('"
				+ ( isFirstTime ? PlaceSync.insertPlace( item, database ) :
						( Integer.parseInt( database.queryFirstString("select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID from places") )  ) + "."
				) + "', '" //item_id
				+ "19." + "' ," //item_type
				+ "'" + deviceId + "', '"//f1
				+ escape(item.margins) + "', '"// f2
				+ item.headFlag + "' , '"// f3
				+ escape(item.headTxt) + "', '"// f4
				+ escape(item.imgsPaths) + "', '"// f6
				+ escape(item.sign) + "',   '"//f7
				+ item.footerFlag + "', '"// f9
				+ escape(item.footerTxt) + "', '"// f10
				+ item.readyPaper + "', '"// f12
				+ item.signFlag + "',  '"// f13
				+ item.diagnosisFlag + "' ) ";// f14
		database.runStatement( sqlCommand );
		// Uploads are started only on first-time saves, after the local row is written.
		if (isFirstTime ){
			PendingFileRepository.uploadFiles( buildImageArray(item.logoPath, item.headerPath,
					item.signPath, item.footerPath).toString(), context, database );
		}
	}

	/**
	 * Returns null when no row matches or the first row cannot be read. The column aliases match
	 * the keys the PlaceItem constructor reads.
	 */
	public PlaceItem find( ) {
		String sql = "select  item_id id, f1, f2 margins, f3 headFlag, f4 headTxt,  f6 imgsPaths, f7 sign,  f9 footerFlag, f10 footerTxt, f12 readyPaper, f13 signFlag, f14 diagnosisFlag  from places p1  where item_type='19.' ";
		JSONArray places = database.queryToJsonArray(sql);
		if (places.length() == 0) {
			return null;
		}
		JSONObject place;
		try {
			place = places.getJSONObject(0);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return new PlaceItem(place);
	}

	public JSONObject findJson( ) {
		// Same query as find except that f6 is aliased imgUrl. A read failure returns null.
		String sql = "select  item_id id, f1, f2 margins, f3 headFlag, f4 headTxt,  f6 imgUrl, f7 sign,  f9 footerFlag, f10 footerTxt, f12 readyPaper, f13 signFlag, f14 diagnosisFlag  from places p1  where item_type='19.' ";
		JSONArray places = database.queryToJsonArray(sql);
		if (places.length() == 0) {
			return null;
		}
		JSONObject place = null;
		try {
			place = places.getJSONObject(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return place;
	}
	
	public void update(PlaceItem item, boolean isFirstTime, Context context ) {
		String deviceId = "~android@" + new AppUtils().getCurrentDateString( );
		String sql = "update places set " +
				"f1='" + deviceId + "', "
				+ "f2='" + escape(item.margins) + "', "
				+ " f3='" + item.headFlag + "', "
				+ " f4='" + escape(item.headTxt) + "', "
				+ "f6='" + escape(item.imgsPaths) +  "' , "
				+ "f7='" + escape(item.sign) + "', "
				+ "f9='" + item.footerFlag + "', "
				+ "f10='" + escape(item.footerTxt) +  "',  "
				+ "f12='" + item.readyPaper + "', "
				+ "f13='" + item.signFlag +  "', "
				+ "f14='" + item.diagnosisFlag +  "'  where item_id='"  + escape(item.id) + "' \n";
		database.runStatement( sql );
		// Only first-time updates reach Firestore and the file repository; other updates stop
		// after the local statement.
		if (!isFirstTime){
			return;
		}
		PlaceSync.updatePlace( item, database );
		// Image files are handled only when some current path differs from its saved one. The old
		// list goes first to deleteFilesExcept and the current list goes first to
		// uploadFilesExcept, each with the other list as its second argument.
		if ( !item.hasImageChanges() ) {
			return;
		}
		String currenItemImages = buildImageArray
				(item.logoPath, item.headerPath, item.signPath, item.footerPath).toString();
		String oldItemImages = buildImageArray
				(item.savedLogoPath, item.savedHeaderPath, item.savedSignPath, item.savedFooterPath).toString();
		PendingFileRepository.deleteFilesExcept(oldItemImages, currenItemImages, context, database );
		PendingFileRepository.uploadFilesExcept( currenItemImages, oldItemImages, context, database );
	}
}
