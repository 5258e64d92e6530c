package com.melleza.appointment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.o0_2;
import androidx.viewpager.widget.ViewPager;

import app.data.BaseActivity;

import app.data2.LayoutIds;
import app.data2.StringIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import appointment.ui.AppointmentListFragment;
import appointment.ui.AppointmentPagerAdapter;

/**
 * Two-tab appointment screen; the options menu is shown only on the second tab.
 */
public class ActivityAppoint extends BaseActivity implements androidx.appcompat.app.a_2.c_2{
    // Declare Variables
    private ViewPager viewPager;
    private String[] tabTitles;

    public AppointmentPagerAdapter pagerAdapter;
    boolean menuVisible;
    private  androidx.appcompat.app.a_2 actionBar;
    private void readExtras() {

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            patientId =extras.getString("patientID");

        // Patient info is loaded even when no extras are present, in which case patientId keeps
        // its earlier value.
        loadPatientInfo();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(LayoutIds.tabsActivity);

        tabTitles = new String[] { getString(StringIds2.appointFirstTab),
                getString(StringIds2.appointSecondTab) };

        readExtras();

        viewPager = (ViewPager) findViewById(ViewIds.pager);
        actionBar = o0();

        pagerAdapter = new AppointmentPagerAdapter(c0());
        viewPager.setAdapter(pagerAdapter);

        actionBar.v(true);
        // tab navigation mode
        actionBar.w(2);
        for (String tabTitle : tabTitles) {
            actionBar.f(actionBar
                    .m().h(tabTitle)
                    .g(this));

        }
        viewPager
                .setOnPageChangeListener(new ViewPager.i_2() {
                    @Override
                    public void a(int arg0, float arg1,
                                  int arg2) {

                    }

                    @Override
                    public void c(int arg0) {

                        actionBar.x(arg0);

                    }

                    @Override
                    public void b(int arg0) {

                    }
                });



    }

    @Override
    public void D(androidx.appcompat.app.a_2.b_2 tab, o0_2 ft) {

    }

    @Override
    public void n(androidx.appcompat.app.a_2.b_2 tab, o0_2 ft) {
        // Only tab index 1 shows the menu; invalidateOptionsMenu forces onCreateOptionsMenu to
        // re-check this flag.
        if (tab.d() == 1)
            menuVisible = true;
        else
            menuVisible = false;

        invalidateOptionsMenu();
        viewPager.setCurrentItem(tab.d());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(StringIds.tabsMenu, menu);
        // Items are inflated first and then hidden, not left out, so the item ids stay the same on
        // every tab.
        if (!menuVisible) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
        return true;
    }

    @Override
    public void y(androidx.appcompat.app.a_2.b_2 tab, o0_2 ft) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == ViewIds.actionFilter) {


            // Filtering always jumps to page 1, the page whose fragment applyFilter casts to
            // AppointmentListFragment.
            viewPager.setCurrentItem(1);
            showFilter();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void applyFilter() {
        int id = viewPager.getCurrentItem();
        AppointmentListFragment fragment = (AppointmentListFragment) pagerAdapter
                .q(id);
        fragment.fetchAppointments(filterFrom, filterTo);


    }
}
