/*
 * Shows a two-page pager with one action-bar tab per page and keeps the selected tab and the
 * visible page in step both ways. onCreate wires the adapter, tabs and page listener, then reads
 * the intent extras. If the extras ask for it, it switches the adapter to record-only mode and
 * jumps to the second page before initState runs. Choosing the second tab makes the options menu
 * visible; its action item opens the second page and a date-range popup. Back presses close that
 * popup first, then go to fragments that implement BackHandler, and only then to the default
 * handling.
 */
package com.melleza.familyHistory;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.data.BackHandler;
import app.data.BaseActivity;
import history.FamilyHistoryPagerAdapter;
import app.familyhistory.VisitListFragment;
import app.data2.LayoutIds;
import res.MenuIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import java.util.List;

import org.json.JSONException;

public class ActivityFamilyHistory extends BaseActivity implements ActionBar.TabListener{

    public ViewPager viewPager;
    private String[] tabTitles;
    private ActionBar actionBar;
    public FamilyHistoryPagerAdapter pagerAdapter;
    /**
     * Both flags start false: showRecordTab can only be set by readIntentExtras, and
     * showOptionsMenu only by onTabSelected.
     */
    boolean showRecordTab,showOptionsMenu;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityFamilyHistory);

        viewPager = (ViewPager) findViewById(ViewIds.viewPager);

        pagerAdapter = new FamilyHistoryPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabTitles=new String[]{getString(StringIds2.firstTabTitle),getString(StringIds2.secondTabTitle)};

        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ActionBar.Tab tab;
        // Tabs are added in title order, so tab index i must match adapter page i for the two-way
        // sync to line up.
        for (String tabTitle : tabTitles) {
            tab = actionBar.newTab()
                    .setText(tabTitle)
                    .setTabListener(this);
            actionBar.addTab(tab); // add the tab to the action bar
        }

        // Swiping a page selects the tab with the same index; onTabSelected does the reverse by
        // setting the pager's current item.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float position0ffset, int position0ffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // keep the selected tab in sync with the visible page
                getSupportActionBar().setSelectedNavigationItem(position);

            }
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // A JSONException is only printed, and onCreate goes on with whatever state was set before
        // the failure.
        try {
            readIntentExtras();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // showRecordTab is only set by readIntentExtras, which runs before this check.
        if(showRecordTab){
            pagerAdapter.showRecordOnly=true;
            viewPager.setCurrentItem(1);
        }
        initState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.familyHistoryMenu, menu);
        // Every inflated item is hidden unless showOptionsMenu is true; selecting the second tab
        // sets it to true.
        if(!showOptionsMenu){
            for(int i=0; i < menu.size(); i++)
                menu.getItem(i).setVisible(false);
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId=item.getItemId();
        // Only the action item is handled here, for example by going to page 1 and then showing
        // the date popup; every other item id goes to the superclass.
        if(itemId==ViewIds.menuAction){
            viewPager.setCurrentItem(1);
            showDateRangePopup();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);

        }
    }
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The second tab shows the menu; any other tab hides it once it is rebuilt.
        if(tab.getPosition()==1)
            showOptionsMenu=true;
        else{
            showOptionsMenu=false;
        }
        // Forces onCreateOptionsMenu to run again so it sees the new value of showOptionsMenu.
        invalidateOptionsMenu();
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onBackPressed() {
        System.out.println("Hello from fragment");
        // An open date popup takes the back press and nothing else happens.
        if(datePopup!=null && datePopup.isShowing()){
            datePopup.dismiss();
        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            boolean handled=false;
            if (fragments != null) {
                System.out.println("Hello from fragment_1");
                // Fragments are asked in the fragment manager's list order, and the first one
                // whose onBackPressed returns true ends the search.
                for (Fragment f : fragments) {
                    if (f != null && f instanceof BackHandler) {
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
    }
    private void readIntentExtras() throws JSONException {
        Bundle extras=getIntent().getExtras();
        if(extras!=null){
            // Sets the inherited currentId from the "patientID" extra, which is null when that key
            // is absent.
            currentId=extras.getString("patientID");
            String data=extras.getString("stData");
            if(data!=null){
                System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>"+data);
                // This is a plain substring test, not JSON parsing: an stData of {"recID":5}
                // contains "recID" and turns on record-only mode.
                if(data.indexOf("recID")!=-1){
                    showRecordTab=true;
                }
            }
        }
    }
    @Override
    public void onFilterApplied(){
        int position = viewPager.getCurrentItem();
        // The fragment at the current page must be a VisitListFragment, or the cast throws
        // ClassCastException.
        VisitListFragment aObj = (VisitListFragment) pagerAdapter.getItem(position);
        aObj.loadVisits();
    }
}
