/*
 * Hosts a two-page allergy screen whose ViewPager pages come from RecordsPagerAdapter and are kept
 * in step with action bar tabs both ways: selecting a tab moves the pager, and swiping a page
 * selects its tab. The options menu is rebuilt on each tab change, and its items show only on the
 * second tab. There the filter action opens the inherited date range popup, and onFilterApplied
 * then refreshes the current page for the inherited startDate and endDate. Intent extras name the
 * patient and can make the screen open straight on the second page.
 */
package com.melleza.allergy;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.data.BaseActivity;
import app.data.BackHandler;

import app.data2.LayoutIds;
import app.data2.StringIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import app.records.RecordsPagerAdapter;
import app.records.VisitController;

import java.util.List;

import org.json.JSONException;

public class ActivityAllergies extends BaseActivity  implements  ActionBar.TabListener {
    // Declare Variables
    public ViewPager viewPager;
    /**
     * Titles in tab order. Their positions match the pager pages, so position 1 is both the second
     * tab and the second page.
     */
    private String[] tabTitles;
    boolean openRecord;
    private ActionBar actionBar;

    public RecordsPagerAdapter pagerAdapter;
    /**
     * Read by onCreateOptionsMenu and set on each tab selection before the menu is invalidated.
     */
    boolean menuVisible;


    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The options menu is shown only while the record tab is selected.
        if (tab.getPosition() == 1)
            menuVisible = true;
        else
            menuVisible = false;

        // Forces onCreateOptionsMenu to run again so the visibility just chosen takes effect.
        invalidateOptionsMenu();

        viewPager.setCurrentItem(tab.getPosition());

    }

    @Override
    public void onBackPressed() {
        System.out.println("Hello from fragment");
        // An open date popup takes the back press first, so back closes the popup without leaving
        // the screen.
        if (datePopup != null && datePopup.isShowing()) {
            datePopup.dismiss();
        } else {
            //** Check each child Fragment
            boolean customBackHandled = false;
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null) {
                System.out.println("Hello from fragment_1");
                // Fragments are asked in the manager's order, and the first one that reports it
                // handled back stops the loop. Fragments that do not implement BackHandler are
                // skipped.
                for (Fragment child : fragments) {
                    if (child instanceof BackHandler) {
                        System.out.println("Hello from fragment_2");
                        customBackHandled = ((BackHandler) child).onBackPressed();
                        if (customBackHandled) {
                            break;
                        }
                    }
                }
            }
            //** If not handled, perform the default back action
            if (!customBackHandled) {
                super.onBackPressed();
            }
        }
    }

    private void readExtras() throws JSONException {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // currentId is an inherited field; it becomes null if the extras carry no patientID.
            currentId =extras.getString("patientID");
            String stData=extras.getString("stData");
            if(stData!=null){
                System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>"+stData);
                // Any stData that contains the text recID anywhere in the string requests opening
                // on the record page. The value is not parsed further here.
                if(stData.indexOf("recID")!=-1){
                    openRecord=true;
                }
            }

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.tabsActivity);
        viewPager = (ViewPager) findViewById(ViewIds.pager);
        pagerAdapter = new RecordsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabTitles = new String[] { getString(StringIds2.allergyFirstTab),
                getString(StringIds2.allergySecondTab) };


        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        // tab navigation mode
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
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

                        getSupportActionBar().setSelectedNavigationItem(arg0);

                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {

                    }
                });
        try {
            readExtras();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // readExtras runs after the tabs and page listener are set up, so moving to page 1 here
        // also selects the second tab through onPageSelected. forceRecreate is set on the adapter
        // before the move.
        if (openRecord) {
            pagerAdapter.forceRecreate = true;
            viewPager.setCurrentItem(1);
        }
        // initState is inherited and runs only after currentId has been read from the extras.
        initState();

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Nothing

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Nothing

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(StringIds.tabsMenu, menu);
        // Items stay in the menu but are hidden, so the same menu resource is inflated on every
        // tab.
        if (!menuVisible) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.actionFilter) {
            // Filtering always moves to the second page first, so onFilterApplied acts on it.
            viewPager.setCurrentItem(1);
            showDateRangePopup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFilterApplied() {
        int id = viewPager.getCurrentItem();
        VisitController fragment = (VisitController) pagerAdapter
                .getItem(id);
        // The current page is cast to VisitController and refreshed with the inherited startDate
        // and endDate. Because the filter action moves to page 1 first, that is normally the page
        // refreshed.
        fragment.refresh(startDate, endDate);

    }

}
