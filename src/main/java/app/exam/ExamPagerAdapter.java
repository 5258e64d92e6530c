/*
 * Supplies the two pages of the exam screen. Every position other than 1 gets a new
 * NewExamFragment. Page 1 is kept in currentFragment and starts as the exam list, unless
 * pendingLoad is set before the first getItem(1), in which case it starts as an edit page.
 * getItemPosition returns POSITION_NONE for the list once an edit page has replaced it, and for
 * any edit page, so notifyDataSetChanged rebuilds them. examJson carries the record chosen for
 * editing.
 */
package app.exam;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.data.BaseFragment;
import app.data.Callback;

import org.json.JSONObject;

public class ExamPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Read only when page 1 is first built; it has no effect after currentFragment is set.
     */
    public boolean pendingLoad;
    public final FragmentManager fragmentManager;
    BaseFragment currentFragment;

    public ExamPagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;

    }
    @Override
    public int getCount() {
        return 2;
    }
    public JSONObject examJson;


    @Override
    public int getItemPosition(Object object) {
        // The list is dropped only after currentFragment has become an edit page; an edit page is
        // rebuilt on every data change.
        if (object instanceof ExamListFragment && currentFragment instanceof EditExamFragment)
        {
            return POSITION_NONE;
        }
        else if (object instanceof EditExamFragment)
        {
            return POSITION_NONE;
        }
        // Default behaviour
        return POSITION_UNCHANGED;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                // Page 1 is created once and then reused until onEdit replaces it.
                if(currentFragment == null) {
                    if(!pendingLoad) {
                        currentFragment = ExamListFragment.newInstance(new Callback() {
                            @Override
                            public void onEdit() {
                                // Runs when a record is chosen for editing. The list page is
                                // removed, currentFragment becomes the edit page, and the pager
                                // refreshes so that getItemPosition() rebuilds page 1.
                                fragmentManager.beginTransaction().remove(currentFragment).commit();
                                currentFragment = EditExamFragment.newInstance(" -> child fragment of tag 2");
                                currentFragment.setAutoClose(true);
                                notifyDataSetChanged();
                            }
                        });
                    }
                    else {
                        currentFragment = EditExamFragment.newInstance(" -> child fragment of tag 2");
                        currentFragment.setAutoClose(true);
                    }
                }
                return currentFragment;

            default:
                return NewExamFragment.newInstance();

        }
    }

}
