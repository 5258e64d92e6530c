/*
 * Supplies a two-page pager: page 0 is a new DrugFormFragment on each request, and page 1 is a
 * cached fragment that starts as a RecordListFragment and is swapped for a VisitDrugFragment when
 * its callback's onEdit runs. getItemPosition then reports POSITION_NONE for the outdated page, so
 * the pager asks getItem for it again.
 */
package app.drug;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.data.BaseFragment;
import app.data.Callback;

import org.json.JSONArray;

public class DrugPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Must be set before page 1 is first built; when true, page 1 starts directly as a
     * VisitDrugFragment.
     */
    public boolean restoring;
    private BaseFragment currentFragment;
    private final FragmentManager fragmentManager;
    /**
     * Public holder for the selected record's entries; this class never reads it.
     */
    public JSONArray patientData;


    public DrugPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager=fm;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        if(position==1){
            // Built once and returned on later calls until onEdit replaces it.
            if(currentFragment==null){
                if(!restoring)
                    currentFragment = RecordListFragment.newInstance(new Callback() {
                        @Override
                        public void onEdit() {
                            // Removes the list fragment, swaps in the visit view and notifies the
                            // pager so that getItemPosition() marks the old page for recreation.
                            fragmentManager.beginTransaction().remove(currentFragment).commit();
                            currentFragment = VisitDrugFragment.newInstance();
                            currentFragment.setAutoClose(true);
                            notifyDataSetChanged();
                        }
                    });
                else {
                    currentFragment = VisitDrugFragment.newInstance();
                    currentFragment.setAutoClose(true);
                }
            }
            return currentFragment;
        }
        return DrugFormFragment.newInstance();
    }



    @Override
    public int getItemPosition(Object object) {
        System.out.println("><>>>>>>>>Robin");
        // After the swap, the old list page is dropped. A VisitDrugFragment is also reported as
        // gone, so on each notifyDataSetChanged the pager calls getItem again, which returns the
        // cached currentFragment.
        if(object instanceof RecordListFragment && currentFragment instanceof VisitDrugFragment){
            return POSITION_NONE;
        }
        return (object instanceof VisitDrugFragment) ? POSITION_NONE : POSITION_UNCHANGED;
    }
}
