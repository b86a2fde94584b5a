/*
 * Wires the HP settings screen from fragment_hp. A startFeature call handles the top switch with
 * the hp_rl_settings container, then a single standalone spinner follows. Three sections come
 * after, one with five position spinners, one with three long-press spinners and one with a
 * double-press spinner. All spinners share one actions array.
 */
package com.milevex.plasmalite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HPFragment extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hp, container, false);

        // Every spinner on this screen receives this same array, so its stored keys draw from one
        // value set.
        String [] mActionsValues = getResources().getStringArray(R.array.ary_actions_values);

        Stuff.startFeature(rootView, R.id.hp_switch_enable, R.id.hp_rl_settings,"stg_m_hp");

        // Wired directly, outside any startSection array.
        Stuff.startSpinner(rootView,R.id.hp_spinner_p_action,"stg_hp_p_a", mActionsValues);

        // The array lists the five position spinners in left-to-right order, then the container;
        // each spinner is then wired with a short key from stg_hp_l_a to stg_hp_r_a.
        Stuff.startSection(rootView, R.id.hp_switch_enable_hp_s, new Integer[]{R.id.hp_spinner_left_action, R.id.hp_spinner_left_high_action, R.id.hp_spinner_center_action, R.id.hp_spinner_right_high_action, R.id.hp_spinner_right_action,R.id.hp_rl_settings_hp},"stg_m_hp_s");
        Stuff.startSpinner(rootView,R.id.hp_spinner_left_action,"stg_hp_l_a", mActionsValues);
        Stuff.startSpinner(rootView,R.id.hp_spinner_left_high_action,"stg_hp_lh_a", mActionsValues);
        Stuff.startSpinner(rootView,R.id.hp_spinner_center_action,"stg_hp_c_a", mActionsValues);
        Stuff.startSpinner(rootView,R.id.hp_spinner_right_high_action,"stg_hp_rh_a", mActionsValues);
        Stuff.startSpinner(rootView,R.id.hp_spinner_right_action,"stg_hp_r_a", mActionsValues);

        // Numbered long-press spinners 1 to 3 map in order to keys stg_hp_lp_1_a through
        // stg_hp_lp_3_a.
        Stuff.startSection(rootView, R.id.hp_switch_enable_hp_lp, new Integer[]{R.id.hp_spinner_lp_1_action, R.id.hp_spinner_lp_2_action, R.id.hp_spinner_lp_3_action,R.id.hp_rl_settings_lp},"stg_m_hp_lp");
        Stuff.startSpinner(rootView,R.id.hp_spinner_lp_1_action,"stg_hp_lp_1_a", mActionsValues);
        Stuff.startSpinner(rootView,R.id.hp_spinner_lp_2_action,"stg_hp_lp_2_a", mActionsValues);
        Stuff.startSpinner(rootView,R.id.hp_spinner_lp_3_action,"stg_hp_lp_3_a", mActionsValues);

        // The smallest section: one spinner and its container under stg_m_hp_dp.
        Stuff.startSection(rootView, R.id.hp_switch_enable_hp_dp, new Integer[]{R.id.hp_spinner_dp_action,R.id.hp_rl_settings_hp_dp},"stg_m_hp_dp");
        Stuff.startSpinner(rootView,R.id.hp_spinner_dp_action,"stg_hp_dp_a", mActionsValues);

        return rootView;
    }

}
