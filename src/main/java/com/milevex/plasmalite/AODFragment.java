/*
 * Builds the AOD settings screen by inflating fragment_aod and handing each control to the shared
 * Stuff helpers along with the string key it is stored under. One startFeature call wires the top
 * switch with the aod_rl_settings container, then one autoswipe checkbox and six action spinners
 * follow, each spinner paired with a vibrate checkbox.
 */
package com.milevex.plasmalite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AODFragment extends Fragment {

    /**
     * Every lookup below searches rootView, so all wiring must run after inflate; attachToRoot is
     * false because the fragment manager adds the returned view to the container itself.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_aod, container, false);
        // One values array is loaded and shared by all six spinners, so editing ary_actions_values
        // changes the choices for every position at once.
        String [] mActionsValues = getResources().getStringArray(R.array.ary_actions_values);

        Stuff.startFeature(rootView, R.id.aod_switch_enable, R.id.aod_rl_settings,"stg_m_aod");

        Stuff.startCheckbox(rootView,R.id.aod_checkbox_autoswipe, "stg_aod_autoswipe");

        // Each spinner key such as stg_aod_left_action has a matching stg_vibrate_aod_left
        // checkbox key on the next line; adding a position means adding both.
        Stuff.startSpinner(rootView,R.id.aod_spinner_left_action,"stg_aod_left_action", mActionsValues);
        Stuff.startCheckbox(rootView,R.id.aod_checkbox_vibrate_left, "stg_vibrate_aod_left");
        Stuff.startSpinner(rootView,R.id.aod_spinner_center_high_action,"stg_aod_centerhigh_action", mActionsValues);
        Stuff.startCheckbox(rootView,R.id.aod_checkbox_vibrate_center_high, "stg_vibrate_aod_centerhigh");
        Stuff.startSpinner(rootView,R.id.aod_spinner_center_action,"stg_aod_center_action", mActionsValues);
        Stuff.startCheckbox(rootView,R.id.aod_checkbox_vibrate_center, "stg_vibrate_aod_center");
        Stuff.startSpinner(rootView,R.id.aod_spinner_center_low_action,"stg_aod_centerlow_action", mActionsValues);
        Stuff.startCheckbox(rootView,R.id.aod_checkbox_vibrate_center_low, "stg_vibrate_aod_centerlow");

        Stuff.startSpinner(rootView,R.id.aod_spinner_right_action,"stg_aod_right_action", mActionsValues);
        Stuff.startCheckbox(rootView,R.id.aod_checkbox_vibrate_right, "stg_vibrate_aod_right");
        Stuff.startSpinner(rootView,R.id.aod_spinner_home_action,"stg_aod_home_action", mActionsValues);
        Stuff.startCheckbox(rootView,R.id.aod_checkbox_vibrate_home, "stg_vibrate_aod_home");

        return rootView;
    }
}
