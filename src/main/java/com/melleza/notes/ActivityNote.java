/*
 * Shows a patient's two pages, reading the patient id and an optional stData string from the
 * launching intent, and opening the second page at once when that string mentions radID. Swipes
 * and tab taps drive each other through onPageSelected and onTabSelected, and each tab change
 * recomputes menuVisible and rebuilds the options menu. The menu action moves to page 1 and opens
 * the inherited date range popup. onFilterApplied then passes startDate and endDate to the
 * RadListFragment at the current position. Back presses go first to any fragment that implements
 * BackHandler.
 */
package com.melleza.notes;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.data.BackHandler;
import app.data.BaseActivity;
import app.data2.LayoutIds;
import app.data2.MenuIds;
import app.data2.StringIds;
import app.data2.ViewIds;
import app.radiology.RadListFragment;
import app.radiology.RadPagerAdapter;

import java.util.List;

import org.json.JSONException;

/**
 * Hosts two tabbed pages in a ViewPager, kept in step with action bar tabs both ways. Tab index 1
 * is the page that shows the options menu and receives the date filter.
 */
public class ActivityNote extends BaseActivity implements ActionBar.TabListener {
    /**
     * onFilterApplied asks this adapter for the fragment at the pager's current position. onCreate
     * sets its pendingReload flag when hasRadId is true.
     */
    public RadPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private  ActionBar actionBar;
    private String[] tabTitles;
    /**
     * onTabSelected writes menuVisible and onCreateOptionsMenu reads it. readIntentExtras writes
     * hasRadId, and it is read once, at the end of onCreate.
     */
    boolean menuVisible, hasRadId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_note);
        // The order of these titles fixes the tab indexes, so the second title is tab 1, the page
        // with the menu and the filter.
        tabTitles = new String[]{ getString(StringIds.t_40),getString(StringIds.ttt_1410)};
        try {
            // A JSONException is only printed, so onCreate carries on with whatever
            // readIntentExtras had already set.
            readIntentExtras();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initState();
        System.out.println(">>>>>>>>>>>>>>>>PatientID=" + currentId);
        viewPager = (ViewPager) findViewById(ViewIds.pager6);
        actionBar = getSupportActionBar();
        // Pager and adapter are set up before any tab is added, because adding tabs can fire
        // onTabSelected, which calls viewPager.setCurrentItem.
        pagerAdapter = new RadPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (String tabTitle : tabTitles) {
            actionBar.addTab(actionBar.newTab().setText(tabTitle)
                    .setTabListener(this));
        }
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                System.out.println("========================================" + position);
                // Keeps the tab bar in step after a swipe. The resulting onTabSelected sets the
                // pager to the position it already shows, so the two listeners settle instead of
                // looping.
                actionBar.setSelectedNavigationItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // pendingReload is set before the switch to page 1, so the flag is already in place when
        // that page is brought up.
        if( hasRadId ) {
            pagerAdapter.pendingReload = true;
            viewPager.setCurrentItem(1);
        }
    }


    private void readIntentExtras() throws JSONException {
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        String stData;
        if (extras != null) {
            // currentId is an inherited field. With no extras at all it keeps its prior value and
            // hasRadId stays false.
            currentId = extras.getString("patientID");
            stData =  extras.getString("stData");
            if( stData != null ){
                System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>" + stData);
                // This is a plain substring test on the raw text, with no JSON parsing: any stData
                // containing radID anywhere, as a key or inside a value, sets the flag.
                hasRadId = stData.indexOf("radID") != -1;
            }
        }
    }
    @Override
    public void onTabSelected(ActionBar.Tab tab,
                              FragmentTransaction ft) {
        if( tab.getPosition() == 1){
            menuVisible = true;}
        else
        {menuVisible = false;}
        // Forces the menu to be rebuilt so that onCreateOptionsMenu sees the new menuVisible. For
        // example, a tap on tab 0 hides every item and a tap on tab 1 shows them.
        invalidateOptionsMenu();
        viewPager.setCurrentItem(tab.getPosition());}

    @Override
    public void onTabReselected(ActionBar.Tab tab,
                                FragmentTransaction ft) {}
    @Override
    public void onTabUnselected(ActionBar.Tab tab,
                                FragmentTransaction ft) {}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuIds.menu_rad_list, menu);
        // The items are always inflated and then hidden one by one when menuVisible is false.
        // Returning true keeps the menu in place either way.
        if (!menuVisible) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem it = menu.getItem(i);
                it.setVisible(false);
            }
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.action_take_pict) {
            // The pager switches to the second page first, so onFilterApplied hands the dates to
            // that page's fragment.
            viewPager.setCurrentItem(1);
            showDateRangePopup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        boolean handled = false;
        System.out.println("Hello from fragment");
        // Fragments are tried in the order the fragment manager returns them. The first
        // BackHandler whose onBackPressed returns true stops the loop, and the default back action
        // runs only when none does.
        List<Fragment> fragList = getSupportFragmentManager().getFragments();
        if (fragList != null) {
            System.out.println("Hello from fragment_1");
            for (Fragment f : fragList) {
                if (f instanceof BackHandler) {
                    System.out.println("Hello from fragment_2");
                    handled = ((BackHandler) f).onBackPressed();
                    if (handled) {
                        break;
                    }
                }
            }
        }
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onFilterApplied() {
        // Depends on the current page: after the take-picture item the pager is at 1. The
        // adapter's item at that position is cast to RadListFragment before the inherited
        // startDate and endDate are applied.
        int pos = viewPager.getCurrentItem();
        RadListFragment fragment = (RadListFragment) pagerAdapter
                .getItem(pos);
        fragment.applyAction(startDate, endDate);
    }
}
