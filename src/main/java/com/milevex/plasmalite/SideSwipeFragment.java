/*
 * Builds the side-swipe settings screen: it inflates the layout and binds each control to a
 * settings file through Stuff, so every control starts from its stored value and writes back on
 * change. A master switch shows or hides the whole settings block, and each of five right-edge
 * directions gets a normal action spinner, a slow action spinner and a vibrate checkbox.
 */
package com.milevex.plasmalite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SideSwipeFragment extends Fragment {

    /**
     * Android recreates fragments through this public no-argument constructor, so it must stay.
     */
    public SideSwipeFragment () {}

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sideswipe, container, false);
        // All spinners share this array, so a selected position is saved as the value at that
        // index.
        String[] mActionsValues = getResources().getStringArray(R.array.ary_actions_values);
        // The block is visible only when stg_m_ss holds exactly "1"; an empty or missing file
        // hides it.
        Stuff.startFeature(rootView,R.id.sideswipe_switch_enable,R.id.sideswipe_rl_settings,"stg_m_ss");

        Stuff.startCheckbox(rootView,R.id.sideswipe_checkbox_startvib,"stg_ss_startvib");

        // Keys follow stg_ss_r_<direction>_a for the normal action and _slow_a for the slow one,
        // with _v for the vibrate flag.
        Stuff.startSpinner(rootView,R.id.sideswipe_spinner_right_up_action,"stg_ss_r_up_a",mActionsValues);
        Stuff.startSpinner(rootView,R.id.sideswipe_spinner_right_up_slow_action,"stg_ss_r_up_slow_a",mActionsValues);
        Stuff.startCheckbox(rootView,R.id.sideswipe_checkbox_vibrate_right_up,"stg_ss_r_up_v");

        Stuff.startSpinner(rootView,R.id.sideswipe_spinner_right_diagup_action,"stg_ss_r_diagup_a",mActionsValues);
        Stuff.startSpinner(rootView,R.id.sideswipe_spinner_right_diagup_slow_action,"stg_ss_r_diagup_slow_a",mActionsValues);
        Stuff.startCheckbox(rootView,R.id.sideswipe_checkbox_vibrate_right_diagup,"stg_ss_r_diagup_v");

        Stuff.startSpinner(rootView,R.id.sideswipe_spinner_right_out_action,"stg_ss_r_out_a",mActionsValues);
        Stuff.startSpinner(rootView,R.id.sideswipe_spinner_right_out_slow_action,"stg_ss_r_out_slow_a",mActionsValues);
        Stuff.startCheckbox(rootView,R.id.sideswipe_checkbox_vibrate_right_out,"stg_ss_r_out_v");

        Stuff.startSpinner(rootView,R.id.sideswipe_spinner_right_diagdown_action,"stg_ss_r_diagdown_a",mActionsValues);
        Stuff.startSpinner(rootView,R.id.sideswipe_spinner_right_diagdown_slow_action,"stg_ss_r_diagdown_slow_a",mActionsValues);
        Stuff.startCheckbox(rootView,R.id.sideswipe_checkbox_vibrate_right_diagdown,"stg_ss_r_diagdown_v");


        Stuff.startSpinner(rootView,R.id.sideswipe_spinner_right_down_action,"stg_ss_r_down_a",mActionsValues);
        Stuff.startSpinner(rootView,R.id.sideswipe_spinner_right_down_slow_action,"stg_ss_r_down_slow_a",mActionsValues);
        Stuff.startCheckbox(rootView,R.id.sideswipe_checkbox_vibrate_right_down,"stg_ss_r_down_v");


        return rootView;
    }
}
