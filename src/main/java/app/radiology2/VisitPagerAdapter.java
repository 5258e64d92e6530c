/*
 * Supplies two pages to a view pager: position 1 holds a visit list that can turn into an edit
 * form, and any other position gets a new exam form. currentFragment caches page 1, so the same
 * instance returns until the edit callback swaps it. visitData is the record the edit form reads
 * through the owning activity.
 */
package app.radiology2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.data.BaseFragment;
import app.data.Callback;

import org.json.JSONObject;

public class VisitPagerAdapter extends FragmentStatePagerAdapter {

	public final FragmentManager fragmentManager;
	/**
	 * When true, page 1 opens straight on the edit form without the list.
	 */
	public boolean deferCreation;
	BaseFragment currentFragment;
	public JSONObject visitData;

	public VisitPagerAdapter(FragmentManager fm) {
		super(fm);
		this.fragmentManager = fm;
		System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
	}

	@Override
	public Fragment getItem(int position) {
		System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
		System.out.println("position= " + position);
		if (position == 1) {
			if (currentFragment == null) {
				if(!deferCreation) {
					// the list is replaced by the form once its callback fires
					currentFragment = RadiologyVisitFragment.newInstance(new Callback() {
						@Override
						public void onEdit() {
							fragmentManager.beginTransaction().remove(currentFragment).commit();
							currentFragment = RadiologyFormFragment.newInstance(" -> child fragment of tag 2");
							currentFragment.setAutoClose(true);
							VisitPagerAdapter.this.notifyDataSetChanged();
						}
					});
				} else {
					currentFragment = RadiologyFormFragment.newInstance(" -> child fragment of tag 2");
					currentFragment.setAutoClose(true);
				}
			}
			return currentFragment;
		} else {
			return ExamFormFragment.newInstance();
		}
	}

	@Override
	public int getItemPosition(Object object) {
		if (object instanceof RadiologyVisitFragment && currentFragment instanceof RadiologyFormFragment) {
			return -2;
		} else if (object instanceof RadiologyFormFragment) {
			return -2;
		} else {
			return -1;
		}
	}

	@Override
	public int getCount() {
		return 2;
	}
}
