/*
 * Shows radiology visits on a two-page pager under action-bar tabs that follow each other. The
 * patient ID and a start-page request are read from the intent before the pager is built, and
 * onCreate then calls initState. If "stData" contains "radID", the screen starts on page 1 with
 * the adapter's deferCreation flag set. The options menu is rebuilt on each tab change and is
 * visible only on page 1, where its action opens a date-range popup. BackHandler fragments see
 * back presses first.
 */
package com.melleza;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBar.Tab;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.data.BackHandler;
import app.data.BaseActivity;
import app.radiology2.VisitPagerAdapter;
import app.radiology2.RadiologyVisitFragment;
import app.data2.LayoutIds;
import res.MenuIds;
import app.data2.StringIds;
import app.data2.ViewIds;

import java.util.List;

import org.json.JSONException;

public class ActivityRad extends BaseActivity
implements ActionBar.TabListener
{
	private ViewPager viewPager;
	private ActionBar actionBar;
	private String[] tabTitles;
	/**
	 * secondTabSelected decides whether menu items show. openSecondTab comes only from
	 * loadIntentExtras and is read once, at the end of onCreate.
	 */
	boolean secondTabSelected, openSecondTab;
	public VisitPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.tabbedPager);
		tabTitles=new String[]{getString(StringIds.radiologyFirstTab),
				getString(StringIds.radiologySecondTab)};
		try {
			// Sets currentId and openSecondTab; initState is called afterwards because
			// this method does not call it.
			loadIntentExtras();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even when there are no extras, in which case currentId keeps its earlier
		// value.
		initState();
		viewPager =(ViewPager) findViewById(ViewIds.pager);
		actionBar=getSupportActionBar();
		pagerAdapter=new VisitPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		for(String tabName:tabTitles)
		{
			actionBar.addTab(actionBar.newTab().setText(tabName).
					setTabListener(this));
		}
		viewPager.setOnPageChangeListener(
				new ViewPager.OnPageChangeListener()
				{
					@Override
					public void onPageScrollStateChanged(int value) {
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						System.out.println("========================================"+position);
						actionBar.setSelectedNavigationItem(position);
					}
				}
				);
		if(openSecondTab)
		{
			// deferCreation is set before setCurrentItem(1), so the adapter already holds the flag
			// when page 1 is selected.
			pagerAdapter.deferCreation=true;
			viewPager.setCurrentItem(1);
		}

	}
	@Override
	public void onFilterApplied() {
		int i=viewPager.getCurrentItem();
		// The cast assumes the current page's fragment is a RadiologyVisitFragment. Any other type
		// throws ClassCastException.
		RadiologyVisitFragment rlf=
				(RadiologyVisitFragment)pagerAdapter.getItem(i);
		rlf.applyAction(startDate,endDate);
	}
	private void loadIntentExtras() throws JSONException
	{
		Bundle extras=getIntent().getExtras();
		// When the intent has no extras, nothing is assigned and openSecondTab stays false.
		if(extras!=null)
		{
			currentId=extras.getString("patientID");
			String s=extras.getString("stData");
			if(s!=null)
			{
				System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>"+s);
				// This matches a substring anywhere in the raw text. For example, JSON containing
				// a radID key opens the second tab, and the text is not parsed.
				if(s.indexOf("radID")!=-1)
				{
					openSecondTab=true;
				}
			}
		} 
	}
	@Override
	public void onTabReselected(Tab tab,
			FragmentTransaction transaction) {

	}
	@Override
	public void onTabSelected(Tab tab,FragmentTransaction transaction) {
		if(tab.getPosition()==1)
		{
			secondTabSelected=true;
		}
		else
		{
			secondTabSelected=false;
		}
		// Makes onCreateOptionsMenu run again. For example, choosing tab 0 hides every menu item.
		invalidateOptionsMenu();
		viewPager.setCurrentItem(tab.getPosition());
	}
	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction transaction) {
	}

	/**
	 * The first fragment whose onBackPressed returns true consumes the press; otherwise the
	 * default back behaviour runs.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onBackPressed()
	{
		System.out.println("Hello from fragment");
		boolean handled=false;
		List<Fragment> list=getSupportFragmentManager().getFragments();
		if(list!=null)
		{
			System.out.println("Hello from fragment_1");
			for(Fragment f:list)
			{
				if(f instanceof BackHandler)
				{
					System.out.println("Hello from fragment_2");
					handled=((BackHandler)f).onBackPressed();
					if(handled)
					{
						break;
					}
				}
			}
		}
		if(!handled)
		{
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi=getMenuInflater();
		mi.inflate(MenuIds.tabMenu, menu);
		// Items are hidden, not removed, on the first tab. Returning true still shows the menu.
		if(!secondTabSelected)
		{
			for(int i=0;i<menu.size();i++)
			{
				menu.getItem(i).setVisible(false);
			}
		}
		return true;

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==ViewIds.menuAction)
		{
			// Page 1 is selected before the popup, so a later onFilterApplied, which reads the
			// current page, targets page 1's fragment.
			viewPager.setCurrentItem(1);
			showDateRangePopup();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
