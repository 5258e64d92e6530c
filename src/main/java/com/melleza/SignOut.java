/*
 * Signs the user out as soon as it is created: it marks the login state as out in the database,
 * returns to MainActivitySp with FLAG_ACTIVITY_CLEAR_TOP, and finishes without showing a layout.
 */
package com.melleza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.data.DatabaseHelper;

public class SignOut extends Activity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        signOut();
    }
	
	private void signOut()
	{
		DatabaseHelper databasehelper = new DatabaseHelper(getApplicationContext());
		databasehelper.updateLoginState("out");
		
		Intent i = new Intent(this,MainActivitySp.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
	}

}
