/*
 * Reads and writes one integer setting kept in the f2 column of the propereties row whose
 * item_type is '35.'. loadSetting returns 0 when nothing is stored, and saveSetting updates that
 * row if it exists or inserts it with the next numeric item_id.
 */
package app.settings;

import app.data.AppUtils;
import app.data.DatabaseHelper;

public class SettingsStore
{

    DatabaseHelper db ;
    public SettingsStore(DatabaseHelper db){
        this.db = db;
    }


    public int loadSetting(){
        int numAudit = 0;
        String sNumAudit = db.queryFirstString("Select f2 from propereties where item_type='35.'");
        // A missing value leaves 0, and a non-numeric f2 makes parseInt throw
        // NumberFormatException.
        if( !sNumAudit.isEmpty()) numAudit = Integer.parseInt(sNumAudit);
        return  numAudit;
    }


    public void saveSetting(int numTextMsgs){
        String newID;
        String newRec ;
        String scount;
        String ss;
        String recData;
        scount = db.queryFirstString( "Select item_id from propereties where item_type='35.'");

        if( !scount.isEmpty())
        {   //------------- Update existing row ------------

            recData = "update propereties set f2='" + numTextMsgs + "' where item_type='35.'"  ;
            db.runStatement(recData);
        }
        else {
            //------------- Add new row ------------
            ss = AppUtils.getTodayDate();
            scount = ss;
            recData = "~android@" + scount;

            // Strips the dots from each item_id, takes the largest as an int and adds 1, or 1 on
            // an empty table, so a max of '7.' gives the new id '8.'.
            newID ="select ifnull( max(cast(replace(item_id, '.', '') as int)), 0)+1 new_ID  from propereties ";
            newID =  db.queryFirstString( newID);
            newRec = Integer.parseInt(newID) + ".";

            ss = " INSERT INTO propereties (item_id, item_type, f1, f2)  \n"+
                    " VALUES('"+newRec+"', '35.', '"+ recData +"', '"+ numTextMsgs +"') \n" ;

            db.runStatement(ss);
            db.close();
        }
    }







}
