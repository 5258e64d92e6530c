package com.melleza.spo2;

import android.os.Bundle;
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
import app.visits.VisitListFragment;
import app.visits.VisitPagerAdapter;

import java.util.List;

import org.json.JSONException;

public class ActivitySpo2 extends BaseActivity implements ActionBar.TabListener {
    public ViewPager viewPager;
    int selectedTab;
    public VisitPagerAdapter pagerAdapter;

    private ActionBar actionBar;
    private String[] tabTitles;
    boolean recordRequested;
    boolean secondTabSelected;
    String viewMode;

    public ActivitySpo2() {
        super();
        selectedTab = 0;
    }


    /**
     * Only a substring test is made on stData, so any extra containing "recID" anywhere marks a
     * record request; it is not parsed.
     */
    private void readIntentExtras() throws JSONException
    {
        Bundle extras = getIntent().getExtras();
        String stData;
        if(extras!=null) {
            // currentId is left unchanged when the intent has no extras, and becomes null if the
            // extras lack "patientID".
            currentId = extras.getString("patientID");
            stData = extras.getString("stData");
            if(stData!=null) {
                System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>" + stData);
                if (stData.indexOf("recID") != -1) {
                    recordRequested = true;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.tabbedActivity);
        viewPager = (ViewPager) findViewById(ViewIds.pager);
        pagerAdapter = new VisitPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabTitles = new String[]{
                getString(StringIds2.tabNew),
                getString(StringIds2.tabList)
        };
        actionBar =  getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // The toggle below switches only between "perDay" and "allDays", and starts as "perDay" so
        // the equals call always has a value to compare.
        viewMode = "perDay";
        //add tabs (dynamically named)
        for (String tabTitle : tabTitles) {
            actionBar.addTab(
                    actionBar.newTab().setText(tabTitle)
                            .setTabListener(this)
            );
        }
        viewPager.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }

                    @Override
                    public void onPageSelected(int i) {
                        getSupportActionBar().setSelectedNavigationItem(i);
                    }
                }
        );

        try {
            // This must run before the recordRequested check below, because that flag is only set
            // while reading the extras.
            readIntentExtras();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter flag is set before the page change so the adapter already sees it when page
        // 1 is requested.
        if(recordRequested)
        {
            // Activity was called to open a specific record: force loading/refreshing of fragment,
            // then show second tab
            pagerAdapter.reloading = true;
            viewPager.setCurrentItem(1);
        }
        initState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(StringIds.spo2Menu, menu);
        // Menu items stay hidden unless the second tab is selected; the tab callback below calls
        // invalidateOptionsMenu so this runs again after each tab change.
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
            // The pager moves to the second page before the date range popup opens, so the chosen
            // range is applied to that page.
            viewPager.setCurrentItem(1);
            showDateRangePopup();
            return true;
        }


        else if(id == ViewIds.actionToggleMode){
            if (viewMode.equals("perDay"))
                viewMode = "allDays";
            else
                viewMode = "perDay";
            // The reload picks up the new mode because onFilterApplied copies viewMode into the
            // fragment before loading.
            onFilterApplied();
            return true;
        }




        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFilterApplied()
    {
        int pos = viewPager.getCurrentItem();
        // The cast assumes every page the adapter returns is a VisitListFragment; a page of
        // another type would throw ClassCastException here.
        VisitListFragment ve  = ((VisitListFragment)pagerAdapter.getItem(pos));

        ve.period = viewMode;
        ve.loadData(startDate, endDate);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        // Only position 1 enables the menu; every other position disables it.
        if (tab.getPosition() == 1)
            secondTabSelected = true;
        else
            secondTabSelected = false;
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

        // An open popup takes the back press on its own: it is dismissed and neither fragments nor
        // the activity see the event.
        if(datePopup!=null && datePopup.isShowing())
        {
            datePopup.dismiss();
            return;
        }


        List<Fragment> fl = getSupportFragmentManager().getFragments();
        if(fl!=null) {
            System.out.println("Hello from fragment_1");
            // Fragments are asked in list order, and the first one whose onBackPressed returns true
            // stops the loop.
            for(Fragment fragment : fl){
                if (fragment instanceof BackHandler) {
                    System.out.println("Hello from fragment_2");
                    // The assignment is deliberate: it records the result so the check after the
                    // loop can skip the default back handling.
                    if (handled = ((BackHandler) fragment).onBackPressed()) {
                        break;
                    }
                }
            }
        }
        // The default back behaviour runs only when no fragment consumed the event.
        if(!handled)
            super.onBackPressed();
    }


}
