/*
 * Builds the side squeeze settings screen by binding views from its layout to stored setting keys
 * through Stuff helpers. There is one enable switch, a group of action spinners, and checkboxes
 * for vibration and power-first behaviour.
 */
package com.milevex.plasmalite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SideSqueezeFragment extends Fragment {

    public SideSqueezeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sidesqueeze, container, false);
        // Every action spinner on this screen offers the same values array.
        String[] mActionsValues = getResources().getStringArray(R.array.ary_actions_values);

        // The enable switch is passed together with the settings container and is stored under
        // stg_m_p.
        Stuff.startFeature(rootView,
                R.id.sidesqueeze_switch_enable,
                R.id.sidesqueeze_rl_settings, "stg_m_p");

        // Each spinner and checkbox reads and writes the key passed beside its view id, so two
        // views given the same key would share one setting.
        Stuff.startSpinner(rootView, R.id.sidesqueeze_spinner_squz_action, "stg_p_squz_a", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.sidesqueeze_checkbox_vibrate_squz, "stg_p_squz_v");
        Stuff.startSpinner(rootView, R.id.sidesqueeze_spinner_squz_so_action, "stg_p_squz_so_a", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.sidesqueeze_checkbox_vibrate_squz_so, "stg_p_squz_so_v");
        Stuff.startCheckbox(rootView, R.id.sidesqueeze_checkbox_powerfirst_squz_so, "stg_p_squz_p");
        Stuff.startSpinner(rootView, R.id.sidesqueeze_spinner_squz_c_action, "stg_p_squz_c", mActionsValues);
        Stuff.startSpinner(rootView, R.id.sidesqueeze_spinner_squz_l_action, "stg_p_squz_l", mActionsValues);
        Stuff.startSpinner(rootView, R.id.sidesqueeze_spinner_squz_h_action, "stg_p_squz_h", mActionsValues);


        // The spinners and checkbox from here on use the _lp_ forms of the keys above.
        Stuff.startSpinner(rootView, R.id.sidesqueeze_spinner_squz_lp_action, "stg_p_squz_lp_a", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.sidesqueeze_checkbox_vibrate_squz_lp, "stg_p_squz_lp_v");
        Stuff.startSpinner(rootView, R.id.sidesqueeze_spinner_squz_lp_c_action, "stg_p_squz_lp_c", mActionsValues);
        Stuff.startSpinner(rootView, R.id.sidesqueeze_spinner_squz_lp_l_action, "stg_p_squz_lp_l", mActionsValues);
        Stuff.startSpinner(rootView, R.id.sidesqueeze_spinner_squz_lp_h_action, "stg_p_squz_lp_h", mActionsValues);

        return rootView;
    }
}
