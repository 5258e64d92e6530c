/*
 * Supplies the pages of the glucose screen and swaps page 1 from list to edit form in place. The
 * list's onEdit callback removes the list fragment, creates an edit fragment and calls
 * notifyDataSetChanged. getItemPosition then reports the old page as gone, so the pager asks
 * getItem again.
 */
package app.glucose;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.data.BaseFragment;
import app.data.Callback;

import org.json.JSONObject;

/**
 * Two pages. Position 0 is always a new GlucoseEntryFragment. Position 1 switches between the list and the
 * edit form, and data holds the entry the edit form reads.
 */
public class  BloodGlucosePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The fragment kept for page 1; getItem returns it unchanged on later calls, and only onEdit
     * replaces it.
     */
    BaseFragment currentFragment;
    public final FragmentManager fragmentManager;
    public boolean created;
    public JSONObject data;

    public BloodGlucosePagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
    }

    @Override
    public int getCount() {
        return 2;

    }
    @Override
    public int getItemPosition(Object object) {
        // The list is reported gone only while an edit fragment is current, so other refreshes
        // keep it. An edit fragment is reported gone on every notify.
        if (object instanceof BloodGlucoseListFragment) {
            if (currentFragment instanceof BloodGlucoseEditFragment) {
                return POSITION_NONE;
            }
        }
        if (object instanceof BloodGlucoseEditFragment) {
            return POSITION_NONE;
        }
        return POSITION_UNCHANGED;
    }
    @Override
    public Fragment getItem(int position) {
        if(position == 1){
            if (currentFragment == null) {
                // created picks the first page 1 content: false starts with the list, and true
                // opens the edit form directly, which reads data.
                if (!created) {
                    currentFragment = BloodGlucoseListFragment.newInstance(new Callback(){
                        @Override
                        public void onEdit(){
                            System.out.println("=-=-=-=-=-==-=-==-=-==-=-==-=-==-=-==-=-==-=-=");
                            fragmentManager.beginTransaction().remove(currentFragment).commit();
                            // The new edit fragment reads data when its view is created, so data
                            // must already hold the chosen entry.
                            currentFragment = BloodGlucoseEditFragment.newInstance();
                            currentFragment.setAutoClose(true);
                            // notifyDataSetChanged is the adapter's change notification, which
                            // triggers the getItemPosition checks above.
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    currentFragment = BloodGlucoseEditFragment.newInstance();
                    currentFragment.setAutoClose(true);
                }
            }
            return currentFragment;
        }else{
            // Page 0 gets a new entry fragment on every call.
            return GlucoseEntryFragment.newInstance();
        }
    }
}
