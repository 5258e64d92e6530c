/*
 * Supplies the two pages of the surgery pager. Position 0 is always a fresh SurgeryNewFragment.
 * Position 1 is a cached fragment that starts as SurgeryListFragment, or as SurgeryEditFragment
 * when deferCreate is set. The list's onEdit callback swaps in an edit fragment and calls
 * notifyDataSetChanged; getItemPosition then reports the old page as changed, so getItem(1)
 * returns the cached edit fragment.
 */
package app.surgeries;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.data.BaseFragment;
import app.data.Callback;

import org.json.JSONObject;

public class SurgeryPagerAdapter extends FragmentStatePagerAdapter {

    public final FragmentManager fragmentManager;
    public JSONObject surgeryData;
    /**
     * Read only the first time page 1 is built, while currentFragment is still null.
     */
    public boolean deferCreate;
    
    /**
     * Page 1's fragment; once set, every later getItem(1) returns it.
     */
    BaseFragment currentFragment;

    public SurgeryPagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;  
        System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
    }

    @Override
    public int getCount() {
        return 2;
    }

    // -2 makes the pager recreate the page, -1 keeps it
    @Override
    public int getItemPosition(Object object) {
        // Worked cases: a list page while currentFragment is an edit fragment gives -2, and any
        // edit page gives -2. The new-record page, or a list that is still current, gives -1.
        if(object instanceof SurgeryListFragment && currentFragment instanceof SurgeryEditFragment)
        {
            return -2;
        }
        if (object instanceof SurgeryEditFragment) {
            return -2;
        }
        else {
            return -1;
        }
    }

    @Override
    public Fragment getItem(int position) {
    	System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
        System.out.println("position= " + position);
        if (position == 1){
            if (currentFragment == null) {
                if (!deferCreate) {
                    currentFragment = SurgeryListFragment.newInstance(new Callback() {
                    	@Override
                    	public void onEdit() {
                    		Log.e("Surgery Pager Adapter","View Pager Page Select");
                            System.out.println("=-=-=-=-=-==-=-==-=-==-=-==-=-==-=-==-=-==-=-=");
                    		// The list is removed before currentFragment is overwritten, since the
                    		// transaction needs the old reference.
                    		fragmentManager.beginTransaction().remove(currentFragment).commit();
                            
                            currentFragment = SurgeryEditFragment.newInstance(" -> child fragment of tag 2");
                            currentFragment.setAutoClose(true);
                            
                    		// Notifies the pager of the change, which calls getItemPosition() and
                    		// brings in the new edit fragment.
                    		notifyDataSetChanged();
                    	}
                    });
                } else {
                    currentFragment = SurgeryEditFragment.newInstance(" -> child fragment of tag 2");
                    currentFragment.setAutoClose(true);
                }
            }
            return currentFragment;
        }
        return SurgeryNewFragment.newInstance();
    }
    
}
