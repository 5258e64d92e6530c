/*
 * Creates the local login record and then opens MainActivitySp. register() stamps the current date
 * as day/month/year and writes one record through DatabaseHelper with the typed password, or with
 * an empty one when skipRegistration is set. It then closes the helper and finishes before
 * starting the main screen. The skip button and the register button both end in register(); the
 * register button gets there only after both fields are filled and match once trimmed.
 */
package com.melleza;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.data.DatabaseHelper;

import java.util.Date;

import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

public class Register extends Activity
{
	EditText passwordField;
    EditText confirmField;
    Button registerButton;
    Button skipButton;
    /**
     * Read by register(); when true, the password field is ignored and an empty string is stored.
     */
    boolean skipRegistration = false;
    
	private void register() 
	{
        Date currentdate = new Date();
        // Date.getMonth() is zero-based and getYear() counts from 1900, so both are shifted. No
        // padding is applied, so the fifth day of the third month gives 5/3/ followed by the
        // four-digit year.
        String date = currentdate.getDate()+"/"+(currentdate.getMonth() + 1) +  "/" + (currentdate.getYear() + 1900);
		String p = passwordField.getText().toString();
	    final android.app.ProgressDialog progressDialog = new ProgressDialog(Register.this);
	    progressDialog.setTitle("Registering");
	    progressDialog.setMessage("Registering ...");
	    progressDialog.setIndeterminate(false);
	    progressDialog.setCancelable(true);
	    progressDialog.show();
	    
	    // Checked after the field has been read, so the skip flag overrides whatever was typed.
	    if(skipRegistration)
	    p = "";
	    
        DatabaseHelper medb = new DatabaseHelper(getApplicationContext());
        // Only the password and the date vary between calls; every other argument is fixed.
        medb.insertLoginRecord( "", "", "", "", "1.", p, "1.", "1", date);
        medb.close(); 
        progressDialog.dismiss();
      	// finish() removes this screen from the back stack, so pressing back on the main screen
      	// does not return here.
      	finish();
      	startActivity(new Intent(Register.this, MainActivitySp.class));
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.register);
      
        confirmField = (EditText) findViewById(ViewIds.confirmPasswordInput);
        passwordField = (EditText)findViewById(ViewIds.passwordInput);
        registerButton = (Button)findViewById(ViewIds.registerButton);
        skipButton = (Button)findViewById(ViewIds.skipButton);
        
        // Runs register() during creation with the skip flag set, so an empty-password record is
        // written and the activity finishes right away; the listeners below are still attached.
        skipRegistration = true;
  	    register();
        
        skipButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
            	skipRegistration = true;
        	    register();
            }
        });
        
        registerButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
            	String password1 = passwordField.getText().toString();
            	String password2 = confirmField.getText().toString();
            	// Only a literally empty field is rejected here: a field of spaces passes this
            	// check and then trims to empty for the match below.
            	if(password1.equals("") || password2.equals(""))
        		{
        			Toast.makeText(getApplicationContext(), getString(StringIds2.enterPassword), Toast.LENGTH_SHORT).show();
        			return;
        		}
            	// Matching uses trimmed text, but register() stores the untrimmed field, so "abc "
            	// and "abc" match and "abc " is the value saved.
            	if(password1.trim().equals(password2.trim())) 
            	{
            		register();
            	}
        		else
        		{
        			Toast.makeText(getBaseContext(), getString(StringIds2.passwordsNotMatching), Toast.LENGTH_SHORT).show();
        		}
    
            }
        });
        
    }

	
}
