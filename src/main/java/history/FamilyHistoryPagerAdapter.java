package history;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.data.BaseFragment;
import app.data.Callback;
import app.familyhistory.VisitFormFragment;
import app.familyhistory.VisitListFragment;

import org.json.JSONObject;

/**
 * Two pages as on the allergy screen: page 0 is a new-entry form, page 1 the list, which is swapped
 * for the edit form of selectedRecord when a row's edit is tapped.
 */
public class FamilyHistoryPagerAdapter extends FragmentStatePagerAdapter {

    public final FragmentManager fragmentManager;
    BaseFragment currentFragment;
    public JSONObject selectedRecord;
    /**
     * When true, page 1 opens the form directly instead of the list.
     */
    public boolean showRecordOnly;

    public FamilyHistoryPagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public int getItemPosition(Object object) {
        // The list is dropped once currentFragment holds a form, so the pager calls getItem(1)
        // again and gets that form.
        if (object instanceof VisitListFragment && currentFragment instanceof VisitFormFragment) return POSITION_NONE;
        // The form held in currentFragment is fetched again on every data change, while the page 0
        // form stays.
        if (object instanceof VisitFormFragment && object == currentFragment) return POSITION_NONE;
        return POSITION_UNCHANGED;
    }

    @Override
    public Fragment getItem(int position) {
        if (position != 1) return VisitFormFragment.newInstance(null);
        // Page 1 is made only once, and later calls return the same instance until onEdit replaces
        // it.
        if (currentFragment == null) {
            if (showRecordOnly) {
                currentFragment = VisitFormFragment.newInstance(selectedRecord);
            } else {
                currentFragment = VisitListFragment.newInstance(new Callback() {
                    @Override
                    public void onEdit() {
                        fragmentManager.beginTransaction().remove(currentFragment).commit();
                        // currentFragment must change before notifyDataSetChanged, because
                        // getItemPosition reads it to drop the list.
                        currentFragment = VisitFormFragment.newInstance(selectedRecord);
                        notifyDataSetChanged();
                    }
                });
            }
        }
        return currentFragment;
    }
}
