/*
 * Drives a two-page pager. Page 0 always gets a new VisitEditFragment, and page 1 holds a list
 * fragment that can be swapped in place for an EditVisitFragment. The list's onEdit callback
 * removes the list, puts an EditVisitFragment in currentFragment and calls notifyDataSetChanged.
 * getItemPosition then reports the old list and any edit fragment as POSITION_NONE (-2), so the
 * pager calls getItem(1) again and shows the new fragment.
 */
package app.visits;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.data.BaseFragment;
import app.data.Callback;

import org.json.JSONObject;

public class VisitPagerAdapter extends FragmentStatePagerAdapter {
    public final FragmentManager fragmentManager;
    public boolean reloading;
    public JSONObject selectedRecord;
    BaseFragment currentFragment;

    public VisitPagerAdapter(FragmentManager manager) {
        super(manager);
        fragmentManager = manager;
    }

    // -2 makes the pager recreate the page, -1 keeps it in place
    @Override
    public int getItemPosition(Object object) {
        if (object instanceof VisitListFragment && currentFragment instanceof EditVisitFragment) {
            return -2;
        } else if (object instanceof EditVisitFragment) {
            return -2;
        }
        return -1;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 1) {
            if (currentFragment == null) {
                // If reloading is set before page 1 is first built, the page opens directly on an
                // EditVisitFragment.
                if (!reloading) {
                    currentFragment = VisitListFragment.newInstance(new Callback() {
                        @Override
                        public void onEdit() {
                            System.out.println("=-=-=-=-=-==-=-==-=-==-=-==-=-==-=-==-=-==-=-=");
                            fragmentManager.beginTransaction().remove(currentFragment).commit();
                            currentFragment = EditVisitFragment.newInstance();
                            currentFragment.setAutoClose(true);
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    currentFragment = EditVisitFragment.newInstance();
                    currentFragment.setAutoClose(true);
                }
            }
            return currentFragment;
        } else {
            return VisitEditFragment.newInstance();
        }
    }
}
