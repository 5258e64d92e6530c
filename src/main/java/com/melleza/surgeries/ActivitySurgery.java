/*
 * Shows a two-tab screen in which the action-bar tabs and a ViewPager backed by
 * SurgeryPagerAdapter move each other: choosing a tab pages the pager, and paging selects the tab.
 * onCreate reads the patient id and a possible surgery-record request from the intent, runs
 * initState, then builds the pager and tabs, and opens page 1 when a record was asked for.
 * secondTabSelected, set on each tab change, decides whether the menu items show. onFilterApplied
 * hands startDate and endDate to the list fragment on the current page, and a back press goes
 * first to fragments that implement BackHandler.
 */
package com.melleza.surgeries;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.data.BackHandler;
import app.data.BaseActivity;
import app.data2.LayoutIds;
import app.data2.StringIds;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.surgeries.SurgeryListFragment;
import app.surgeries.SurgeryPagerAdapter;

import java.util.List;

import org.json.JSONException;

public class ActivitySurgery extends BaseActivity implements ActionBar.TabListener {
    private ViewPager viewPager;
    public SurgeryPagerAdapter pagerAdapter;

    private ActionBar actionBar;
    private String[] tabTitles;
    /**
     * Set only by readIntentExtras when stData contains surgID; onCreate then opens page 1 with
     * the adapter's deferCreate flag raised.
     */
    boolean recordRequested;
    /**
     * True only while tab 1 is selected; it starts false, so every menu item stays hidden until
     * tab 1 is chosen.
     */
    boolean secondTabSelected;

    public ActivitySurgery() {
        super();
    }


    private void readIntentExtras() throws JSONException
    {
        Bundle extras = getIntent().getExtras();
        String stData;
        if(extras!=null) {
            // Bundle.getString returns null for a missing key, so extras without patientID set
            // currentId to null; with no extras at all, currentId keeps its earlier value.
            currentId = extras.getString("patientID");
            stData = extras.getString("stData");
            if(stData!=null) {
                System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>" + stData);
                // This is a plain substring test: for stData "{surgID:7}", indexOf returns 1, not
                // -1, so the record request is set. The key may appear anywhere in the text.
                if (stData.indexOf("surgID") != -1) {
                    recordRequested = true;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.tabbedActivity);

        // Tab positions are used directly as page indices in onTabSelected and onPageSelected, so
        // title i labels pager page i.
        tabTitles = new String[]{
                getString(StringIds2.tabSurgeries),
                getString(StringIds2.tabNewSurgery)
        };

        try {
            // The extras are read before initState, so currentId is already set when it
            // runs.
            readIntentExtras();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Here initState runs before the pager and tabs are built, unlike in the other
        // tabbed activities.
        initState();
        viewPager = (ViewPager) findViewById(ViewIds.pager);

        actionBar =  getSupportActionBar();
        pagerAdapter = new SurgeryPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        for (String tabTitle : tabTitles) {
            actionBar.addTab(
                    actionBar.newTab().setText(tabTitle)
                            .setTabListener(this)
            );
        }
        // The selected page index goes to the action bar unchanged as a tab position, so a swipe
        // keeps the highlighted tab in step with the visible page.
        viewPager.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i,
                                  float v,
                                  int i1) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }

                    @Override
                    public void onPageSelected(int i) {
                        Log.i("View Pager Page Select","View Pager Page Select");
                        System.out.println("========================================"+i);




                        actionBar.setSelectedNavigationItem(i);

                    }
                }
        );
        if(recordRequested)
        {
            // Activity was called to open a specific record: force loading/refreshing of fragment,
            // then show second tab
            Log.i("Surgery Activity","View Pager Page Select");
            // The flag is raised before setCurrentItem, so it is already set when the pager moves
            // to page 1.
            pagerAdapter.deferCreate = true;
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(StringIds.recordMenu, menu);
        // Hiding rather than skipping inflation keeps the items in the menu, so showing them again
        // only needs another pass through this method.
        if(!secondTabSelected)
            for (int i = 0; i < menu.size(); i++)
                menu.getItem(i).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        final int id = item.getItemId();

        if (id == ViewIds.actionNew) {
            // Moving to page 1 first makes it the current item, which is the page that
            // onFilterApplied later reads.
            viewPager.setCurrentItem(1);
            showDateRangePopup();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFilterApplied()
    {
        int pos = viewPager.getCurrentItem();
        // The cast requires the fragment at the current position to be a SurgeryListFragment; any
        // other type there throws ClassCastException.
        SurgeryListFragment ve  = ((SurgeryListFragment)pagerAdapter.getItem(pos));
        ve.applyAction(startDate,endDate);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        if(tab.getPosition()==1 )
            secondTabSelected = true;
        else
            secondTabSelected = false;
        // invalidateOptionsMenu makes the menu rebuild through onCreateOptionsMenu, which now sees
        // the updated secondTabSelected.
        invalidateOptionsMenu();
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {

    }

    @Override
    public void onBackPressed() {

        boolean handled = false;
        // a fragment or dialog can consume the back button event

        System.out.println("Hello from fragment");

        List<Fragment> fl = getSupportFragmentManager().getFragments();
        if(fl!=null) {
            System.out.println("Hello from fragment_1");
            for(Fragment fragment : fl){
                if (fragment instanceof BackHandler) {
                    System.out.println("Hello from fragment_2");
                    // The assignment keeps the last handler's result, and the first fragment that
                    // returns true ends the loop.
                    if (handled = ((BackHandler) fragment).onBackPressed()) {
                        break;
                    }
                }
            }

        }
        // With no fragment list, no BackHandler fragment, or every handler returning false, the
        // default back behaviour runs.
        if(!handled)
            super.onBackPressed();
    }

}
