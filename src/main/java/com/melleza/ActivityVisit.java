/*
 * Two-tab screen for one patient's visits. onCreate reads the patient id, gives the ViewPager a
 * VisitPagerAdapter and adds two action-bar tabs, and two listeners keep the tab and the page in
 * step. The options menu shows only while the list tab is selected. Its action moves to the list
 * page and opens the inherited date-range popup, and onFilterApplied then refreshes page 1 with
 * the inherited startDate and endDate. Back presses go first to any fragment that implements
 * BackHandler.
 */
package com.melleza;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBar.Tab;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.data.BackHandler;
import app.data.BaseActivity;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.visits2.VisitListFragment;
import app.visits2.VisitPagerAdapter;
import res.MenuIds;

/**
 * Two-tab medical visit screen: page 0 records a new visit, page 1 lists the patient's visits.
 */
public class ActivityVisit extends BaseActivity implements ActionBar.TabListener
{
	private ViewPager viewPager;
	private ActionBar actionBar;
	/**
	 * Set by onTabSelected and read by onCreateOptionsMenu to show or hide every menu item.
	 */
	boolean secondTabSelected;
	public String patientId;
	public VisitPagerAdapter sectionsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.tabbedPager);
		// patientId stays null when the intent carries no extras.
		Bundle extras=getIntent().getExtras();
		if(extras!=null)
			patientId=extras.getString("patientID");
		initState();
		viewPager=(ViewPager) findViewById(ViewIds.pager);
		sectionsAdapter=new VisitPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(sectionsAdapter);
		actionBar=getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Tab positions must match the adapter's pages, since onTabSelected passes its position
		// straight to setCurrentItem.
		for(String tabName:new String[]{getString(StringIds2.tabNew),getString(StringIds2.tabList)})
			actionBar.addTab(actionBar.newTab().setText(tabName).setTabListener(this));
		// A swipe updates the selected tab, which calls onTabSelected and so updates the menu as
		// well.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
	}

	/**
	 * Reloads the list page (index 1) for the chosen date range.
	 */
	@Override
	public void onFilterApplied() {
		((VisitListFragment) sectionsAdapter.getItem(1)).refresh(startDate,endDate);
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction transaction) {
		secondTabSelected=tab.getPosition()==1;
		// Rebuilds the menu so that onCreateOptionsMenu applies the new visibility.
		invalidateOptionsMenu();
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction transaction) {
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction transaction) {
	}

	@Override
	public void onBackPressed() {
		// The first fragment whose onBackPressed returns true consumes the press; otherwise the
		// activity handles it.
		for(Fragment f:getSupportFragmentManager().getFragments())
			if(f instanceof BackHandler && ((BackHandler) f).onBackPressed())
				return;
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuIds.tabMenu, menu);
		for(int i=0;i<menu.size();i++)
			menu.getItem(i).setVisible(secondTabSelected);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==ViewIds.menuAction) {
			// Switches to the list first, so the filtered result is on screen when the popup
			// closes.
			viewPager.setCurrentItem(1);
			showDateRangePopup();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
