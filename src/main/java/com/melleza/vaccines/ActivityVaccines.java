/*
 * Shows a two-tab screen in which the action-bar tabs and a ViewPager backed by the vaccines
 * VisitPagerAdapter move each other: choosing a tab pages the pager, and paging selects the tab.
 * onCreate builds the pager and tabs, then reads the patient id and a possible record request from
 * the intent, and opens page 1 with a pending reload when asked. secondTabSelected, set on each
 * tab change, decides whether menu items show. onFilterApplied passes startDate and endDate to the
 * list fragment on the current page. Back first dismisses an open date popup, then offers the
 * press to BackHandler fragments.
 */
package com.melleza.vaccines;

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
import app.vaccines.VisitListFragment;
import app.vaccines.VisitPagerAdapter;

import java.util.List;

import org.json.JSONException;

public class ActivityVaccines extends BaseActivity implements ActionBar.TabListener {
    public ViewPager viewPager;
    public VisitPagerAdapter pagerAdapter;

    private ActionBar actionBar;
    private String[] tabTitles;
    /**
     * Set only when stData contains recID; it is read once, in onCreate, after readIntentExtras.
     */
    boolean recordRequested;
    /**
     * True only while tab 1 is selected; while false, onCreateOptionsMenu hides every inflated
     * item.
     */
    boolean secondTabSelected;

    public ActivityVaccines() {
        super();
    }


    private void readIntentExtras() throws JSONException
    {
        Bundle extras = getIntent().getExtras();
        String stData;
        if(extras!=null) {
            // A missing patientID key makes getString return null, so currentId becomes null; with
            // no extras, currentId is not touched.
            currentId = extras.getString("patientID");
            stData = extras.getString("stData");
            if(stData!=null) {
                System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>" + stData);
                // For stData "{recID:12}", indexOf gives 1, so recordRequested becomes true; the
                // key can sit anywhere in the text.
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
        // Tab i carries title i, and tab positions serve directly as page indices, so the order
        // here must follow the pages.
        tabTitles = new String[]{
                getString(StringIds2.tabNew),
                getString(StringIds2.tabList)
        };
        actionBar =  getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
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
                        // The page index is given to the action bar as a tab position, so after a
                        // swipe the tab at the same index shows as selected.
                        getSupportActionBar().setSelectedNavigationItem(i);
                    }
                }
        );

        try {
            readIntentExtras();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // readIntentExtras has already run, so this check sees the request from the current
        // intent.
        if(recordRequested)
        {
            // Activity was called to open a specific record: force loading/refreshing of fragment,
            // then show second tab
            pagerAdapter.pendingReload = true;
            viewPager.setCurrentItem(1);
        }
        // initState runs last, after the pager and the possible jump to page 1.
        initState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(StringIds.recordMenu, menu);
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
            // Paging to 1 first makes it the current item that onFilterApplied reads.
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
        // The cast requires the page at the current position to be this package's
        // VisitListFragment, or ClassCastException is thrown.
        VisitListFragment ve  = ((VisitListFragment)pagerAdapter.getItem(pos));
        ve.load(startDate,endDate);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        if(tab.getPosition()==1 )
            secondTabSelected = true;
        else
            secondTabSelected = false;
        // Rebuilding the menu lets onCreateOptionsMenu show or hide items by the new flag.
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

        // An open date popup takes the press first and is only dismissed; fragments and the
        // default behaviour are not reached.
        if(datePopup!=null && datePopup.isShowing())
        {
            datePopup.dismiss();
            return;
        }

        List<Fragment> fl = getSupportFragmentManager().getFragments();
        if(fl!=null) {
            System.out.println("Hello from fragment_1");
            for(Fragment fragment : fl){
                if (fragment instanceof BackHandler) {
                    System.out.println("Hello from fragment_2");
                    // The first BackHandler returning true stops the loop and keeps handled true.
                    if (handled = ((BackHandler) fragment).onBackPressed()) {
                        break;
                    }
                }
            }
        }
        // When nothing handled the press, the default back behaviour runs.
        if(!handled)
            super.onBackPressed();
    }


}
