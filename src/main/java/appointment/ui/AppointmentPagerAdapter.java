/*
 * Runs a two-page pager. Position 1 starts as the appointment list, and every other position gets
 * a new NewAppointmentFragment. The list's callback removes the list, puts an
 * EditAppointmentFragment in the same slot and calls notifyDataSetChanged. getItemPosition then
 * reports the old page as gone, so the pager calls getItem again. appointmentJson is the hand-off
 * point: the list's edit button stores the chosen record there and the edit form reads it.
 */
package appointment.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.data.BaseFragment;
import app.data.Callback;

import org.json.JSONObject;

public class AppointmentPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds whatever fills page 1: the list at first and the edit form after an edit. Once set,
     * getItem returns it as is.
     */
    BaseFragment listFragment;
    public final FragmentManager fragmentManager;
    public JSONObject appointmentJson;

    public AppointmentPagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
    }

    @Override
    public int getCount() {
        return 2;
    }

    // Edit pages are always recreated so the selected appointment is shown
    @Override
    public int getItemPosition(Object object) {
        System.out.println("><>>>>>>>>Jordan");
        if (object instanceof AppointmentListFragment && listFragment instanceof EditAppointmentFragment)
            return POSITION_NONE;
        else if (object instanceof EditAppointmentFragment)
            return POSITION_NONE;
        return POSITION_UNCHANGED;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 1) {
            if (listFragment == null) {
                listFragment = AppointmentListFragment.newInstance(new Callback() {
                    @Override
                    public void onEdit() {
                        // The list fragment is removed and replaced by the edit form, and
                        // notifyDataSetChanged() makes the pager ask for its pages again.
                        fragmentManager.beginTransaction().remove(listFragment).commit();
                        listFragment = EditAppointmentFragment.newInstance();
                        listFragment.setAutoClose(true);
                        notifyDataSetChanged();
                    }
                });
            }
            return listFragment;
        } else return NewAppointmentFragment.newInstance();

    }
}
