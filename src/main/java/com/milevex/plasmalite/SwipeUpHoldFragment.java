/*
 * Builds the settings screen for the swipe-up-and-hold gesture by inflating fragment_swipeuphold
 * and binding its controls to string keys through the Stuff helpers. After the master switch under
 * stg_m_swipeuphold, it sets up three zones in order: left, center and right. Each zone has the
 * same shape: an instant checkbox, then four pairs of action spinner and vibrate checkbox for the
 * long, longer, longest and bump stages. The stg_m_swipeuphold key is the same one
 * SwipeUpHighFragment reads to decide whether to hide one of its sections.
 */
package com.milevex.plasmalite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SwipeUpHoldFragment extends Fragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_swipeuphold, container, false);
        // Shared by all twelve action spinners on this screen, four in each of the three zones.
        String[] mActionsValues = getResources().getStringArray(R.array.ary_actions_values);
        
        // The master switch is set up before any zone.
        Stuff.startFeature(rootView, R.id.swipeuphold_switch_enable, R.id.swipeuphold_rl_settings, "stg_m_swipeuphold");
        
        // The left zone starts with its instant checkbox, followed by its four stages. Stage
        // action keys end in up_action, as in stg_leftlongup_action, while the vibrate keys drop
        // the up, as in stg_vibrate_left_long. Keep both patterns in mind when adding a stage.
        Stuff.startCheckbox(rootView, R.id.swipeuphold_checkbox_instant_left, "stg_instant_left");
        Stuff.startSpinner(rootView, R.id.swipeuphold_spinner_left_long_action, "stg_leftlongup_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeuphold_checkbox_vibrate_left_long, "stg_vibrate_left_long");
        
        Stuff.startSpinner(rootView, R.id.swipeuphold_spinner_left_longer_action, "stg_leftlongerup_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeuphold_checkbox_vibrate_left_longer, "stg_vibrate_left_longer");
        
        Stuff.startSpinner(rootView, R.id.swipeuphold_spinner_left_longest_action, "stg_leftlongestup_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeuphold_checkbox_vibrate_left_longest, "stg_vibrate_left_longest");
        
        // The bump action key has no up in it, unlike the long, longer and longest action keys
        // above it.
        Stuff.startSpinner(rootView, R.id.swipeuphold_spinner_left_bump_action, "stg_leftbump_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeuphold_checkbox_vibrate_left_bump, "stg_vibrate_left_bump");
        
        // The center zone repeats the left zone's shape and key patterns with center in place of
        // left.
        Stuff.startCheckbox(rootView, R.id.swipeuphold_checkbox_instant_center, "stg_instant_center");
        Stuff.startSpinner(rootView, R.id.swipeuphold_spinner_center_long_action, "stg_centerlongup_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeuphold_checkbox_vibrate_center_long, "stg_vibrate_center_long");
        
        Stuff.startSpinner(rootView, R.id.swipeuphold_spinner_center_longer_action, "stg_centerlongerup_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeuphold_checkbox_vibrate_center_longer, "stg_vibrate_center_longer");
        
        Stuff.startSpinner(rootView, R.id.swipeuphold_spinner_center_longest_action, "stg_centerlongestup_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeuphold_checkbox_vibrate_center_longest, "stg_vibrate_center_longest");
        
        Stuff.startSpinner(rootView, R.id.swipeuphold_spinner_center_bump_action, "stg_centerbump_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeuphold_checkbox_vibrate_center_bump, "stg_vibrate_center_bump");
        
        // The right zone repeats the same shape with right in place of left.
        Stuff.startCheckbox(rootView, R.id.swipeuphold_checkbox_instant_right, "stg_instant_right");
        Stuff.startSpinner(rootView, R.id.swipeuphold_spinner_right_long_action, "stg_rightlongup_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeuphold_checkbox_vibrate_right_long, "stg_vibrate_right_long");
        
        Stuff.startSpinner(rootView, R.id.swipeuphold_spinner_right_longer_action, "stg_rightlongerup_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeuphold_checkbox_vibrate_right_longer, "stg_vibrate_right_longer");
        
        Stuff.startSpinner(rootView, R.id.swipeuphold_spinner_right_longest_action, "stg_rightlongestup_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeuphold_checkbox_vibrate_right_longest, "stg_vibrate_right_longest");
        
        Stuff.startSpinner(rootView, R.id.swipeuphold_spinner_right_bump_action, "stg_rightbump_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeuphold_checkbox_vibrate_right_bump, "stg_vibrate_right_bump");

        // Only the inflated view is returned; this fragment keeps nothing in fields.
        return rootView;
	}

}
