/*
 * Builds the general settings screen from fragment_general. Most features follow one pattern:
 * startSection takes a switch id, an array of view ids and a key, then each spinner or checkbox
 * named in that array is wired with its own key. A few controls stand alone outside any section.
 * Three arrays are loaded once: actions for most spinners, notification-bar choices and autoplay
 * choices.
 */
package com.milevex.plasmalite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GeneralFragment extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_general, container, false);

        // Loaded once and shared; only the nb_autoopen spinner uses the second array and only the
        // jack autoplay spinner uses the third.
        String [] mActionsValues = getResources().getStringArray(R.array.ary_actions_values);
        String [] mNBActionsValues = getResources().getStringArray(R.array.ary_immnb_values);
        String [] mAutoplayActionsValues = getResources().getStringArray(R.array.ary_autoplay_values);

        // Power long press has two spinners, a normal one and a "_so" one, both listed in the
        // section array and both wired below with separate keys.
        Stuff.startSection(rootView, R.id.general_switch_enable_power_lp, new Integer[]{R.id.general_spinner_power_lp_so, R.id.general_spinner_power_lp,R.id.general_rl_settings_power},"stg_m_pkey_lp");
        Stuff.startSpinner(rootView,R.id.general_spinner_power_lp,"stg_pkeylongpress_action", mActionsValues);
        Stuff.startSpinner(rootView,R.id.general_spinner_power_lp_so,"stg_pkeylongpress_so_action", mActionsValues);

        // The double-press section covers a camera checkbox and one "_so" action spinner; there is
        // no non-"_so" double-press spinner here.
        Stuff.startSection(rootView, R.id.general_switch_enable_power_dp, new Integer[]{R.id.general_checkbox_cameradpdisabled, R.id.general_spinner_power_dp_so_action, R.id.general_rl_settings_power_dp},"stg_m_pkey_dp");
        Stuff.startCheckbox(rootView,R.id.general_checkbox_cameradpdisabled,"stg_camdpdisabled");
        Stuff.startSpinner(rootView,R.id.general_spinner_power_dp_so_action,"stg_pkeydp_so_action", mActionsValues);

        // Home long press is a single-spinner section, with the container id listed last in the
        // array.
        Stuff.startSection(rootView, R.id.general_switch_enable_home_lp, new Integer[]{R.id.general_spinner_home_lp_action, R.id.general_rl_settings_home_lp},"stg_m_hkey_lp");
        Stuff.startSpinner(rootView,R.id.general_spinner_home_lp_action,"stg_hkey_lp_action", mActionsValues);

        Stuff.startSection(rootView, R.id.general_switch_enable_power_vd, new Integer[]{R.id.general_spinner_power_vd, R.id.general_spinner_power_vd,R.id.general_rl_settings_power_vd},"stg_m_pkey_vd");
        Stuff.startSpinner(rootView,R.id.general_spinner_power_vd,"stg_pkeyvoldown_action", mActionsValues);

        // The four-finger and wide-finger sections follow the same shape: one normal spinner, one
        // home spinner, and their container.
        Stuff.startSection(rootView, R.id.general_switch_enable_4finger, new Integer[]{R.id.general_spinner_4finger,R.id.general_spinner_4finger_home,R.id.general_rl_settings_4finger},"stg_m_4finger");
        Stuff.startSpinner(rootView,R.id.general_spinner_4finger,"stg_4finger_action", mActionsValues);
        Stuff.startSpinner(rootView,R.id.general_spinner_4finger_home,"stg_4finger_home_action", mActionsValues);

        Stuff.startSection(rootView, R.id.general_switch_enable_wide, new Integer[]{R.id.general_spinner_wide,R.id.general_spinner_wide_home,R.id.general_rl_settings_wide},"stg_m_wfinger");
        Stuff.startSpinner(rootView,R.id.general_spinner_wide,"stg_widefinger_action", mActionsValues);
        Stuff.startSpinner(rootView,R.id.general_spinner_wide_home,"stg_widefinger_home_action", mActionsValues);

        // These two controls belong to no section, so they are wired whatever the state of the
        // switches above.
        Stuff.startSpinner(rootView,R.id.general_spinner_nb_autoopen,"stg_nb_autoopen", mNBActionsValues);
        Stuff.startCheckbox(rootView,R.id.general_checkbox_spen_autoim,"stg_spen_autoim");

        // stg_m_ar is stored by a checkbox rather than a section switch, even though it uses the
        // stg_m_ key prefix.
        Stuff.startCheckbox(rootView,R.id.general_checkbox_ar,"stg_m_ar");

        // The lockscreen section holds a double-tap spinner and a three-finger spinner, both
        // drawing on the actions array.
        Stuff.startSection(rootView,R.id.general_switch_enable_dt_ls, new Integer[]{R.id.general_spinner_dt_ls_action, R.id.general_spinner_3finger_ls_action,R.id.general_rl_settings_dt_ls},"stg_m_dt_ls");
        Stuff.startSpinner(rootView,R.id.general_spinner_dt_ls_action,"stg_dt_ls_action", mActionsValues);
        Stuff.startSpinner(rootView,R.id.general_spinner_3finger_ls_action,"stg_3finger_ls_action", mActionsValues);

        // The jack section mixes an action spinner, an always checkbox and an autoplay spinner,
        // the only one fed mAutoplayActionsValues.
        Stuff.startSection(rootView,R.id.general_switch_enable_jack, new Integer[]{R.id.general_spinner_jack_in, R.id.general_checkbox_jack_in_always,R.id.general_spinner_jack_autoplay,R.id.general_rl_settings_jack},"stg_m_jack");
        Stuff.startSpinner(rootView,R.id.general_spinner_jack_in,"stg_jack_in_action", mActionsValues);
        Stuff.startCheckbox(rootView,R.id.general_checkbox_jack_in_always,"stg_jack_in_always");
        Stuff.startSpinner(rootView,R.id.general_spinner_jack_autoplay,"stg_jack_in_autoplay", mAutoplayActionsValues);

        // The two fingerprint spinners are also outside any section and take the shared actions
        // array.
        Stuff.startSpinner(rootView,R.id.general_spinner_fp_north_action,"stg_fp_north_action", mActionsValues);
        Stuff.startSpinner(rootView,R.id.general_spinner_fp_south_action,"stg_fp_south_action", mActionsValues);

        return rootView;
    }

}
