/*
 * Builds Firestore visit documents from the same form values VisitDao stores, and turns visit maps
 * into local SQL. createVisitDocument gets a new document id, fills a map with the header fields
 * plus symptom and diagnosis lists split on '~!~', and passes it to
 * FirestoreSyncer.createDocument. It returns the id, which VisitDao.saveVisit uses as the local
 * item_id. updateVisitDocument builds a similar map keyed by 'id' for replaceDocument.
 * syncVisitMap takes a map with item_id, user fields, upload_time and optional lists, and writes
 * header and child rows through DatabaseHelper using buildSaveSql and buildVisitRow.
 */
package app.exam;

import android.content.Context;

import com.melleza.firestore.FirestoreSyncer;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class VisitSync 
{
    // the first row opens the insert statement, the following rows are appended as unions
    private static String buildVisitRow(String id, String type, String f1, String value, boolean first,
            String userEmail, String unitId, String userId, Long uploadTime)
    {
        // Every text argument is escaped. uploadTime is concatenated as a number, or as the text
        // null when it is null, always inside quotes. The eight selected values line up with the
        // eight columns named in the first branch, so later UNION ALL branches depend on that same
        // order.
        String escaped = value.replace("'", "''");
        id = sqlText(id);
        type = sqlText(type);
        f1 = sqlText(f1);
        userEmail = sqlText(userEmail);
        userId = sqlText(userId);
        unitId = sqlText(unitId);
        return first ? "INSERT INTO visits(item_id, item_type, f1, f2, upload_time, user_email, user_id, unit_id)   select '"
                + id + "', '" + type + "', '" + f1 + "', '" + escaped + "', '" + uploadTime + "', '" + userEmail
                + "', '" + userId + "', '" + unitId + "' \n"
                : " UNION ALL SELECT  '" + id + "', '" + type + "', '" + f1 + "', '" + escaped + "', '" + uploadTime
                + "', '" + userEmail + "', '" + userId + "', '" + unitId + "' \n";
    }

    /**
     * Same quote doubling as in VisitDao; null stays null.
     */
    private static String sqlText(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

        /**
         * All values are written as quoted text. On insert, String.valueOf turns a null value into
         * 'null'. On update, String.valueOf does the same. The update path also writes item_id
         * into the SET list and uses it as the WHERE key.
         */
        private static String buildSaveSql(Map insertFields, String tableName, boolean update)
    {
        String query = "";
        String s1 = "";
        String s2 = "";
        String s = "";
        int j = 0;
        
        if(!update) //insert
        {
            s1 = "(";
            s2 = " values(";

            // Column and value lists are built in the same pass, so they stay aligned in the map's
            // iteration order, and j only decides whether a comma comes first. A map with item_id
            // X and f2 r becomes insert into T (item_id, f2) values('X', 'r'), with the pairs in
            // whatever order the map yields.
            for(Map.Entry entry : ((Set<Map.Entry>) insertFields.entrySet())) 
            {
                s1 += j == 0 ? (String) entry.getKey() : ", " + (String) entry.getKey();
                String value = String.valueOf(entry.getValue()).replace("'", "''");
                s2 += j == 0 ? "'" + value + "'" : ", '" + value + "'";
                j++;
            }
            
            s1 += ")";
            s2 += ")";
            query = "insert into " + tableName + " " + s1 + " " + s2 + "";      
        } else //update
        {
            // item_id must be present, since toString on a missing key throws
            // NullPointerException.
            String id = insertFields.get("item_id").toString();
            for(Map.Entry entry : ((Set<Map.Entry>) insertFields.entrySet())) 
            {
                String key = (String) entry.getKey();
                String value = String.valueOf(entry.getValue());
                value = value.replace("'", "''");
                
                s += j == 0 ? key + "='" + value + "'" : ", " + key + "='" + value + "'";
                j++;
            }
            
            // The statement ends with a semicolon and newline, as does the delete it is batched
            // with in syncVisitMap.
            query = "update " + tableName + " set " + s + "  where item_id='" + sqlText(id) + "'; \n";
        }
        
        return query;
    }
    
    /**
     * When update is false, the header is inserted and then the children. When it is true, the
     * children are deleted, the header is updated and the children are re-inserted, all in one
     * batch. The children get ids id + n, numbered through symptoms and then diagnoses.
     */
    public static void syncVisitMap(String tableNameVisits, Map sourceMap, DatabaseHelper db, boolean update)
    {
            // All four identity fields must be present because toString on a missing key throws.
            // upload_time must be a Long or null because of the cast.
            String id = sourceMap.get("item_id").toString();
            String user_email = sourceMap.get("user_email").toString();
            String unit_id = sourceMap.get("unit_id").toString();
            String user_id = sourceMap.get("user_id").toString();
            Long upload_time = (Long) sourceMap.get("upload_time");
            String sql1 = "";
            int sInd = 1;

            
            // Child ids are the header id with a counter appended and no separator or trailing
            // dot, counting symptoms and then diagnoses. For item_id X, two symptoms and one
            // diagnosis give X1 and X2 (71.1.) and X3 (71.4.). Empty list entries become rows too.
            // sql1.isEmpty() lets the first child row open the INSERT, and the rest join it by
            // UNION ALL.
            if(sourceMap.containsKey("symptoms"))
            {
                List<String> symptoms = (List<String>) sourceMap.get("symptoms");
                
                for(int j = 0; j < symptoms.size(); j++)
                {
                    sql1 += buildVisitRow(id + sInd, "71.1."
                       , sourceMap.get("f1").toString(), symptoms.get(j), sql1.isEmpty(), user_email, 
                       unit_id, user_id, upload_time);
                    
                    sInd++;
                }
                
                // Removed from the caller's map so buildSaveSql does not write the list as a
                // header column; the caller's map no longer holds it afterwards.
                sourceMap.remove("symptoms");
            }

            if(sourceMap.containsKey("diagnoses"))
            {
                List<String> diagnoses = (List<String>) sourceMap.get("diagnoses");
                
                for(int j = 0; j < diagnoses.size(); j++)
                {
                    sql1 += buildVisitRow(id + sInd, "71.4."
                       , sourceMap.get("f1").toString(), diagnoses.get(j), sql1.isEmpty(), user_email, 
                       unit_id, user_id, upload_time);
                    
                    sInd++;
                }
                
                sourceMap.remove("diagnoses");
            }
            
            // Built after both removals, so the header statement holds only the remaining scalar
            // fields.
            String sql2 = buildSaveSql(sourceMap, tableNameVisits, update);
            
            if(!update) //insert
            {
                // Without children, only the header statement runs. Otherwise the batch inserts
                // the header first and the children after it.
                if(sql1.isEmpty())
                {
                    db.runStatement(sql2);
                } else
                {
                    db.executeBatch(new String[]{sql2, sql1});
                }
            } 
           else //update
           {
               // '_%' matches only ids longer than id, so the children are removed and the header
               // survives for the update that follows.
               String del = "delete from visits where item_id like '" + sqlText(id) +  "_%'; \n";
               System.out.println("delsql=" + del);
               System.out.println("saveSql=" + sql2);
               System.out.println("remSql=" + sql1);
               // Children are re-inserted last, after the header update; with no children the
               // batch ends at the update.
               db.executeBatch(sql1.isEmpty() ? new String[]{del, sql2} : new String[]{del, sql2, sql1});
           }
    }
        
    
    /**
     * document() produces a reference with a generated id without writing anything, and
     * createDocument then writes the map. f1 takes AppUtils.getTodayDate(), and actDate takes the
     * visit date passed through AppUtils.parseDate alongside the text kept in f9. Lists are added
     * only for non-empty strings, so a visit with no symptoms has no symptoms field.
     */
    public static String createVisitDocument(String exValue, String patID, String visitDate, String imgUrl, 
            String symptoms, String diagnoses, String doctor, String temp, String tempUnit, 
            String weight, String weightUnit, String height, String heightUnit, String place, 
            String doctorName, String placeName, DatabaseHelper db)
    {
        DocumentReference d1 = FirebaseFirestore.getInstance().collection("visits").document();
        String id = d1.getId(); 
        
        Map<String, Object> data1 = new HashMap<>(); 
        data1.put("item_id", id);
        data1.put("item_type", "71."); 
        data1.put("f1", AppUtils.getTodayDate());
        data1.put("f2", exValue);
        data1.put("f6", imgUrl);
        data1.put("f9", visitDate);
        data1.put("actDate", AppUtils.parseDate(visitDate));
        data1.put("f10", patID);
        data1.put("f11", doctor);  
        data1.put("f12", temp);
        data1.put("f13", tempUnit);
        data1.put("f14", weight);
        data1.put("f15", weightUnit);
        data1.put("f16", height);
        data1.put("f17", heightUnit);
        data1.put("f18", place);   
        data1.put("doctor", doctorName);
        data1.put("place", placeName);
        
        if(!symptoms.isEmpty())
            data1.put("symptoms", Arrays.asList(symptoms.split("~!~")));
        
        if(!diagnoses.isEmpty())
            data1.put("diagnoses", Arrays.asList(diagnoses.split("~!~")));
        
        FirestoreSyncer fs = new FirestoreSyncer(db);
        fs.createDocument(d1, data1);

        return id;        
    }
    
    /**
     * Unlike createVisitDocument, this map carries the id under 'id' and omits item_type and the
     * patient field f10. An empty symptoms or diagnoses string becomes FieldValue.delete(),
     * Firestore's marker for removing that field, so a cleared list is dropped rather than left as
     * before.
     */
    public static void updateVisitDocument(Context ctx, String id,  
            String exValue, String imgUrl, String visitDate, String symptoms, String diagnoses,
            String doctor, String temp, String tempUnit, String weight, String weightUnit, String height, 
            String heightUnit, String place, String doctorName, String placeName, DatabaseHelper db)
    {
        Map<String, Object> data1 = new HashMap<>(); 
        data1.put("id", id);
        data1.put("f1", AppUtils.getTodayDate());
        data1.put("f2", exValue);
        data1.put("f6", imgUrl);
        data1.put("f9", visitDate);
        data1.put("actDate", AppUtils.parseDate(visitDate));
        data1.put("f11", doctor);  
        data1.put("f12", temp);
        data1.put("f13", tempUnit);
        data1.put("f14", weight);
        data1.put("f15", weightUnit);
        data1.put("f16", height);
        data1.put("f17", heightUnit);
        data1.put("f18", place);   
        data1.put("doctor", doctorName);
        data1.put("place", placeName);
        
        if(!symptoms.isEmpty())
            data1.put("symptoms", Arrays.asList(symptoms.split("~!~")));
        else
            data1.put("symptoms", FieldValue.delete());
        
        if(!diagnoses.isEmpty())
            data1.put("diagnoses", Arrays.asList(diagnoses.split("~!~")));
        else
            data1.put("diagnoses", FieldValue.delete());
        
        FirestoreSyncer fs = new FirestoreSyncer(db);
        fs.replaceDocument(data1, "visits", null, 0);
    }

}
