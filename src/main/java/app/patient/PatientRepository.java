/*
 * Builds SQL over the patients, visits, appoint and persons tables and a unit table whose
 * item_type codes split its rows: '10.' holds prompt counters, '14.' subscription entries and
 * '15.' the free-trial record. Lists come back as JSONArray from queryToJsonArray, and single
 * values come from queryFirstString, whose result is compared with "" to detect that no row
 * exists. Text inputs have single quotes doubled before they are spliced into SQL. Item ids are
 * stored as digits followed by a dot. The free-tier checks count patients against freeLimit, and
 * getPromptState and setPromptValue keep the counters that RatingPrompt reads.
 */
package app.patient;

import android.text.TextUtils;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientRepository {


    /**
     * Creates the '10.' settings row with f2, f3 and f4 set to '1', so each counter starts at 1.
     * The new id strips dots from existing ids and adds one to the largest; with ids '3.' and
     * '12.' the max is 12, so the row gets '13.'.
     */
    private void insertSettingsRow(DatabaseHelper dbHelper) {
        // F1 gets "~android@" plus today's date, the same stamp written by setPromptValue,
        // markFinished and insertFreeTime.
        String dat1 = "~android@" + AppUtils.getTodayDate();
        String       stmt;
        stmt = " INSERT INTO unit(item_id, item_type, F1, F2, f3, f4)  \n" +
        " VALUES('" +Integer.parseInt(dbHelper.queryFirstString(
        "select ifnull( max(cast(replace(item_id, '.', '') as int)), 0)+1 new_ID  from unit; ")) +
                        ".', '10.', '" + dat1 + "', '1', '1', '1') \n";
        dbHelper.runStatement(stmt);
        dbHelper.close();
    }


    /**
     * The same limit of 10 feeds both exceedsFreeLimit, which tests with >, and hasReachedLimit,
     * which tests with >=.
     */
    public static int freeLimit(){
        int freeLimit =  10;
        return freeLimit;
    }

    /**
     * Returns true when any '14.' row has one of the four listed plan names in f2.
     */
    private boolean hasSubscription(DatabaseHelper dbHelper) {
        String r = dbHelper.queryFirstString(
                "select item_id from unit where item_type='14.' "+
                "and f2 in('cloud_storage_for_doctors', 'cloud_storage_for_persons', "+
                "'local_subscription_for_persons', "+
                        "'unlimited_data_subscription') ");

        return (!r.equals(""));
    }

    /**
     * Returns true only for strictly more than 10 patients, so 11 gives true and 10 gives false.
     * As a side effect, the first time the limit is exceeded and no '15.' row exists yet, a trial
     * row is inserted, which records the trial start date.
     */
    public boolean exceedsFreeLimit(DatabaseHelper dbHelper1){
        boolean exceedsFreeLimit;
        int freeLimit = freeLimit();

        int r = Integer.parseInt(dbHelper1.queryFirstString(
                "select count(*) from patients"));
        if(r > freeLimit){
            exceedsFreeLimit = true;
            // r is reused here as a flag: 0 means no trial row, 1 means one exists.
            r = dbHelper1.queryFirstString(
                    "select f2 freeTime from unit where item_type='15.'").equals("") ? 0 : 1;
            if(r == 0){
                insertFreeTime(dbHelper1);
            }
        }
        else
            exceedsFreeLimit = false;
        return exceedsFreeLimit;
    }

    /**
     * Reads cross-session prompt state (how many times user viewed the rate/share prompts).
     */
    public JSONObject getPromptState(DatabaseHelper dbHelper) throws JSONException{
        // Uses column names from DB and returns a JSON with keys rate/tellFriend/primSub
        JSONObject jsonObject = new JSONObject();
        // The ifnull turns a NULL f4 into '1'. The call returns "true" for a key only when its
        // counter has reached its threshold (33 for rate, 50 for tellFriend, 10 for primSub). A
        // counter of -1 means disabled and gives "false". Any other value below the threshold is
        // incremented and stored, so the prompt becomes due only after repeated calls.
        String q =
                "select f2 rate, f3 tellFriend, ifnull(f4, '1') primSub from unit where item_type='10.'";
        JSONArray jsonArray = dbHelper.queryToJsonArray(q);

        // With no settings row, one is created and nothing is reported as due on this call.
        if(jsonArray.length() == 0){
            insertSettingsRow(dbHelper);
            jsonObject.put("rate", "false");
            jsonObject.put("tellFriend", "false");
            jsonObject.put("primSub", "false");
            return jsonObject;
        }
        JSONObject jsonObject1 = jsonArray.getJSONObject(0);
        // An empty tellFriend counts as 0 from here on.
        if(jsonObject1.getString("tellFriend").isEmpty()){
            jsonObject1.put("tellFriend", "0");
        }
        // An empty primSub becomes -1 and is stored if a subscription row exists. Otherwise it is
        // treated as 0 for this call only and is written as 1 by the increment below.
        if(TextUtils.isEmpty(jsonObject1.getString("primSub"))){
            if (hasSubscription(dbHelper)) {
                setPromptValue(dbHelper, -1, "primSub");
                jsonObject1.put("primSub", "-1");
            }
            else
                jsonObject1.put("primSub", "0");
        }
        // These "false" values for -1 counters are final, because each threshold block below skips
        // a -1 counter.
        if (jsonObject1.getString("rate").equals("-1"))
            jsonObject.put("rate", "false");
        if (jsonObject1.getString("tellFriend").equals("-1"))
            jsonObject.put("tellFriend", "false");
        if (jsonObject1.getString("primSub").equals("-1"))
            jsonObject.put("primSub", "false");

        // rate and tellFriend must be numeric or NumberFormatException propagates, while an
        // unparsable primSub silently becomes 0.
        int rate = Integer.parseInt(jsonObject1.getString("rate"));
        int tellFriend = Integer.parseInt(jsonObject1.getString("tellFriend"));
        int primSub = 0;
        try {
            primSub =
                    Integer.parseInt(jsonObject1.getString("primSub")+"");
        } catch(Exception ignored){}

        // we need to show the rate button if the rating status
        // of f2 is not -1
        if (!jsonObject1.getString("rate").equals("-1")) {
            // Example: a stored 32 is written as 33 and reported "false"; on the next call 33 is
            // not below the threshold, so "true" is returned.
            if(rate < 33){
                rate = rate +1;
                setPromptValue(dbHelper, rate, "rate");
                jsonObject.put("rate", "false");
            }
            else
                jsonObject.put("rate", "true");
        }

        if (!jsonObject1.getString("tellFriend").equals("-1")) {
            if (tellFriend < 50) {
                tellFriend = tellFriend + 1;
                setPromptValue(dbHelper, tellFriend, "tellFriend");
                jsonObject.put("tellFriend", "false");
            }
            else
                jsonObject.put("tellFriend", "true");
        }

        if (!jsonObject1.getString("primSub").equals("-1")) {
            if (primSub < 10) {
                primSub = primSub + 1;
                setPromptValue(dbHelper, primSub, "primSub");
                jsonObject.put("primSub", "false");
            }
            else
                jsonObject.put("primSub", "true");
        }
        return jsonObject;
    }

    /**
     * Removes the patient row, visits whose f10 matches, '7.' visits whose f3 matches, and
     * appointments whose f8 matches. Unlike getPatient, no dot is appended here, so the id must
     * already be in stored form.
     */
    public void deletePatient(String patient_Id , DatabaseHelper dbHelper2){
        patient_Id = patient_Id.replace("'", "''");
        dbHelper2.runStatement( "delete from patients  "+
                        "where item_id='" + patient_Id + "' \n");
        dbHelper2.runStatement( "delete from visits where "+
                "  f10='" + patient_Id + "'  \n");
        dbHelper2.runStatement( "delete from visits where "+
                "item_type='7.' and f3='" +
                patient_Id + "'  \n");
        dbHelper2.runStatement( "delete from appoint where "+
                "f8='" + patient_Id + "' \n");

    }

    /**
     * Inserts the '15.' trial row with today's date in F2 as the start date that getStartDate and
     * isTrialExpired read, using the same next-id scheme as insertSettingsRow.
     */
    private void insertFreeTime(DatabaseHelper dbHelper12) {
        String stmt;
        String dat1 = "~android@" + AppUtils.getTodayDate();
        stmt = " INSERT INTO unit(item_id, item_type, F1, F2)  \n" +
        " VALUES('" +Integer.parseInt(dbHelper12.queryFirstString(
                "select ifnull( max(cast(replace(item_id, '.', '') as int)), 0)+1 new_ID  from unit; ")) +
                        ".', '15.', '" + dat1 + "', '"+ AppUtils.getTodayDate()+"') \n";
        dbHelper12.runStatement(stmt);
    }


    /**
     * Sets f3 to '1' on every '15.' row; isTrialExpired treats any non-empty f3 as an expired
     * trial.
     */
    public void markFinished(DatabaseHelper dbHelper22){
        String nStatement = "update unit set "+
                "f1='"+
                "~android@" + AppUtils.getTodayDate()+
                "', "+
                "f3='1'"+
                " where item_type='15.'";
        dbHelper22.runStatement(nStatement);
    }

    /**
     * An all-digit number gets the stored trailing dot, so "42" looks up "42.". A value already
     * ending in a dot, such as "42.", fails the digit pattern and is used unchanged.
     */
    public JSONArray getPatient(String pNumber, DatabaseHelper dbHelper1) {
        pNumber = pNumber.replace("'", "''");
        String query =
                "select item_id id, f2 name, f3 age, f4 ageUnit, f6 imgUrl, f5 address, f11 notes, "+
                        " f12 gender, f13 phoneNo, f14 email, f15 addressLatLng, f18 number, f19 birthDate, "+
                        " f20 bloodType, f21 insNo, f22 ssnCardPath "+
                        " from patients "+
                        "  where item_id='" + (pNumber.matches("^[0-9]*$") ? pNumber + "." : pNumber) + "' "+
                        " order by f2";

        return dbHelper1.queryToJsonArray(query);
    }

    /**
     * Returns "" when no trial row exists, which RatingPrompt uses to decide whether a rating
     * prompt may be shown.
     */
    public String getStartDate(DatabaseHelper dbHelper12) {
        return dbHelper12.queryFirstString(
                "select f2 stDate from unit where item_type='15.'");
    }


    /**
     * The patientID column echoes the input with dots removed, while the f3 filter uses it with
     * dots kept. An empty pNumber returns every '7.' visit, and f11 is replaced by the matching
     * persons row's f2.
     */
    public JSONArray getVisits(String pNumber, DatabaseHelper dbHelper1) {
         pNumber = pNumber.replace("'", "''");
         String query =
                "select distinct p1.item_id visitID, p1.f2 visitDate, p1.f7 visitTime, f6 visitType, "+
                        "cast(REPLACE(p1.item_id, '.', '') as int) vID, '" +
                        pNumber.replace(".", "")+
                        "' patientID, (select f2 from persons where item_id=p1.f11) f11, f18 "
                        +" from Visits  p1 where \n"+
                        " p1.item_type='7.' ";

        if(!pNumber.isEmpty())
            query = query + "  and p1.f3='" + pNumber + "'  ";

        // Ids are sorted numerically with dots stripped, so '12.' comes before '9.' in descending
        // order.
        query = query +
                " order by cast(REPLACE(p1.item_id, '.', '') as int) desc \n";
        return dbHelper1.queryToJsonArray(query);
    }

    /**
     * Uses >=, so at exactly 10 patients this returns true while exceedsFreeLimit still returns
     * false.
     */
    public boolean hasReachedLimit(DatabaseHelper dbHelper1) {
        boolean hasReachedLimit;
        int freeLimit = freeLimit();

        int r = Integer.parseInt(dbHelper1.queryFirstString(
                "select count(*) from patients"));
        if(r >= freeLimit){
            hasReachedLimit = true;
        }
        else
            hasReachedLimit = false;
        return hasReachedLimit;
    }

    public boolean hasNoPatients(DatabaseHelper dbHelper1) {
        boolean hasNoRecords;
        // An empty first item_id means the patients table has no rows.
        int r = dbHelper1.queryFirstString("select item_id from patients limit 1").isEmpty() ? 1 : 0;
        if(r == 1)
            hasNoRecords = true;
        else
            hasNoRecords = false;
        return hasNoRecords;
    }

    /**
     * An empty name applies no filter. A name that is all digits after trimming is matched against
     * phone f13, and anything else is matched against name f2. Results are sorted by name.
     */
    public JSONArray searchPatients(String name, DatabaseHelper dbHelper1){

        name = name.replace("'", "''");

        String query2 =
                "select item_id id, f2 name, f3 age, f4 ageUnit, f6 imgUrl, f5 address, f11 notes, "+
                " f12 gender, f13 phoneNo, f14 email, f15 addressLatLng, f18 number, f19 birthDate, "+
                " f20 bloodType, f21 insNo, f22 ssnCardPath "+
                " from patients "+
                "  "+
                (TextUtils.isEmpty(name) ? ""
                        : name
                        .trim()
                        .matches("^[0-9]*$") ?
                            "where f13 like "+"'%"+name+"%'  " :
                            "where f2 like  "+"'%"+name+"%'  ") +
                " order by f2";
        System.out.println(query2);
        return dbHelper1.queryToJsonArray(query2);
    }

    public JSONArray queryPatientList(String name,
                                      String search_tab_view, String st_date, String end_date,
                                      DatabaseHelper dbHelper2, String diagName){

        name = name.replace("'", "''");
        String where = "";

        boolean isTab5 = search_tab_view.equals("appoint");

        // All-digit input is taken as a phone number and searched in f13, otherwise in the name
        // column f2.
        String locPhone = (name.trim().matches("^[0-9]*$")) ? "p1.f13" : "p1.f2";

        // search_tab_view picks the column: nameId, appoint, visit and diagnosis use the
        // phone-or-name choice above, mobile uses the phone column f13 and patientNo uses the
        // number column f18.
        String field = (((search_tab_view.equals("nameId")) || search_tab_view.equals("appoint") ||
                search_tab_view.equals("visit")) || search_tab_view.equals("diagnosis")) ? locPhone : "";
        field = search_tab_view.equals("mobile") ? "p1.f13" : field;
        field = search_tab_view.equals("patientNo") ? "p1.f18" : field;


        if(TextUtils.isEmpty(name))
            where = "";
        else
            where = where + " where " +
             field + " like '%" + name + "%' ";

        String join = "";
        // For appoint, visit and diagnosis, st_date and end_date must be dd/MM/yyyy with three
        // parts, or indexing dsd[2] throws. Stored dd/MM/yyyy values are rebuilt by substr into
        // yyyy-MM-dd so that date() can compare them, and BETWEEN includes both ends.
        if(search_tab_view.equals("appoint")){
            String[] dsd = st_date.replace("'", "''").split("/");
            String[] ddd = end_date.replace("'", "''").split("/");
            where = (where.isEmpty() ? " where " : where + " and ")
                + "date(substr(p2.f2, 7, 4) || '-' || substr(p2.f2, 4, 2) || '-' || substr(p2.f2, 1, 2)) "+
                        " BETWEEN "+
                        " date('" + dsd[2] +"-"+dsd[1]+"-"+dsd[0]+"') "+
                        "and date('" + ddd[2] +"-"+ddd[1]+"-"+ddd[0]+"')";

            // Appointments join on f8, so a patient is listed once per distinct appointment date
            // and time because those columns are selected.
            join = " inner join appoint p2 "+
                    "on p1.item_id=p2.f8 ";
        }

        if(search_tab_view.equals("visit")){
                System.out.println("sd = "+st_date);
                System.out.println("ed = "+end_date);
            String[] dsd = st_date.replace("'", "''").split("/");
            String[] ddd = end_date.replace("'", "''").split("/");
            where = (where.isEmpty() ? " where " : where + " and ")
                    + "date(substr(p2.f2, 7, 4) || '-' || substr(p2.f2, 4, 2) || '-' || substr(p2.f2, 1, 2)) "+
                    " BETWEEN "+
                    " date('" + dsd[2] +"-"+dsd[1]+"-"+dsd[0]+"') "+
                    "and date('" + ddd[2] +"-"+ddd[1]+"-"+ddd[0]+"')";

            // Visits join on f3, matching the '7.' visit rows that getVisits reads.
            join = " inner join visits p2 "+
                    "on p1.item_id=p2.f3 ";
        }

        // Diagnosis rows are '71.' visits joined on f10. They are paired with '71.4.' rows whose
        // item_id starts with the parent's id and whose f2 equals diagName, and the date is taken
        // from the parent's f9.
        if(search_tab_view.equals("diagnosis")){
            String[] dsd = st_date.replace("'", "''").split("/");
            String[] ddd = end_date.replace("'", "''").split("/");
            join = " inner join visits p2 "+
                    "on p1.item_id=p2.f10  "+
                    " inner join visits p3 "+
                    "on p3.item_id like p2.item_id||'%'  ";
            where = where.isEmpty() ? " where p2.item_type='71.'  " :
                    where + " and p2.item_type='71.' ";


            where = where+"and date(substr(p2.f9, 7, 4) || '-' || substr(p2.f9, 4, 2) || '-' || substr(p2.f9, 1, 2)) "+
                    " BETWEEN "+
                    " date('" + dsd[2] +"-"+dsd[1]+"-"+dsd[0]+"') "+
                    "and date('" + ddd[2] +"-"+ddd[1]+"-"+ddd[0]+"') and p3.item_type='71.4.' and "+
                    "p3.f2='" + diagName.replace("'", "''") + "' ";

        }

        // distinct collapses duplicate rows produced by the joins when the selected columns are
        // identical.
        String query =
                "select distinct p1.item_id id, p1.f2 name, p1.f3 age, p1.f4 ageUnit, p1.f6 imgUrl, p1.f5 address, p1.f11 notes, "+
                        " p1.f12 gender, p1.f13 phoneNo, p1.f14 email, p1.f15 addressLatLng, p1.f18 number, p1.f19 birthDate, "+
                        " p1.f20 bloodType, p1.f21 insNo, p1.f22 ssnCardPath ";

        // The extra columns use the visitDate, visitTime and diag aliases that PatientListAdapter
        // reads.
        String pre = "";
        if (isTab5) {
            pre = ", p2.f2 visitDate, p2.f3 visitTime ";
        }

        if(search_tab_view.equals("visit")){
            pre = pre +
                    ", p2.f2 visitDate, p2.f7 visitTime ";
        }

        if(search_tab_view.equals("diagnosis")){
            pre = pre +
                    ", p2.f9 visitDate, '' visitTime, p3.f2 diag ";
        }


        query = query + pre +
                " from patients p1   " +
                join + where + " ";

        // Sorts by date, then by time as an integer with colons removed, so "09:30" becomes 930; a
        // missing time sorts as 0.
        if(search_tab_view.equals("visit")) {
            query = query +
            "order by date(substr(p2.f2, 7, 4) || '-' || substr(p2.f2, 4, 2) || '-' || substr(p2.f2, 1, 2)), "+
            " ifnull(cast(REPLACE(p2.f7, ':', '') as int), 0)   \n";    }
        else if(search_tab_view.equals("appoint")) {
            query = query +
            "order by date(substr(p2.f2, 7, 4) || '-' || substr(p2.f2, 4, 2) || '-' || substr(p2.f2, 1, 2)), "+
                    "  ifnull(cast(REPLACE(p2.f3, ':', '') as int), 0)   \n";
        }
        else if(search_tab_view.equals("diagnosis")) {
            query = query +
            "order by date(substr(p2.f9, 7, 4) || '-' || substr(p2.f9, 4, 2) || '-' || substr(p2.f9, 1, 2)), "+
            "  p1.f2";
        }
        else{
            // Without a date mode, results are sorted only by name.
            query = query +
                    "order by p1.f2";
        }

        return dbHelper2.queryToJsonArray(query);
    }

    /**
     * Checks if the free trial period (7 days) has expired.
     * Marks the trial as finished if expired and returns true.
     * Returns false if the user is still within the trial window
     * or no trial has been recorded.
     */
    public boolean isTrialExpired(DatabaseHelper dbHelper) {
        // Reads the trial start date and finished flag.
        String qq = "select f2 stDate, ifnull(f3, '') finishFlag from unit where item_type='15.'";
        JSONArray jsonArray = dbHelper.queryToJsonArray(qq);
        // With no trial row, no trial has started, so it cannot be expired.
        if(jsonArray.length() == 0){
            return false;
        }
        String finishFlag = null, stDate = null;
        try {
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            finishFlag = jsonObject.getString("finishFlag");
            stDate = jsonObject.getString("stDate");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A non-empty finish flag returns true without looking at the start date again.
        if(!finishFlag.isEmpty()) {
            return true;
        }
        else{
            // For example, 6 days since the start gives false. At 7 days, or with a negative count
            // from a future start date, the trial is marked finished and true is returned.
            int days = AppUtils.daysSince(stDate);
            if(days >= 0 && days < 7){
                return false;
            }
            else{
                markFinished(dbHelper);
                return true;
            }
        }
    }

    /**
     * Any type other than tellFriend (f3) or primSub (f4) writes f2, the rate counter. The update
     * also restamps f1 on the '10.' row and then closes the helper.
     */
    public void setPromptValue(DatabaseHelper dbHelper, int prompt, String type) {
        String c1 = "f2";
        if (type.equals("tellFriend")) c1 = "f3";
        if (type.equals("primSub")) c1 = "f4";
        String dat1 = "~android@" + AppUtils.getTodayDate();
        String statement = "update unit set f1='" + dat1 + "', "+
                             c1+ "='" + prompt + "'  where item_type='10.' \n";
        dbHelper.runStatement(statement);
        dbHelper.close();
    }
}
