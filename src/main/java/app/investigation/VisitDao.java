/*
 * Stores, reads and rewrites rows of the visits table with item_type '74.'. Each row holds one
 * test result, and all rows of one visit share a group id in f14. Reads sort a patient's rows by
 * the day, month and year stored at positions 1, 4 and 7 of f9, then by f14, and split them into
 * runs with the same date and group id. Inserts and replacements build a single INSERT ... SELECT
 * ... UNION ALL statement. Ids come either from VisitWriter or from the next free local number,
 * and text is escaped by doubling single quotes.
 */
package app.investigation;

import android.content.Context;

import app.data.AppUtils;
import app.data.DatabaseHelper;
import com.melleza.firestore.PendingFileRepository;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitDao {


    /**
     * Every statement and query here runs through this helper, which is set once by the
     * constructor.
     */
    DatabaseHelper db;
    public VisitDao(DatabaseHelper db){
        this.db = db;
    }

    /**
     * groupItemIds is a comma-separated list whose ids may or may not carry single quotes;
     * quoteIdList turns "'12.', 13." into '12.','13.'.
     */
    public void deleteVisits(String groupItemIds){
        String firstItemId = groupItemIds.split(",")[0].trim().replace("'","");
        String sql = "delete from visits where item_id in("+ quoteIdList(groupItemIds)+") and item_type='74.' \n";
        db.runStatement(sql);
    }

    /**
     * Returns one JSONArray per visit, newest date first. An empty fromDate skips the date filter;
     * otherwise both dates are split on "/" as day/month/year.
     */
    public ArrayList getGroupedVisits(String patientId,String fromDate, String toDate, boolean byTextSort) throws JSONException {
        String sql = "select item_id testId, f1, f2 testName, f3 testValue, f4 testNormal, f6 imgUrl, f6 oldImgUrl, f9 visitDate, f10 patientID, f11 doctorID, f12 note, f18 as placeId, f14 grId,"  +
                "(select f2 from persons where item_id=p1.f11) doctorName, "  +
                "(select f2 from places where item_id=p1.f18) placeName from visits p1 where item_type='74.'" +
                " and f10 = '"+patientId.replace("'","''") +"' ";

        if(!fromDate.equals("")){
            String[] fromDateArr = fromDate.split("/");
            String[] toDateArr  = toDate.split("/");
            // Reorders each input date from d/m/y into date('y-m-d') so it compares with the f9
            // value rebuilt the same way.
            sql += " and date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) BETWEEN date('"+ sqlText(fromDateArr[2]) +"-"+ sqlText(fromDateArr[1]) +"-"+ sqlText(fromDateArr[0])+"') " +
                    "and date('"+ sqlText(toDateArr[2]) +"-"+ sqlText(toDateArr[1]) +"-"+ sqlText(toDateArr[0])+"')";
        }

        sql += "order by date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) desc ";


        // Second sort key: numeric order puts "9" before "10", while text order puts "10" first.
        if(!byTextSort)
            sql += ", cast(f14 as INTEGER) ";
        else
            sql += ", f14";


        JSONArray ar = db.queryToJsonArray(sql);
        ArrayList groupArr = new ArrayList();
        JSONArray line = new JSONArray();

        // No rows gives an empty list rather than a list holding one empty array.
        if(ar.length() == 0 )  return groupArr;

        // The "nil" sentinel means "no previous row", so the first row joins the empty line
        // instead of closing it.
        String prevDate = "nil";
        String lastGroup = "nil";

        JSONObject temp;
        // start a new group whenever the visit date or the group id changes
        for(int i=0; i<ar.length();i++){
            temp =  ar.getJSONObject(i);
            String currDate = temp.getString("visitDate");
            String currGroup = temp.getString("grId");

            // A new line starts when either the date or the group id differs from the previous
            // row. For example, (d1,g1),(d1,g1),(d1,g2),(d2,g3) yields [r1,r2],[r3],[r4]. Only
            // adjacent rows merge, which the sort guarantees.
            if(!(prevDate.equals(currDate) || prevDate.equals("nil")) || !(lastGroup.equals(currGroup) || lastGroup.equals("nil") )){
                groupArr.add(line);
                line = new JSONArray();
                line.put(temp);
            }else{
                line.put(temp);
            }
            prevDate = currDate;
            lastGroup = currGroup;
        }
        // The last run is never closed inside the loop, so it is added here; it is non-empty
        // because ar has rows.
        groupArr.add(line);

        System.out.println(ar.length()+ ">>ar>>" +groupArr.size());
        return groupArr;
    }

    /**
     * Matches names by prefix and returns the trimmed f4 only when exactly one row matches; zero
     * or several matches, or a JSON error, give "".
     */
    public String getNormalByName(String testName){
        String sql = "select f4 normal from visits where item_type='74.' and f2 like '"+ testName.trim().replace("'","''") +"%' ";
        JSONArray temp =  db.queryToJsonArray(sql);
        if(temp.length() != 1)
            return "";

        try {
            return temp.getJSONObject(0).getString("normal").trim();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void insertVisits(String[] testName, String[] val, String[] normal, String patientId,
                             String path, String date, String doctorId, String placeId, String doctorName,  String placeName, String note, boolean firstore, Context ctx){

        AppUtils util = new AppUtils();
        // Every row of this insert gets the same F1 stamp.
        String F1 = "~android@"+util.getCurrentDateString();
        String visituid ="";
        int a = 0;

        if(firstore)
            visituid = VisitWriter.saveVisitToFirestore(testName,val,normal,patientId,path,date,doctorId,placeId,doctorName,placeName, note,db);
        else{
            // The next local id is the largest item_id with dots removed, plus one, ignoring 71.x
            // types. For example, "105." and "106." give 107, and an empty table gives 101.
            a = Integer.parseInt(db.queryFirstString("select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID "
                            + " from visits "
                            + " where item_type not like '71._%'"));
            visituid = "" + a;
        }

        String comLogVal = " INSERT INTO visits(item_id, item_type, F1, F2, F3, F4, F5, f6, f9, f10, f11, f12, f18,f14) \n";
        // val and normal must be at least as long as testName. The escaped normal value is written
        // back into the caller's array. There must be at least one test, so that the INSERT has a
        // SELECT.
        for(int i=0; i<testName.length; i++){
            if(normal[i]!=""){ // to avoid single quote error in normal
                normal[i] = normal[i].replace("'","''");
            }

            String itemId;
            if(firstore){
                itemId = visituid;
            }else{
                itemId = a+".";
            }


            // Only the first SELECT names its columns; the UNION ALL rows are matched by position,
            // so their order must follow the column list, where f18 comes before f14.
            if(i==0){
                comLogVal +="select '"+sqlText(itemId)+"' as item_id, '74.' as item_type, '"+F1 +"' as f1,  '" + testName[i].replace("'","''").trim() +"' as f2, '" + val[i].replace("'","''").trim() +"' as f3,  '" + normal[i].trim() +"' as f4 , '3.' as f5,  '"+ sqlText(path)+"' as f6,  '"+sqlText(date)+"' as f9, '"+sqlText(patientId)+"' as f10, '"+sqlText(doctorId)+"' as f11, '"+note.replace("'","''") + "' as f12, '"+sqlText(placeId)+"' as f18, '"+ sqlText(visituid) +"' as f14  \n";
            }else{

                if(firstore){
                    // String concatenation, so visituid "abc" gives ids "abc", "abc1", "abc2"...
                    comLogVal += " UNION ALL SELECT '"+sqlText(visituid+i)+"' , '74.' , '"+F1 +"' ,  '" + testName[i].replace("'","''") +"' ,  '" + val[i].replace("'","''") +"',  '" + normal[i].trim() +"', '3.', '"+ sqlText(path)+"',  '"+sqlText(date)+"' as f9, '"+sqlText(patientId)+"' as f10, '"+sqlText(doctorId)+"' as f11, '"+note.replace("'","''") + "' as f12, '"+sqlText(placeId)+"' as f18, '"+ sqlText(visituid) +"' as f14 \n";
                }else{
                    comLogVal += " UNION ALL SELECT '"+sqlText(itemId)+"' , '74.' , '"+F1 +"' ,  '" + testName[i].replace("'","''") +"' ,  '" + val[i].replace("'","''") +"',  '" + normal[i].trim() +"', '3.', '"+ sqlText(path)+"',  '"+sqlText(date)+"' as f9, '"+sqlText(patientId)+"' as f10, '"+sqlText(doctorId)+"' as f11, '"+note.replace("'","''") + "' as f12, '"+sqlText(placeId)+"' as f18, '"+ sqlText(visituid) +"' as f14 \n";
                }

            }
            // Local ids run a., a+1., a+2. per row, while f14 keeps visituid for every row, so
            // getGroupedVisits groups them as one visit.
            a++;
        }
        db.runStatement(comLogVal);
    }

    public void replaceVisits(String[] testName, String[] val, String[] normal, String gid, String path, String date, String patientId,
                              String doctorId, String placeId, String doctorName, String placeName, String note, boolean firstore,Context ctx, String oldFileName){

        String visituid;
        String itemId;
        if(firstore){
            // Walks forward while the next id is no longer than the current one and stops before
            // the first longer one. For example, "abc,abc1,abc2" keeps "abc", and "abc1,abc" moves
            // to "abc".
            String arr[] = gid.replace("'","").split(",");
            visituid = arr[0];

            for(int j=1; j<arr.length; j++){
                if(visituid.length() < arr[j].length()){
                    break;
                }
                visituid = arr[j];
            }
        }else{
            visituid  = "";
        }


        AppUtils util = new AppUtils();
        String F1 = "~android@"+util.getCurrentDateString();

        int a = 0;

        if(firstore){
            VisitWriter.updateVisit(ctx,testName,val,normal,visituid,path,date,doctorId,note,placeId,doctorName,placeName,db);
        }else{
            // The new id is computed before the delete, so it is higher than the ids being
            // replaced.
            a = Integer.parseInt(db.queryFirstString("select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID "
                    + " from visits where item_type not like '71._%'"));
            visituid = "" + a;
        }

        // The old rows are removed first; the insert then writes the full new set, even when only
        // some tests changed.
        String delSql = "delete from visits where item_id in("+ quoteIdList(gid)+") and item_type='74.' ";
        db.runStatement(delSql);


        String comLogVal = " INSERT INTO visits(item_id, item_type, F1, F2, F3, F4, F5, f6, f9, f10, f11, f12, f14, f18) \n ";
        for(int i=0; i<testName.length; i++){

            if(firstore){
                itemId = visituid;
            }else{
                itemId = a+".";
            }

            if(normal[i]!="") // to avoid single quote error in normal
                normal[i] = normal[i].replace("'","''");

            if(i==0){
                comLogVal += "select '"+sqlText(itemId)+"' as item_id, '74.' as item_type, '"+F1 +"' as f1,  '" + testName[i].replace("'","''") +"' as f2, '" + val[i].replace("'","''") +"' as f3,  '" + normal[i] +"' as f4 , '3.' as f5,  '"+ sqlText(path)+"' as f6,  '"+sqlText(date)+"' as f9, '"+sqlText(patientId)+"' as f10, '"+sqlText(doctorId)+"' as f11, '"+note.replace("'","''") + "' as f12,  '"+ sqlText(visituid) +"' as f14, '"+sqlText(placeId)+"' as f18   \n";
            }else{


                if(firstore){
                    comLogVal += " UNION ALL SELECT '"+sqlText(visituid+i)+"' , '74.' , '"+F1 +"' ,  '" + testName[i].replace("'","''") +"' , '" + val[i].replace("'","''") +"',  '" + normal[i]+"', '3.',  '"+ sqlText(path)+"',  '"+sqlText(date)+"' as f9, '"+sqlText(patientId)+"' as f10, '"+sqlText(doctorId)+"' as f11, '"+note.replace("'","''") + "' as f12,  '"+ sqlText(visituid) +"' as f14, '"+sqlText(placeId)+"' as f18   \n";
                }else{
                    comLogVal += " UNION ALL SELECT '"+sqlText(itemId)+"' , '74.' , '"+F1 +"' ,  '" + testName[i].replace("'","''") +"' , '" + val[i].replace("'","''") +"',  '" + normal[i]+"', '3.',  '"+ sqlText(path)+"',  '"+sqlText(date)+"' as f9, '"+sqlText(patientId)+"' as f10, '"+sqlText(doctorId)+"' as f11, '"+note.replace("'","''") + "' as f12,  '"+ sqlText(visituid) +"' as f14, '"+sqlText(placeId)+"' as f18   \n";
                }


            }
            a++;
        }

        db.runStatement(comLogVal);


        // File cleanup runs only in Firestore mode when the path has changed; oldFileName must
        // then be non-null.
        if(!firstore)return;

        if(oldFileName.equals(path)) return;

        PendingFileRepository.deleteFilesExcept(oldFileName,path,ctx,db);
    }

    private static String sqlText(String value){
        // A null input returns null, and string concatenation then writes the letters null inside
        // the quotes.
        return value == null ? null : value.replace("'","''");
    }

    private static String quoteIdList(String ids){
        StringBuilder sb = new StringBuilder();
        for(String id : ids.split(",")){
            String v = id.trim();
            // Strips one pair of surrounding quotes; any quotes left inside are doubled by the
            // next step.
            if(v.length() >= 2 && v.startsWith("'") && v.endsWith("'"))
                v = v.substring(1, v.length() - 1);
            if(sb.length() > 0) sb.append(",");
            sb.append("'").append(v.replace("'","''")).append("'");
        }
        return sb.toString();
    }

}
