/*
 * Supplies the two pages of a ViewPager2: position 0 is a new BpEntryFragment each time, and
 * position 1 is a cached list fragment that replaces itself with an edit fragment. The swap
 * happens in the list's onEdit callback, which removes the list, creates the edit fragment, shifts
 * every item id with advanceIdBase, and notifies the pager so it asks for fresh pages.
 * pendingRecord is a public holder for the record to edit.
 */
package app.bloodpressure.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.data.BaseFragment;
import app.data.Callback;
import app.glucose.BloodGlucoseEditFragment;

import org.json.JSONObject;

public class VisitPagerAdapter extends FragmentStateAdapter   {
	public final FragmentManager fragmentManager;
	public JSONObject pendingRecord;
	public boolean restored;
	private long itemIdBase = 0;
	BaseFragment currentFragment;

	public VisitPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
		super(fm, lifecycle);
		fragmentManager = fm;
	}

	// Shifts all item ids so the pager treats existing pages as new ones
	public void advanceIdBase(int i) {
		// Adding the item count plus i moves every id past the old range: from base 0 with two
		// pages and i of 1, the base becomes 3, so ids 0 and 1 become 3 and 4.
		itemIdBase = itemIdBase + getItemCount() + i;
	}

	@Override
	public int getItemCount() {
		return  2 ;
	}

	@Override
	public long getItemId(int position) { return itemIdBase + position;}

	@Override
	public boolean containsItem(long itemId) {
		System.out.println("containsItem called");
		// Reports an id as present only while the cached page is a BloodGlucoseEditFragment; in
		// every other case it answers false.
		return (currentFragment instanceof BloodGlucoseEditFragment ) ;
	}

	@Override
	public Fragment createFragment(int position) {
		if (position == 1) {
			// A cached fragment is returned unchanged; when there is none, restored decides
			// whether the list is built or the edit fragment is built directly.
			if (currentFragment == null)
				if (!restored)
					currentFragment = VisitListFragment.newInstance(new Callback() {
		@Override public void onEdit() {
			System.out.println("111=-=-=-=-=-==-=-==-=-==-=-==-=-==-=-==-=-==-=-=");
			fragmentManager.beginTransaction().remove(currentFragment).commit();
			currentFragment =  VisitEditFragment.newInstance();
			currentFragment.setAutoClose(true);
			System.out.println("222=-=-=-=-=-==-=-==-=-==-=-==-=-==-=-==-=-==-=-=");
			advanceIdBase(1); notifyDataSetChanged();
			}
		});
				else { currentFragment = VisitEditFragment.newInstance(); currentFragment.setAutoClose(true); }
			return currentFragment;
		}
		 
		else
			return BpEntryFragment.newInstance();
	}
  
}
