/*
 * Wires the advanced settings screen: a battery section with its threshold spinner, then immersive
 * timeout and command mode spinners and an auto checkbox. Each spinner gets its own resource
 * array.
 */
package com.milevex.plasmalite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AdvancedFragment extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_advanced, container, false);

        // The threshold spinner id appears both in this section array and in its own startSpinner
        // call on the next line.
        Stuff.startSection(rootView, R.id.advanced_switch_enable_batt, new Integer[]{R.id.advanced_rl_settings_batt, R.id.advanced_spinner_batt_thold},"stg_m_b");
        Stuff.startSpinner(rootView,R.id.advanced_spinner_batt_thold,"stg_bat_shutdownthold", getResources().getStringArray(R.array.ary_batt_thold_values));

        Stuff.startSpinner(rootView,R.id.advanced_spinner_imtimeout,"stg_immersive_timeout", getResources().getStringArray(R.array.ary_times_1_values));

        Stuff.startSpinner(rootView,R.id.advanced_spinner_commandmode,"stg_commandmode", getResources().getStringArray(R.array.ary_commandmodes_values));
        Stuff.startCheckbox(rootView,R.id.advanced_checkbox_autoas,"stg_autoas");

        return rootView;
    }

}
