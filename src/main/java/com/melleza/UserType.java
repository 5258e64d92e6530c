/*
 * Asks the user, through a non-cancelable single-choice dialog, whether they are a doctor or an
 * individual. It stores the answer through PersonRepository and then moves to MainActivitySp. The
 * dialog is shown over an empty layout from onCreate. Pressing OK with nothing chosen shows a
 * toast and opens the builder's dialog again.
 */
package com.melleza;

import app.doctor.PersonRepository;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.data.DatabaseHelper;

import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.StyleIds;

public class UserType extends Activity 
{
	AlertDialog.Builder dialogBuilder;
	/**
	 * Set after the first attempt to show the dialog, even if show threw; once it is set,
	 * onBackPressed goes straight to the main screen.
	 */
	boolean dialogShown; 
	   
	
	private void goToMain()
    {

        Intent intent = new Intent(UserType.this, MainActivitySp.class);
        startActivity(intent);
        finish();
	 }
	
	private void saveUserType(int userType) 
	{
		String userTypeX = "";
		// Index 0 maps to doctor; every other index maps to individ.
		if(userType == 0)
			userTypeX = "doctor";
		else
			userTypeX = "individ";
		
		DatabaseHelper dbHelper = new DatabaseHelper(UserType.this);
		new PersonRepository().insertUnit( userTypeX, dbHelper);
		goToMain();
		
	}
	
	private void showTypeDialog()
	{
		// A one-element array lets the anonymous listeners change the choice from inside their
		// bodies; -1 means nothing has been picked yet.
		final int[] selectedType = new int[1];
		selectedType[0] = -1;
		dialogBuilder = new AlertDialog.Builder(UserType.this);
		dialogBuilder.setCancelable(false);
		
		dialogBuilder.setTitle(getString(StringIds2.userTypeTitle));
		dialogBuilder.setSingleChoiceItems(StyleIds.userTypeChoices, -1, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which)
            {
            	selectedType[0] = which;
            }
        });
		
		dialogBuilder.setIcon(DrawableIds.userTypeIcon);
		
		dialogBuilder.setPositiveButton(StringIds2.ok, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which)
            {
                   if(selectedType[0] == -1)
                   {
                	   Toast.makeText(getBaseContext() , StringIds2.selectUserType, Toast.LENGTH_SHORT).show();
                	   // Clicking OK closes the current dialog, so the builder shows a new one;
                	   // selectedType stays -1 until a choice is made.
                	   dialogBuilder.show();
                   }
                   else
                   {
                	   saveUserType(selectedType[0]);
                   }
            }
        });
		
		
		try 
		{
			dialogBuilder.show();
		}
		catch(Exception ex)
		{
			
		}
		
		dialogShown = true;
	}
	
	 @Override
	 public void onBackPressed() 
	 {
		   System.out.println("restoreDialogisShown: " + dialogShown);
		   if(dialogShown)
			   goToMain();
		   else
		   super.onBackPressed();
	 }
	
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState)
	    {
		 super.onCreate(savedInstanceState);
		 setContentView(LayoutIds.emptyLayout);
		  showTypeDialog();
	    }
}
