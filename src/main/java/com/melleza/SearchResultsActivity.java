/*
 * Runs a patient search from a search intent and lists the matches. handleIntent takes the query
 * from ACTION_SEARCH intents, both at creation and on later intents. queryPatients then builds a
 * select over the patients table, by id for digit-only input or by name prefix otherwise. The JSON
 * array returned by DatabaseHelper goes to handleJsonResults, which pulls out each name for
 * showList. The list keeps the array's order, and a tap sends that array element as JSON text to
 * DisplayPatientInfo and closes this screen.
 */
package com.melleza;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melleza.patient.DisplayPatientInfo;

import app.data.BaseActivity;
import app.data.DatabaseHelper;
import app.data2.LayoutIds;
import app.data2.ViewIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity extends BaseActivity
{
	/**
	 * Set from the intent's SearchManager.QUERY extra; queryPatients escapes it in place.
	 */
	String query;
	ListView resultList;
	int index = 0;

	/**
	 * Collects the name and id of each row. A row missing either key throws JSONException, which
	 * is logged, and the list is then never set.
	 */
	private void handleJsonResults(JSONArray json)
	{
		try 
		{
		    ArrayList <String> patientNames = new ArrayList<String>(json.length());
		    String[] ids = new String[json.length()];

		    for (int i = 0; i < json.length(); ++i) 
		    {
		        JSONObject row = json.getJSONObject(i);
		    	patientNames.add(row.getString("name"));
		    	ids[i] = row.getString("id");
		    }
		    	showList(patientNames, json);
		}
		
		catch (JSONException e)
		{
		    Log.e("ExampleApp", "Cannot process JSON results", e);
		}
	}

	/**
	 * Builds a one-entry map whose key is the given column name, the per-row shape SimpleAdapter
	 * reads.
	 */
	private HashMap makeRow(String p_id, String p_Name)
	{
		HashMap row = new HashMap();
	    row.put(p_id, p_Name);
	    return row;
	}

	private void handleIntent(Intent intent)
	{
		// Other intent actions are ignored, so the previous list stays as it was.
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			query = intent.getStringExtra(SearchManager.QUERY);
			System.out.println("Hi wi fi");
			searchQuery();
		}
	}

	public void searchQuery()
	{
		System.out.println("HiiiiiiiiiiiiiiiiiiCri" + query);

		queryPatients();
	}
	public void queryPatients()
	{
		DatabaseHelper databasehelper = new DatabaseHelper(getApplicationContext());
		String sql = "";
		// Doubling single quotes keeps a query that contains an apostrophe inside the SQL string
		// literal.
		this.query = this.query.replace("'", "''");
		// Digit-only input searches by item_id with a trailing dot appended, so 42 looks for
		// '42.'. A blank query also counts as digit-only, because * allows zero digits. Anything
		// else becomes a LIKE prefix match on the name column. Both branches exclude rows whose f1
		// starts with #.
		if(this.query.trim().matches("^[0-9]*$"))
			sql = "select item_id id, f2 name, f3 age, f4 ageUnit, f6 imgUrl, f5 address, f11 notes, f12 gender, f13 phoneNo, f14 email, f15 addressLatLng, f18 number, f19 birthDate, f20 bloodType, f21 insNo, f22 ssnCardPath  from patients where  " + " item_id = '" + this.query.trim() + ".'  and f1 not like '#%' ";
		else
			sql = "select item_id id, f2 name, f3 age, f4 ageUnit, f6 imgUrl, f5 address, f11 notes, f12 gender, f13 phoneNo, f14 email, f15 addressLatLng, f18 number, f19 birthDate, f20 bloodType, f21 insNo, f22 ssnCardPath  from patients where  " + " f2 like  " + " '" + this.query  + "%'  and f1 not like '#%' ";
		JSONArray json = databasehelper.queryToJsonArray(sql);
		handleJsonResults(json);
	}
	public void showList(ArrayList <String> patientNames,final JSONArray json)
	{
		// Each row maps the key planet to one name; the adapter below binds that key to text1.
		List <Map<String, ?>> rows = new ArrayList();
		for(int i = 0; i < patientNames.size(); i ++)
		{
			rows.add(makeRow("planet",patientNames.get(i)));
		}

		System.out.println(rows);

		resultList = findViewById(ViewIds.resultList);

		// Create simple adapter to view the row item as in row wise
		SimpleAdapter simpleAdpt = new SimpleAdapter(this,rows,
				android.R.layout.simple_list_item_1,
				new String[] {"planet"},
				new int[] {
						android.R.id.text1});

		resultList.setAdapter(simpleAdpt);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent;
				try
				{
					intent = new Intent(SearchResultsActivity.this, DisplayPatientInfo.class);
				
					System.out.println( "==========>>"+ json.getJSONObject(position).toString());
					// The whole row object travels as the patientData extra, not just the name.
					intent.putExtra("patientData", json.getJSONObject(position).toString());
	
					SearchResultsActivity.this.startActivity(intent);
					SearchResultsActivity.this.finish();
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

			}
		});


	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.searchResults);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		System.out.println("Gooooooooooooooogle");

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// setIntent makes later getIntent() calls return this newer search rather than the first
		// one.
		setIntent(intent);
		handleIntent(intent);
	}

}
