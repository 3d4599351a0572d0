/*
 * Shows the fragment_blank layout and has no logic of its own. Attaching it to an activity that
 * does not implement HollaBack throws a ClassCastException.
 */
package com.driver.jolt.joltdriver.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.driver.jolt.joltdriver.R;
import com.driver.jolt.joltdriver.common.HollaBack;

public class BlankFragment extends Fragment {
    public HollaBack holla;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            holla = (HollaBack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCompleteListener");

        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot lets the container add the view itself.
        View v = inflater.inflate(R.layout.fragment_blank, container, false);

        return v;
    }
}
