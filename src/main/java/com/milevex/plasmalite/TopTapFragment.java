/*
 * Builds the settings screen for the top-tap gesture by inflating fragment_toptap and binding its
 * controls to string keys through the Stuff helpers. After the master switch under stg_m_tt, it
 * sets up five groups in order: single taps, corner taps, up-corner actions, double taps and
 * corner swipes. Four of the groups begin with an option checkbox of their own, while the
 * up-corner group begins directly with a spinner. Every spinner shares one action values array.
 */
package com.milevex.plasmalite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TopTapFragment extends Fragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_toptap, container, false);
        String[] mActionsValues = getResources().getStringArray(R.array.ary_actions_values);
        
        Stuff.startFeature(rootView, R.id.toptap_switch_enable, R.id.toptap_rl_settings, "stg_m_tt");

		// Single-tap group. The status-bar checkbox comes first, then one spinner and vibrate pair
		// for each of the left, center and right zones.
		Stuff.startCheckbox(rootView, R.id.toptap_checkbox_ignorestatusbar, "stg_tt_ignorestatusbar");
        Stuff.startSpinner(rootView, R.id.toptap_spinner_left_tt_action, "stg_left_tt_action", mActionsValues);
        // The vibrate checkbox ids use left_high, center_high and right_high, but their keys use
        // tt. Ids and keys therefore follow different naming schemes in this group.
        Stuff.startCheckbox(rootView, R.id.toptap_checkbox_vibrate_left_high, "stg_vibrate_left_tt");
        Stuff.startSpinner(rootView, R.id.toptap_spinner_center_tt_action, "stg_center_tt_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.toptap_checkbox_vibrate_center_high, "stg_vibrate_center_tt");
        Stuff.startSpinner(rootView, R.id.toptap_spinner_right_tt_action, "stg_right_tt_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.toptap_checkbox_vibrate_right_high, "stg_vibrate_right_tt");
        
        // The corner group has its own status-bar checkbox, keyed with a _corner suffix, separate
        // from the one above.
        Stuff.startCheckbox(rootView, R.id.toptap_checkbox_ignorestatusbar_corners, "stg_tt_ignorestatusbar_corner");
        Stuff.startSpinner(rootView, R.id.toptap_spinner_left_corner_tt_action, "stg_left_tt_corner_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.toptap_checkbox_vibrate_left_tt_corner, "stg_vibrate_left_tt_corner");
        Stuff.startSpinner(rootView, R.id.toptap_spinner_right_corner_tt_action, "stg_right_tt_corner_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.toptap_checkbox_vibrate_right_tt_corner, "stg_vibrate_right_tt_corner");
        
        // This group and the swipe group use short keys. The key ending in _a goes with the
        // spinner, and the key ending in _v goes with the vibrate checkbox.
        Stuff.startSpinner(rootView, R.id.toptap_spinner_corner_up_left_action, "stg_tt_f_l_a", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.toptap_checkbox_corner_up_left_vibrate, "stg_tt_f_l_v");
        Stuff.startSpinner(rootView, R.id.toptap_spinner_corner_up_right_action, "stg_tt_f_r_a", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.toptap_checkbox_corner_up_right_vibrate, "stg_tt_f_r_v");
        
        // The double-tap group mirrors the single-tap group, with _dt added to each key.
        Stuff.startCheckbox(rootView, R.id.toptap_checkbox_ignorestatusbar_dt, "stg_tt_ignorestatusbar_dt");
        Stuff.startSpinner(rootView, R.id.toptap_spinner_left_tt_dt_action, "stg_left_tt_dt_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.toptap_checkbox_vibrate_left_high_dt, "stg_vibrate_left_tt_dt");
        Stuff.startSpinner(rootView, R.id.toptap_spinner_center_tt_dt_action, "stg_center_tt_dt_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.toptap_checkbox_vibrate_center_high_dt, "stg_vibrate_center_tt_dt");
        Stuff.startSpinner(rootView, R.id.toptap_spinner_right_tt_dt_action, "stg_right_tt_dt_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.toptap_checkbox_vibrate_right_high_dt, "stg_vibrate_right_tt_dt");
        
        // The early-swipe checkbox leads the l2r and r2l swipe pairs, and all three keys share the
        // stg_tt_ts prefix.
        Stuff.startCheckbox(rootView, R.id.toptap_checkbox_earlyswipe, "stg_tt_ts_early");
        Stuff.startSpinner(rootView, R.id.toptap_spinner_corner_l2r_action, "stg_tt_ts_lr_a", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.toptap_checkbox_vibrate_corner_l2r, "stg_tt_ts_lr_v");
        Stuff.startSpinner(rootView, R.id.toptap_spinner_corner_r2l_action, "stg_tt_ts_rl_a", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.toptap_checkbox_vibrate_corner_r2l, "stg_tt_ts_rl_v");
        
		
        // Only the inflated view is returned; nothing is kept in fields.
        return rootView;
	}
}
