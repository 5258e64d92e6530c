/*
 * Drives a two-page pager for the vaccine screen. Page 0 is a fresh AddVisitFragment on every
 * getItem call. Page 1 is a cached fragment that starts as the visit list, or as the edit screen
 * when pendingReload is set. The list's onEdit callback swaps it for the edit screen.
 */
package app.vaccines;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.data.BaseFragment;
import app.data.Callback;

import org.json.JSONObject;

public class VisitPagerAdapter extends FragmentStatePagerAdapter {
    BaseFragment currentFragment;
    public final FragmentManager fragmentManager;
    public boolean pendingReload;
    public JSONObject selectedVisit;

    public VisitPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public int getItemPosition(Object object) {
        // -2 is POSITION_NONE, which makes the pager drop and rebuild that page. A list fragment
        // is dropped only once page 1 has become an edit fragment, and an edit fragment is always
        // dropped. Everything else returns -1, which is POSITION_UNCHANGED.
        if ((object instanceof VisitListFragment) && (this.currentFragment instanceof EditVisitFragment)) {
            return -2;
        }
        if (object instanceof EditVisitFragment) {
            return -2;
        }
        return -1;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 1) {
            // The cached fragment is created only while the field is null; later calls return the
            // same instance.
            if (this.currentFragment == null) {
                if (!this.pendingReload) {
                    this.currentFragment = VisitListFragment.newInstance(new Callback() {
                        @Override
                        public void onEdit() {
                            // The old list fragment is removed and committed before
                            // notifyDataSetChanged() is called, so the pager rebuilds page 1 with
                            // the edit fragment.
                            VisitPagerAdapter.this.fragmentManager.beginTransaction().remove(VisitPagerAdapter.this.currentFragment).commit();
                            VisitPagerAdapter.this.currentFragment = EditVisitFragment.newInstance();
                            VisitPagerAdapter.this.currentFragment.setAutoClose(true);
                            VisitPagerAdapter.this.notifyDataSetChanged();
                        }
                    });
                } else {
                    this.currentFragment = EditVisitFragment.newInstance();
                    this.currentFragment.setAutoClose(true);
                }
            }
            return this.currentFragment;
        }
        return AddVisitFragment.newInstance();
    }
}
