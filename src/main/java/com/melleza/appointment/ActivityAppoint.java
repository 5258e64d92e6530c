/*
 * Hosts a two-page appointment screen whose ViewPager, filled by AppointmentPagerAdapter, is kept
 * in step with action bar tabs: selecting a tab moves the pager, and swiping selects the matching
 * tab. The patient id is read from the intent extras before the views are built. The options menu
 * items are visible only on the second tab. A filter chosen there refetches the appointments of
 * the current page for the inherited startDate and endDate.
 */
package com.melleza.appointment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.data.BaseActivity;

import app.data2.LayoutIds;
import app.data2.StringIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import appointment.ui.AppointmentListFragment;
import appointment.ui.AppointmentPagerAdapter;

public class ActivityAppoint extends BaseActivity implements ActionBar.TabListener{
    // Declare Variables
    private ViewPager viewPager;
    private String[] tabTitles;

    public AppointmentPagerAdapter pagerAdapter;
    boolean menuVisible;
    private  ActionBar actionBar;
    /**
     * Called from onCreate after setContentView but before the pager, adapter and tabs are
     * created.
     */
    private void readExtras() {

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            currentId =extras.getString("patientID");

        // Patient info is loaded even when no extras are present, in which case currentId keeps
        // its earlier value.
        initState();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(LayoutIds.tabsActivity);

        tabTitles = new String[] { getString(StringIds2.appointFirstTab),
                getString(StringIds2.appointSecondTab) };

        readExtras();

        viewPager = (ViewPager) findViewById(ViewIds.pager);
        actionBar = getSupportActionBar();

        pagerAdapter = new AppointmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        actionBar.setHomeButtonEnabled(true);
        // tab navigation mode
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // One tab is added per title, in order, so tab positions 0 and 1 line up with pager pages
        // 0 and 1.
        for (String tabTitle : tabTitles) {
            actionBar.addTab(actionBar
                    .newTab().setText(tabTitle)
                    .setTabListener(this));

        }
        viewPager
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int arg0, float arg1,
                                  int arg2) {

                    }

                    @Override
                    public void onPageSelected(int arg0) {

                        // Uses the actionBar field, which is assigned before this listener is
                        // registered.
                        actionBar.setSelectedNavigationItem(arg0);

                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {

                    }
                });



    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Only the second tab shows the menu items. invalidateOptionsMenu below makes
        // onCreateOptionsMenu apply this flag again.
        if (tab.getPosition() == 1)
            menuVisible = true;
        else
            menuVisible = false;

        invalidateOptionsMenu();
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(StringIds.tabsMenu, menu);
        // Hiding the items rather than skipping inflation keeps the same menu items on every tab.
        if (!menuVisible) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
        return true;
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == ViewIds.actionFilter) {


            // Filtering always jumps to page 1, the page whose fragment onFilterApplied casts to
            // AppointmentListFragment.
            viewPager.setCurrentItem(1);
            showDateRangePopup();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFilterApplied() {
        int id = viewPager.getCurrentItem();
        AppointmentListFragment fragment = (AppointmentListFragment) pagerAdapter
                .getItem(id);
        // The current page is cast to AppointmentListFragment and asked to fetch appointments
        // between the inherited startDate and endDate.
        fragment.fetchAppointments(startDate, endDate);


    }
}
