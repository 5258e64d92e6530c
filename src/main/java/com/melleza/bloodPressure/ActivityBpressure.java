package com.melleza.bloodPressure;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import app.bloodpressure.ui.VisitPagerAdapter;
import app.data.BackHandler;
import app.data.BaseActivity;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

/**
 * Blood-pressure screen: tab 0 records a reading, tab 1 lists the readings (or edits one).
 */
public class ActivityBpressure extends BaseActivity implements ActionBar.TabListener {

    public ViewPager2 viewPager;
    public VisitPagerAdapter pagerAdapter;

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
    public void onBackPressed() {
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            if (fragment instanceof BackHandler && ((BackHandler) fragment).onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }
}
