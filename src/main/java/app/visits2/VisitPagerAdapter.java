/*
 * Supplies two pager pages. Position 0 is a new VisitFormFragment on each call; position 1 starts
 * as the visit list and can be switched to the edit form. The list's onEdit callback removes the
 * list, stores a VisitEditFragment in currentFragment and calls notifyDataSetChanged.
 * getItemPosition then reports the old list as gone, so the pager asks getItem(1) again and gets
 * the edit fragment.
 */
package app.visits2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.data.BaseFragment;
import app.data.Callback;

import org.json.JSONObject;

public class VisitPagerAdapter extends FragmentStatePagerAdapter {

	public final FragmentManager fragmentManager;
	public JSONObject visit;
	/**
	 * The page at position 1; null until the first getItem(1).
	 */
	BaseFragment currentFragment ;
	
	public VisitPagerAdapter(FragmentManager fm) {
		super(fm);
		fragmentManager = fm;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public int getItemPosition(Object object) {
		 
	    System.out.println("><>>>>>>>>Sami");
	     // POSITION_NONE makes the pager drop the page and ask for it again; the edit fragment
	     // always gets it, the list only after it has been replaced.
	     if (object instanceof VisitListFragment && currentFragment instanceof VisitEditFragment)
	         return POSITION_NONE;
	    else if (object instanceof VisitEditFragment)
	    	return POSITION_NONE;
	       
	    return POSITION_UNCHANGED;
	    
		
	 }
	@Override
	public Fragment getItem(int position) {

		if (position == 1) {

			if (currentFragment == null)
				currentFragment = VisitListFragment.newInstance(new Callback(){

					@Override
					public void onEdit() {
				
						fragmentManager.beginTransaction().remove(
								currentFragment).commit();
							
								
						currentFragment = VisitEditFragment.newInstance(" -> child fragment of tag 2");
					
						currentFragment.setAutoClose(true);

						notifyDataSetChanged();
					}
				});
			return currentFragment;
		} else {
			
			return VisitFormFragment.newInstance();
		}
	}
}
