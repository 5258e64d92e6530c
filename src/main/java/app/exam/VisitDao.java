/*
 * Reads and writes medical visit rows and attribute pick-lists in the local SQL database through
 * DatabaseHelper, building SQL as text and doubling single quotes in the values it splices in. A
 * visit is one header row of item_type 71. plus child rows whose item_id extends the header's id
 * and whose item_type marks them as symptom (71.1.), vaccination (71.2.), test (71.3.) or
 * diagnosis (71.4.). Multi-value fields travel as strings joined by '~!~'. saveVisit and
 * updateVisit write the header and its children in one INSERT ... SELECT ... UNION ALL statement,
 * and when the cloud flag is set they also call VisitSync and PendingFileRepository. getVisits and
 * fillVisitFields rebuild JSON objects from the same rows, while getAttributeValue,
 * insertAttributes and markAttribute keep one entry per attribute set selected by setting f3 to
 * '1'.
 */
package app.exam;

import android.content.Context;

import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.data2.StringIds2;
import app.data2.StyleIds;
import com.melleza.firestore.PendingFileRepository;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data access object for medical visit records.
 */
public class VisitDao 
{
    /**
     * Helper given to the constructor; every query and statement in this class runs through it.
     */
    DatabaseHelper db;
    
    public VisitDao(DatabaseHelper ctx)
    {
        db = ctx;
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal, so it's becomes
     * it''s. Null comes back as null, and string concatenation then writes it as the text null.
     */
    private static String sqlText(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }
    
    public void deleteVisit(String id) 
    {
        // An empty id would turn the LIKE pattern into '%' and match every visit row, so the
        // method returns before building it.
        if(id.isEmpty()) return;
        // The trailing % removes the header and all its children in one statement: id 103. matches
        // 103. itself and also 103.1., 103.2. and so on.
        String sql = "delete from visits where item_id like '" + sqlText(id) + "%' ";
        db.runStatement(sql);
    }

    /**
     * Produces one UNION ALL branch of 16 values for the 16-column insert in saveVisit and
     * updateVisit. The values are the id, the type, the user stamp passed as date into F1, the
     * value into F2, and twelve SQL NULLs for the remaining columns.
     */
    private String buildVisitRow(String id, String type, String date, String value) //returns a union statement
    {
        // A null String concatenated into the text yields the bare word null, which SQL reads as
        // NULL.
        String quotes = null;
        return " UNION ALL SELECT  '" + sqlText(id) + "', '" + sqlText(type) + "', '" + sqlText(date) + "', '" + value.replace("'", "''") + "', "
                + quotes + ", " + quotes + ", " + quotes + ", " + quotes + 
                ", " + quotes + ",  \n " + quotes + ", " + quotes + 
                ", " + quotes + ", " + quotes + ", " + quotes + ", " 
                + quotes + ", " + quotes + " \n"; 
    }
        
    
    /**
     * Finds the first visit header recorded on the given visit date, then joins its diagnosis
     * children (71.4.) with '~!~', trimming each one. For example, children flu and cold give
     * flu~!~cold.
     */
    public String getDiagnosisText(String visitDate)
    {
        String sql = "select item_id from visits where item_type='71.' and f9='" + sqlText(visitDate) 
                + "' ";        
        String id = db.queryFirstString(sql);
        // An empty id from the lookup ends the method with an empty string before the child query
        // runs.
        if(id.isEmpty()) return "";
        
        String diag = "";
        sql = "select f2 diag from visits where item_id like '" + sqlText(id) + "%' and item_type='71.4.' ";
        
        JSONArray visits = db.queryToJsonArray(sql);
        for(int i = 0; i < visits.length(); i++)
        {
            try {
                JSONObject p = visits.getJSONObject(i);
                diag += diag.isEmpty() ? p.getString("diag").trim()
                                       : "~!~" + p.getString("diag").trim();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return diag;
    }
    
    /**
     * Returns the selected entry (f3='1') of the attribute set whose entry ids start with itemType
     * followed by at least one more character. Because of that extra character, the set's own
     * header row, whose id equals itemType, never matches.
     */
    public String getAttributeValue(Context ctx, String itemType)
    {
        String f = "select f2 from attributes where item_id like '" + sqlText(itemType) + "_%' and f3='1' ";
        String cat = db.queryFirstString(f);
        
        //default categories for medical visit
        if(cat.isEmpty())
        {  
            // When nothing is selected, sets 2., 3. and 4. are seeded from string resources before
            // the query runs again. For any other itemType nothing is inserted and the query
            // simply repeats.
            if(itemType.equals("2."))
            {
                String[] dotKat = ctx.getResources().getStringArray(StyleIds.attributeSet2Values);
                String recType = ctx.getString(StringIds2.attributeSet2Title);            
                insertAttributes(dotKat, "2.", recType);
            }
            if(itemType.equals("3."))
            {
                String[] dotKat = ctx.getResources().getStringArray(StyleIds.attributeSet3Values);
                String recType = ctx.getString(StringIds2.attributeSet3Title);            
                insertAttributes(dotKat, "3.", recType);
            }
            if(itemType.equals("4."))
            {
                String[] dotKat = ctx.getResources().getStringArray(StyleIds.attributeSet4Values);
                String recType = ctx.getString(StringIds2.attributeSet4Title);            
                insertAttributes(dotKat, "4.", recType);
            }
            // Re-reads after seeding. insertAttributes marks the first seeded value, so this
            // returns it.
            cat = db.queryFirstString(f); 
        }        
        return cat;
    }
    
    /**
     * Writes one INSERT ... SELECT ... UNION ALL statement: a header row with id itemType and the
     * set title in f2, then one row per value with id itemType + position + '.'. Only the first
     * value row gets f3='1'. For itemType 2. and values a and b, this gives rows 2., 2.1.
     * (selected, a) and 2.2. (b).
     */
    private void insertAttributes(String [] values, String itemType, String recType)
    {
        AppUtils b = new AppUtils();
        // Stamps f1 of every row with '~android@' followed by the current date string from
        // AppUtils.
        String v = "~android@" + b.getCurrentDateString();
        // Evaluates to 1^., the char '1' joined to the two strings; the header row below builds
        // the same text inline as its item_type.
        String f = '1' + "^" + ".";

        String sql = " INSERT INTO attributes(item_id, item_type, "
                + "F1, F2, F3) \n"
                + "select '" + sqlText(itemType) +"' as item_id, '" + '1' + "^" + "." + "' as item_type, "
                + "'" + sqlText(v) + "' as f1,  '" +  sqlText(recType) + "' as f2, " + null + "  as f3   \n"; 

        for(int i = 0; i < values.length; i++)
        {
            sql += "UNION ALL select '" + sqlText(itemType) + (i+1) + "." + "' as item_id, '" + f + "' as item_type, "
                    + "'" + sqlText(v) + "' as f1,  '" +  sqlText(values[i]) + "' as f2, " +  (i == 0 ? "'" + 1 + "' as f3" : null + "  as f3 ") + "   \n"; 
        }
        
        System.out.println("unit sql: " + sql);
        db.runStatement(sql);
    }
    
    /**
     * Collects the distinct values stored in visit children, sorted by type and then value, into
     * four lists in fixed order: symptoms (71.1.), vaccinations (71.2.), tests (71.3.) and
     * diagnoses (71.4.). The outer list always holds these four, any of which may be empty.
     */
    public ArrayList getAttributeLists() throws JSONException
    {
        ArrayList symptoms = new ArrayList();
        ArrayList vaccinations = new ArrayList();
        ArrayList tests = new ArrayList();
        ArrayList diagnoses = new ArrayList();
        
        String sql = "select distinct item_type, f2 exValue from visits p1 where item_type in('71.1.', '71.2.', '71.3.', '71.4.') order by item_type, f2 ";
        JSONArray jo = db.queryToJsonArray(sql);
        
        ArrayList result = new ArrayList();
        
        for(int i = 0; i < jo.length(); i++)
        {
            JSONObject psi = jo.getJSONObject(i);
            
            if(psi.getString("item_type").equals("71.1.")) symptoms.add(psi.getString("exValue"));
            if(psi.getString("item_type").equals("71.2.")) vaccinations.add(psi.getString("exValue"));
            if(psi.getString("item_type").equals("71.3.")) tests.add(psi.getString("exValue"));
            if(psi.getString("item_type").equals("71.4.")) diagnoses.add(psi.getString("exValue"));
        }
        
        result.add(symptoms);
        result.add(vaccinations);
        result.add(tests);
        result.add(diagnoses);
        return result;
    }
    
    /**
     * Moves the selection mark within an attribute set. It first clears f3 on any selected entry
     * under the itemType prefix, then sets f3='1' on the entries whose f2 equals v, and both
     * updates restamp f1. Run in the other order, the clearing step would also remove the new
     * mark. If no entry has f2 equal to v, the set is left with none selected.
     */
    public void markAttribute(String itemType, String v)
    {
        AppUtils b = new AppUtils();
        String date = b.getCurrentDateString();
        String user = "~android@" + date;
        String sql = "update attributes set f1='" + sqlText(user) + "', f3=" + null + "  where item_id like '" + sqlText(itemType) + "%' and f3='1' \n";
        db.runStatement(sql);
        sql = "update attributes set f1='" + sqlText(user) + "', f3='1'  where item_id like '" + sqlText(itemType) + "%' and f2='" + sqlText(v) + "' \n";
        db.runStatement(sql);
    }
        
     /**
      * Creates a visit. With isCloud, the id is the new Firestore document id from VisitSync;
      * otherwise it is the next local numeric id. The header and children are then inserted
      * locally in one statement, and for cloud visits imgUrl is passed to
      * PendingFileRepository.uploadFiles afterwards.
      */
     public void saveVisit(final String examReport, String patID, 
             String examDate, 
             String imgUrl, String symptoms, String diagnoses, String doctor, 
             String temp, String tempUnit, String weight, String weightUnit, String height, String heightUnit, String place, 
             String doctorName, String placeName, boolean isCloud, Context ctx)
     {
        AppUtils b = new AppUtils();
        String user = "~android@" + b.getCurrentDateString();
        
        // A unit is kept only when its measurement has a value, so an empty temperature never
        // stores a unit. The cleared units are also what goes to the cloud document.
        tempUnit = temp.isEmpty() ? "" : tempUnit;
        weightUnit = weight.isEmpty() ? "" : weightUnit;
        heightUnit = height.isEmpty() ? "" : heightUnit;  
        
        String id = "";
        if(isCloud)
        {
            id = VisitSync.createVisitDocument(examReport, patID, examDate, imgUrl, symptoms, diagnoses, doctor, 
                temp, tempUnit, weight, weightUnit, height, heightUnit, place, 
                doctorName, placeName, db);
        } else
        {
            // Local ids are integers with a trailing dot. Dots are stripped, the largest value is
            // taken (or 100 when there is none), and 1 is added: headers 101. and 102. give 103.,
            // and no rows give 101.. The pattern '71._%' needs a character after 71., so child
            // types such as 71.1. are excluded while header type 71. counts.
            int maxID = Integer.parseInt(db.queryFirstString("select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID  from visits where item_type not like '71._%'"));
            id = maxID + ".";
        }

        // Sixteen columns filled in order: item_id; item_type 71.; F1 user stamp; F2 report; f6
        // image url; f9 visit date; f10 patient; f11 doctor. Then come f12 to f17 (temperature,
        // weight and height with their units), f18 place, and f29 fixed at 3.. buildVisitRow's
        // child branches supply the same count.
        String sql = " INSERT INTO visits(item_id, item_type, "
                + "F1, F2, f6, f9, f10, "
                + "f11, f12, f13, f14, f15, f16, f17, f18 ,f29)   select "
                + "'" + sqlText(id) + "', '71.', '" + sqlText(user) + "', '" + examReport.replace("'", "''") + "', '" + sqlText(imgUrl) + "',  "
                + "'" + sqlText(examDate) + "', '" + sqlText(patID) + "', '" + sqlText(doctor) + "',  "
                + "'" + sqlText(temp) + "', '" + sqlText(tempUnit) + "', '" + sqlText(weight) + "', '" + sqlText(weightUnit) + "', '" + sqlText(height) + "', "
                + "'" + sqlText(heightUnit) + "',  '" + sqlText(place) + "', '3.'  \n";
        
        sql += buildSymptomRows(symptoms, diagnoses, id, user);
                
        db.runStatement( sql);
        
        if(isCloud)
        {
            PendingFileRepository.uploadFiles(imgUrl, ctx, db); 
        }
        
        
     }
     
    /**
     * Rewrites a visit by deleting its header and children and re-inserting them under the same
     * id, so children dropped from the form disappear and the rest are renumbered from 1. For
     * cloud visits the remote document is then replaced. When imgUrl differs from oldUrl,
     * deleteFilesExcept and uploadFilesExcept run with the two values in opposite order.
     */
    public void updateVisit(String itemId, String examReport,  
            String imgUrl, String examDate, String symptoms, String diagnoses,
            String patID, String doctor, 
            String temp, String tempUnit, String weight, String weightUnit, String height, String heightUnit, 
            String place, String doctorName, String placeName, boolean isCloud, Context ctx, String oldUrl) 
    {
        // An empty id would make the delete below match every visit row, so the method stops
        // first.
        if(itemId.isEmpty()) return;
        
        AppUtils b = new AppUtils();
        String user = "~android@" + b.getCurrentDateString();
        
        tempUnit = temp.isEmpty() ? "" : tempUnit;
        weightUnit = weight.isEmpty() ? "" : weightUnit;
        heightUnit = height.isEmpty() ? "" : heightUnit;      

        // Must run before the insert; otherwise the old header and child rows would remain beside
        // the new ones.
        String sql = "delete from visits where item_id like '" + sqlText(itemId) + "%' \n";
        db.runStatement(sql);

        sql = " INSERT INTO visits(item_id, item_type, "
                + "F1, F2, f6, f9, f10, "
                + "f11, f12, f13, f14, f15, f16, f17, f18 ,f29)   select "
                + "'" + sqlText(itemId) + "', '71.', '" + sqlText(user) + "', '" + examReport.replace("'", "''") + "', '" + sqlText(imgUrl) + "',  "
                + "'" + sqlText(examDate) + "', '" + sqlText(patID) + "', '" + sqlText(doctor) + "',  "
                + "'" + sqlText(temp) + "', '" + sqlText(tempUnit) + "', '" + sqlText(weight) + "', '" + sqlText(weightUnit) + "', '" + sqlText(height) + "', "
                + "'" + sqlText(heightUnit) + "',  '" + sqlText(place) + "', '3.'  \n";
        
        sql += buildSymptomRows(symptoms, diagnoses, itemId, user);
                
        db.runStatement( sql);
        
        // Local-only visits are finished once the database rows are rewritten.
        if(!isCloud) return;
        
        VisitSync.updateVisitDocument(ctx, itemId, examReport,
            imgUrl, examDate, symptoms, diagnoses, 
            doctor, temp, tempUnit, weight, weightUnit, height, heightUnit, 
            place, doctorName, placeName, db);
        
        
        // Identical url text means no file work is done.
        if(oldUrl.equals(imgUrl)) return;
        
        PendingFileRepository.deleteFilesExcept(oldUrl, imgUrl, ctx, db);
        PendingFileRepository.uploadFilesExcept(imgUrl, oldUrl, ctx, db);

    }
    
    /**
     * Turns the '~!~'-joined symptom and diagnosis strings into UNION ALL child rows under id.
     * Symptoms are numbered first and the count continues into diagnoses, while empty pieces are
     * skipped without using a number. For id 103., symptoms a~!~~!~b and diagnoses c give 103.1.
     * (71.1., a), 103.2. (71.1., b) and 103.3. (71.4., c). If both strings are empty, the result
     * is empty and only the header is inserted.
     */
    private String buildSymptomRows(String symptoms, String diagnoses,  String id, String user)
    {
        int sInd = 1;
        String sql = "";
        
        if(!symptoms.isEmpty())
        {
            String[] sy = symptoms.split("~!~");
            for(int i = 0; i < sy.length; i++)
            {
                if(!sy[i].isEmpty())
                {
                    sql += buildVisitRow(id + sInd + ".", "71.1.", user, sy[i]);
                    sInd++;
                }
            }
        }
        
      
        
        if(!diagnoses.isEmpty())
        {
            String[] sy = diagnoses.split("~!~");
            for(int i = 0; i < sy.length; i++)
            {
                if(!sy[i].isEmpty())
                {
                    sql += buildVisitRow(id + sInd + ".", "71.4.", user, sy[i]);
                    sInd++;
                }
            }
        }
        
        return sql;
    }
     
    /**
     * Adds the vitals and four '~!~'-joined child lists to a visit object that already has examID.
     * The header row is read by exact id and the children by prefix. getJSONObject(0) throws
     * JSONException when no row has that id.
     */
    public void fillVisitFields(JSONObject p) throws JSONException
    {
        String itemId = p.getString("examID");
        
        String sql = "select f12, f13, f14, f15, f16, f17 from visits where item_id='" + sqlText(itemId) + "'";
        JSONArray visits = db.queryToJsonArray(sql);
        JSONObject q = visits.getJSONObject(0);
        p.put("temp", q.getString("f12"));        
        p.put("tempUnit", q.getString("f13"));        
        p.put("weight", q.getString("f14"));        
        p.put("weightUnit", q.getString("f15"));        
        p.put("height", q.getString("f16"));        
        p.put("heightUnit", q.getString("f17")); 
        
        // Preset so all four keys exist even for a visit with no children, because the puts inside
        // the loop run only when child rows come back.
        p.put("symCol", "");        
        p.put("vacCol", "");        
        p.put("allCol", "");        
        p.put("diaCol", "");
        
        // The underscore needs at least one character after the id, so the header row itself is
        // not returned.
        sql = "select item_type, f2 from visits where item_id like '" + sqlText(itemId) + "_%'";
        JSONArray symptoms = db.queryToJsonArray(sql);
        String symCol = "";
        String vacCol = "";
        String allCol = "";
        String diaCol = "";
        for(int i = 0; i < symptoms.length(); i++)
        {
            q = symptoms.getJSONObject(i);
            
            String tip = q.getString("item_type");
            String exValue = q.getString("f2");
            
            if(tip.equals("71.1.")) 
            {
                symCol += symCol.equals("") ? exValue : "~!~" + exValue;
            }     
            if(tip.equals("71.2.")) 
            {
                vacCol += vacCol.equals("") ? exValue : "~!~" + exValue;
            } 
            if(tip.equals("71.3.")) 
            {
                allCol += allCol.equals("") ? exValue : "~!~" + exValue;
            } 
            if(tip.equals("71.4.")) 
            {
                diaCol += diaCol.equals("") ? exValue : "~!~" + exValue;
            }
            
            p.put("symCol", symCol);        
            p.put("vacCol", vacCol);        
            p.put("allCol", allCol);        
            p.put("diaCol", diaCol);
        }
    }

    /**
     * Lists a patient's visit headers, newest visit date first, each expanded by fillVisitFields
     * and wrapped alone in a one-element JSONArray. Doctor and place names come from subqueries on
     * persons and places by f11 and f18. f6 is returned twice, as imgUrl and as oldImgUrl.
     */
    public ArrayList getVisits(String patientID, String from, String to) throws JSONException 
    {
        String sql = "select item_id examID, f1, f2 examRep, f6 imgUrl, f6 oldImgUrl, f9 visitDate, "
        + " f10 patientID, f11 doctorID, f12 temp, f13 tempUnit, f14 weight, f15 weightUnit, f16 height, f17 heightUnit, f18 placeId, "
        + "(select f2 from persons where item_id=p1.f11) doctorName, "
        + "(select f2 from places where item_id=p1.f18) placeName "
        + "from visits p1 where item_type='71.' and f10 = '" + sqlText(patientID) + "' ";
        
        // The range applies only when from is non-empty. Both bounds are split on '/' as day,
        // month and year, then rebuilt as year-month-day for SQLite's date(), and BETWEEN includes
        // both ends.
        if(!from.equals(""))
        {
            String [] fr = from.split("/");
            String [] t = to.split("/");
                // f9 is read as dd/mm/yyyy by character position (year from 7, month from 4, day
                // from 1) and joined into yyyy-mm-dd. As a result, BETWEEN and the ORDER BY below
                // compare calendar dates rather than raw text.
                String sql2 = " and date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || "
                + "substr(f9, 1, 2)) BETWEEN date('" + sqlText(fr[2]) + "-" + sqlText(fr[1]) + "-" + sqlText(fr[0]) + "') and "
                + "date('" + sqlText(t[2]) + "-" + sqlText(t[1]) + "-" + sqlText(t[0]) + "')";

                sql = sql + sql2;
            }

        sql = sql + "order by date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) desc";
        
        JSONArray visits = db.queryToJsonArray(sql);
        ArrayList result = new ArrayList();
        
        if(visits.length() == 0) return result;
        
        for(int i = 0; i < visits.length(); i++)
        {
            JSONObject p = visits.getJSONObject(i);
            fillVisitFields(p);
            JSONArray q = new JSONArray();
            q.put(p);
            result.add(q);
        }
        
        return result;
    }
     
}
