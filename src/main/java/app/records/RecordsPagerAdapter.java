/*
 * Supplies two pages to a ViewPager. Page 0 gets a new AllergyAddFragment on each getItem call.
 * Page 1 gets a cached fragment that starts as a VisitController, or as an AllergyListFragment
 * when forceRecreate is set. The VisitController's onEdit callback swaps the cache for an
 * AllergyListFragment, and getItemPosition reports the stale page as gone so the pager asks for
 * page 1 again.
 */
package app.records;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.data.BaseFragment;
import app.data.Callback;

import org.json.JSONObject;

public class RecordsPagerAdapter extends FragmentStatePagerAdapter {

    public final FragmentManager fragmentManager;
    BaseFragment currentFragment;
    /**
     * Entry chosen for editing; AllergyAdapter fills it in just before the edit callback fires.
     */
    public JSONObject pendingData;
    public boolean forceRecreate;

    public RecordsPagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public int getItemPosition(Object object) {
        // -2: position none, -1: position unchanged
        if( (object instanceof VisitController) &&
                ( currentFragment instanceof AllergyListFragment)){
            // A VisitController is dropped once the slot holds a list fragment. List fragments
            // always report as changed, so the pager calls getItem(1) again and receives the
            // cached fragment.
            return -2;
        }
        else if( object instanceof AllergyListFragment)
            return -2;
        return -1;
    }

    @Override
    public Fragment getItem(int index) {
        if (index == 1) {
            // Only the first request for page 1 builds a fragment; later calls return the cached
            // one.
            if (currentFragment == null) {
                if(forceRecreate) {
                    AllergyListFragment recFragment = AllergyListFragment.newInstance();
                    currentFragment = recFragment;
                    currentFragment.setAutoClose(true);
                }else {
                    VisitController visitFragment = VisitController.newInstance(new Callback() {
                        @Override
                        public void onEdit() {
                            // The old fragment is removed first, then the slot is swapped and
                            // notifyDataSetChanged() asks the pager to refresh. getItemPosition
                            // then returns POSITION_NONE for the stale page.
                            fragmentManager.beginTransaction().remove(currentFragment).commit();
                            AllergyListFragment recFragment = AllergyListFragment.newInstance();
                            currentFragment = recFragment;
                            currentFragment.setAutoClose(true);
                            notifyDataSetChanged();
                        }
                    });
                    currentFragment = visitFragment;
                }
            }
            return currentFragment;
        }else {
            return AllergyAddFragment.newInstance();
        }
    }
}
