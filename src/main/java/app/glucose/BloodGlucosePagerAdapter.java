package app.glucose;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.f0_2;
import androidx.fragment.app.m0_2;

import data.BaseFragment;
import data.Callback;

import org.json.JSONObject;

/**
 * Two pages. Position 0 is always a new ExamUploader. Position 1 switches between the list and the
 * edit form, and data holds the entry the edit form reads.
 */
public class  BloodGlucosePagerAdapter extends m0_2 {
    BaseFragment currentFragment;
    public final f0_2 fragmentManager;
    public boolean created;
    public JSONObject data;

    public BloodGlucosePagerAdapter(f0_2 fm) {
        super(fm);
        fragmentManager = fm;
    }

    @Override
    public int getCount() {
        return 2;

    }
    /**
     * Returning POSITION_NONE makes the pager drop the stale list after a switch to edit, and
     * always recreate the edit page.
     */
    @Override
    public int getItemPosition(Object object) {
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
                if (!created) {
                    currentFragment = BloodGlucoseListFragment.newInstance(new Callback(){
                        @Override
                        public void onEditRequested(){
                            System.out.println("=-=-=-=-=-==-=-==-=-==-=-==-=-==-=-==-=-==-=-=");
                            // The list fragment is removed from the manager first, so the edit
                            // fragment that takes its place is not shown on top of it.
                            fragmentManager.o().n(currentFragment).g();
                            currentFragment = BloodGlucoseEditFragment.newInstance();
                            currentFragment.setEditMode(true);
                            // i() is read here as the adapter's change notification, which
                            // triggers the getItemPosition checks above.
                            i();
                        }
                    });
                } else {
                    // When created is set, the edit form is shown at once instead of the list.
                    currentFragment = BloodGlucoseEditFragment.newInstance();
                    currentFragment.setEditMode(true);
                }
            }
            return currentFragment;
        }else{
            return ExamUploader.newInstance();
        }
    }
}
