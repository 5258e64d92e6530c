package com.melleza.bloodPressure;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import app.bloodpressure.ui.VisitListFragment;
import app.bloodpressure.ui.VisitPagerAdapter;
import app.data.BackHandler;
import app.data.BaseActivity;
import app.data2.LayoutIds;
import app.data2.StringIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

/**
 * Blood-pressure screen: tab 0 records a reading, tab 1 lists the readings (or edits one); on tab 1
 * the menu filters the list by a date range and switches between per-day and all-days cards.
 */
public class ActivityBpressure extends BaseActivity implements ActionBar.TabListener {

    public ViewPager2 viewPager;
    public VisitPagerAdapter pagerAdapter;
    boolean secondTabSelected;
    String viewMode = "perDay";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activityBpressure);
        viewPager = findViewById(ViewIds.pager);
        pagerAdapter = new VisitPagerAdapter(getSupportFragmentManager(), getLifecycle());
        viewPager.setAdapter(pagerAdapter);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar.newTab().setText(StringIds2.tabMain).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(StringIds2.tabRecords).setTabListener(this));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                getSupportActionBar().setSelectedNavigationItem(position);
            }
        });
        initState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(StringIds.spo2Menu, menu);
        if (!secondTabSelected)
            for (int i = 0; i < menu.size(); i++)
                menu.getItem(i).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.actionNew) {
            viewPager.setCurrentItem(1);
            showDateRangePopup();
            return true;
        } else if (item.getItemId() == ViewIds.actionToggleMode) {
            viewMode = viewMode.equals("perDay") ? "allDays" : "perDay";
            onFilterApplied();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFilterApplied() {
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            if (fragment instanceof VisitListFragment) {
                ((VisitListFragment) fragment).period = viewMode;
                ((VisitListFragment) fragment).reload(startDate, endDate);
            }
    }

    @Override
    public void onBackPressed() {
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            if (fragment instanceof BackHandler && ((BackHandler) fragment).onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        secondTabSelected = tab.getPosition() == 1;
        invalidateOptionsMenu();
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }
}
