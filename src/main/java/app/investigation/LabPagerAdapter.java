/*
 * Supplies a two-page pager where position 1 holds a cached, swappable child fragment and every
 * other position gets a new InvestigationFormFragment. The list fragment's onEdit callback removes
 * the list, caches a VisitFormFragment in its place and calls notifyDataSetChanged.
 * getItemPosition then makes the pager rebuild page 1 with the new instance.
 */
package app.investigation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.data.BaseFragment;
import app.data.Callback;

import org.json.JSONArray;

public class LabPagerAdapter extends FragmentStatePagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * Assigned from outside; LabResultAdapter stores the entries of the visit being edited here.
     */
    public JSONArray labs;
    /**
     * When true, page 1 starts directly as the visit form instead of the list.
     */
    public boolean restoring;
    private BaseFragment childFragment;

    public LabPagerAdapter(FragmentManager m) {
        super(m);
        this.fragmentManager = m;
    }

    @Override
    public Fragment getItem(int pos) {
        if (pos == 1) {
            if (childFragment == null) {
                if (!restoring) {
                    childFragment = InvestigationListFragment.newInstance(new Callback() {
                        @Override
                        public void onEdit() {
                            fragmentManager.beginTransaction().remove(childFragment).commit();
                            childFragment = VisitFormFragment.newInstance(" -> child fragment of tag 2");
                            childFragment.setAutoClose(true);
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    childFragment = VisitFormFragment.newInstance(" -> child fragment of tag 2");
                    childFragment.setAutoClose(true);
                }
            }
            return childFragment;
        } else {
            return InvestigationFormFragment.newInstance();
        }
    }


    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public int getItemPosition(Object f) {
        System.out.println("><>>>>>>>>Sample");
        // -2 is POSITION_NONE, so the pager drops the list once the cache holds a visit form and
        // recreates a visit form on every change; -1 (POSITION_UNCHANGED) keeps every other
        // fragment.
        if (f instanceof InvestigationListFragment && childFragment instanceof VisitFormFragment) {
            return -2;
        } else if (f instanceof VisitFormFragment) {
            return -2;
        } else {
            return -1;
        }
    }

}
