/*
 * Supplies the two pages of the visit screen. Position 0 always gets a fresh PathologyFragment.
 * Position 1 starts as a PathFragment, whose Callback.onEdit swaps in a RadiologyFragment; when
 * pendingRestore is set, it opens as a RadiologyFragment directly. currentFragment keeps the live
 * page 1 fragment, and getItemPosition returns POSITION_NONE for the one being replaced, so
 * notifyDataSetChanged makes the pager call getItem again.
 */
package app.pathology;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.data.BaseFragment;
import app.data.Callback;

import org.json.JSONObject;

public class VisitPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Live page 1 fragment. getItem returns it unchanged while it is non-null.
     */
    BaseFragment currentFragment;
    public final FragmentManager fragmentManager;
    /**
     * Public so the host can set it; RadiologyFragment reads it in onCreateView to choose its data
     * source.
     */
    public JSONObject visitData;
    /**
     * When true and no page 1 fragment exists yet, getItem builds a RadiologyFragment directly and
     * skips PathFragment.
     */
    public boolean pendingRestore;

    public VisitPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
        System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
    }
    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public int getItemPosition(Object object) {
        // Radiology pages are always rebuilt so a swapped-in fragment shows up
        if (object instanceof PathFragment  && currentFragment instanceof RadiologyFragment) {
            return POSITION_NONE;
        }
        if (object instanceof RadiologyFragment ){
            return POSITION_NONE;
        }
        return POSITION_UNCHANGED;
    }

    @Override
    public Fragment getItem(int position) {
        System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
        System.out.println("position= "+position);
        switch (position) {
            case 0: {
                return PathologyFragment.newInstance();
            }
            case 1: {
                if (currentFragment == null ) {
                    if (!pendingRestore) {
                        currentFragment = PathFragment.newInstance(new Callback() {
                            @Override
                            public void onEdit() {
                                System.out.println("=-=-=-=-=-==-=-==-=-==-=-==-=-==-=-==-=-==-=-=");
                                // The old fragment is removed before currentFragment is replaced.
                                // notifyDataSetChanged then queries getItemPosition and calls
                                // getItem(1), which returns the new RadiologyFragment.
                                fragmentManager.beginTransaction().remove(currentFragment).commit();
                                currentFragment = RadiologyFragment.newInstance(" -> child fragment of tag 2");
                                currentFragment.setAutoClose(true);
                                notifyDataSetChanged();
                            }
                        });
                    }else {
                        currentFragment = RadiologyFragment.newInstance(" -> child fragment of tag 2");
                        currentFragment.setAutoClose(true);
                    }
                }
                return currentFragment;
            }
        }
        // getCount is 2, so the pager never asks for this fallback position.
        return PathologyFragment.newInstance();
    }
}
