/*
 * Supplies the two pages of a radiology ViewPager. Position 0 is a DbRecordWriter. Position 1 is
 * the visit list, or a VisitsFragment once an edit starts or when pendingReload is set. The page-1
 * fragment is cached in currentFragment, and getItemPosition tells the pager when to rebuild it.
 * selectedData carries the record the list hands over for editing.
 */
package app.radiology;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.data.BaseFragment;
import app.data.Callback;

import org.json.JSONObject;

public class RadPagerAdapter extends FragmentStatePagerAdapter
{
    //----------------------------------------------------------------------------------------------
    public final FragmentManager fragmentManager;

    public JSONObject selectedData;

    public boolean pendingReload;

    BaseFragment currentFragment;

    @Override
    public int getCount(){

        return 2;

    }

    //----------------------------------------------------------------------------------------------
    public RadPagerAdapter( FragmentManager fm )
    {
        //------------------------------------------------------------------------------------------
        super( fm );

        this.fragmentManager = fm;

        System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
    }
    //----------------------------------------------------------------------------------------------
    // -2 makes the pager recreate the page, -1 keeps it as it is
    @Override
    public int getItemPosition(Object object)
    {

        // Once currentFragment is a VisitsFragment, the old list gets -2, so the pager drops it
        // and calls getItem(1), which returns the cached VisitsFragment. A VisitsFragment gets -2
        // on every check, and any other page is kept.
        if( object instanceof RadListFragment && currentFragment instanceof VisitsFragment) {

            return -2;
        }
        else if( object instanceof VisitsFragment ) {

            return -2;
        }

        return -1;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public androidx.fragment.app.Fragment getItem(int position)
    {
        //------------------------------------------------------------------------------------------
        System.out.println( "$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$" );
        System.out.println( "position= "+position );
        //------------------------------------------------------------------------------------------
        if( position == 1 ) {

            // The page-1 fragment is built only when none is cached, so later getItem(1) calls
            // reuse it.
            if( currentFragment == null ){

                // With pendingReload set, the list is skipped and the VisitsFragment opens
                // straight away.
                if( !pendingReload ) {

                    currentFragment =
                        RadListFragment.newInstance( new Callback() {
                            @Override
                            public void onEdit() {

                                System.out.println( "=-=-=-=-=-==-=-==-=-==-=-==-=-==-=-==-=-==-=-=" );

                                // The list fragment is removed before being replaced by the edit
                                // page, and notifyDataSetChanged() then makes the pager ask
                                // getItemPosition() again, which returns -2 for it.
                                fragmentManager.beginTransaction().remove(currentFragment).commit();

                                currentFragment = VisitsFragment.newInstance( " -> child fragment of tag 2" );

                                currentFragment.setAutoClose(true);

                                notifyDataSetChanged();
                            }
                        } );
                }
                else {

                    currentFragment = VisitsFragment.newInstance( " -> child fragment of tag 2" );

                    currentFragment.setAutoClose(true);
                }
            }

            return currentFragment;
        }

        // Every position other than 1 gets a new DbRecordWriter on each call.
        return DbRecordWriter.newInstance();
    }
    //----------------------------------------------------------------------------------------------
}
