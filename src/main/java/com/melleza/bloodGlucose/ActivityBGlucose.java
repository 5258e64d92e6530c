/*
 * Hosts a two-tab blood glucose screen, a main tab and a records tab, on a ViewPager. The action
 * bar tabs and the pager are kept in step both ways. Menu items appear only while the records tab
 * is selected. Those items either open the date range popup or switch the current page's list
 * between per-day and all-days grouping, which reloads it with the current date range.
 */
package com.melleza.bloodGlucose;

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
import app.glucose.BloodGlucoseListFragment;
import app.glucose.BloodGlucosePagerAdapter;

import java.util.List;

import org.json.JSONException;

public class ActivityBGlucose extends BaseActivity implements ActionBar.TabListener {

    public ViewPager viewPager;
    private String[] tabTitles;
    public BloodGlucosePagerAdapter pagerAdapter;

    private ActionBar actionBar;

    /**
     * Set when the launching intent's stData contains "recID"; onCreate then opens the records
     * page directly.
     */
    boolean openedFromRecord;
    /**
     * Either "perDay" or "allDays"; it is copied into the list fragment before each reload.
     */
    String sortMode;
    int selectedTab = 0;
    /**
     * Read by onCreateOptionsMenu; onTabSelected sets it true only for tab 1.
     */
    boolean showMenuItems;

    /**
     * Takes the patient ID and the stData extra from the launching intent; without extras nothing
     * changes.
     */
    private void readIntentExtras() throws JSONException {
        Bundle myBundle = this.getIntent().getExtras();
        if(myBundle != null){
            currentId = myBundle.getString("patientID");
            String stData = myBundle.getString("stData");
            if(stData != null){
                System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>" + stData);
                if(stData.indexOf("recID") != -1)openedFromRecord = true;
            }
        }
    }

    /**
     * Reloads only the fragment on the current page. The cast throws if that page does not hold a
     * BloodGlucoseListFragment.
     */
    @Override
    public void onFilterApplied() {
        BloodGlucoseListFragment fragment = (BloodGlucoseListFragment) pagerAdapter.getItem(
                viewPager.getCurrentItem());
        fragment.period = sortMode;
        fragment.loadData(startDate, endDate);
    }

    /**
     * An open date popup takes the back press first. Otherwise each fragment that implements
     * BackHandler is asked in turn, and the first to return true consumes it. The activity handles
     * back only if none does.
     */
    @Override
    public void onBackPressed() {
        System.out.println("Hello from fragment");
        if( (datePopup != null) && (datePopup.isShowing()) ){
            datePopup.dismiss();
        }
        else{
            boolean backHandled = false;
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null){
                System.out.println("Hello from fragment_1");
                for(Fragment fmt : fragments){
                    if(fmt instanceof BackHandler){
                        System.out.println("Hello from fragment_2");
                        backHandled = ((BackHandler)fmt).onBackPressed();
                        if(backHandled)break;
                    }
                }
            }
            if(!backHandled){
                super.onBackPressed();
            }

        }
    }

    /**
     * The page listener is registered before readIntentExtras, so jumping to page 1 there also
     * selects the records tab through onPageSelected.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activityBGlucose);
        viewPager = (ViewPager) findViewById(ViewIds.pager);
        pagerAdapter = new BloodGlucosePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabTitles = new String[2];
        tabTitles[0] = getString(StringIds2.tabMain);
        tabTitles[1] = getString(StringIds2.tabRecords);
        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        sortMode = "perDay";

        for (String tab_name : tabTitles) {
            actionBar.addTab(actionBar.
                            newTab()
                    .setText(tab_name)
                    .setTabListener(this));

        }
        // Page swipes select the matching tab, which calls onTabSelected, and that sets the pager
        // to the same page.
        viewPager
                .setOnPageChangeListener(
                        new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int i, float v, int i1) {

                            }

                            @Override
                            public void onPageScrollStateChanged(int i) {

                            }

                            @Override
                            public void onPageSelected(int position) {
                                getSupportActionBar()
                                        .setSelectedNavigationItem(position);
                            }
                        });

        try {
            readIntentExtras();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter's created flag is raised before the pager moves to the records page.
        if(openedFromRecord){
            pagerAdapter.created = true;
            viewPager.setCurrentItem(1);
        }

        initState();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(StringIds.bloodGlucoseMenu, menu);
        // Every inflated item is hidden unless the records tab is selected; invalidateOptionsMenu
        // in onTabSelected rebuilds the menu so this check runs again.
        if(!showMenuItems) {
            int c = menu.size();
            for (int i = 0; i < c; i++) {
                menu.getItem(i)
                        .setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Adding switches to the records page first and then opens the date range popup.
        if (id == ViewIds.addItem) {
            viewPager.setCurrentItem(1);
            showDateRangePopup();
            return true;
        }else if (id == ViewIds.periodToggle) {
            // Flips between the two modes; for example, "perDay" becomes "allDays", and then the
            // current list reloads with it.
            if(sortMode.equals("perDay"))sortMode = "allDays";
            else sortMode = "perDay";
            onFilterApplied();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {

        if(tab.getPosition() == 1){
            showMenuItems = true;
        }
        else{
            showMenuItems = false;
        }

        invalidateOptionsMenu();
        viewPager
                .setCurrentItem(tab.getPosition());

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {

    }
}
