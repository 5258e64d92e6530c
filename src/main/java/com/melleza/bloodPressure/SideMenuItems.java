/*
 * Side-menu fragment that inflates the blood pressure menu layout. On attach it requires its host
 * to implement the empty OnItemSelectedListener interface and keeps the host as itemListener.
 */
package com.melleza.bloodPressure;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melleza.R;

public class SideMenuItems extends Fragment  {

    public interface OnItemSelectedListener {
    }

    private SideMenuItems.OnItemSelectedListener itemListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.b_p_menu_items, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface makes attach fail with a ClassCastException
        // naming that context.
        if (!(context instanceof SideMenuItems.OnItemSelectedListener)) {
            throw new ClassCastException(
                    context.toString() + " must implement MyListFragment.OnItemSelectedListener");
        }
        itemListener = (SideMenuItems.OnItemSelectedListener) context;
    }

}
