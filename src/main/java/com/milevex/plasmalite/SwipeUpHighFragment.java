/*
 * Builds the settings screen for the high swipe-up zones. It inflates fragment_swipeuphigh, hands
 * the master switch to Stuff.startFeature under stg_m_swipeuphigh, and binds one action spinner
 * and one vibrate checkbox for each of the left, center and right zones. Finally it shows or hides
 * one section depending on the stg_m_swipeuphold value read through Stuff.readFromFile.
 */
package com.milevex.plasmalite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SwipeUpHighFragment extends Fragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_swipeuphigh, container, false);
        String[] mActionsValues = getResources().getStringArray(R.array.ary_actions_values);

        Stuff.startFeature(rootView, R.id.swipeuphigh_switch_enable, R.id.swipeuphigh_rl_settings, "stg_m_swipeuphigh");
        
        Stuff.startSpinner(rootView, R.id.swipeuphigh_spinner_left_high_action, "stg_lefthigh_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeuphigh_checkbox_vibrate_left_high, "stg_vibrate_left_high");
        
        Stuff.startSpinner(rootView, R.id.swipeuphigh_spinner_center_high_action, "stg_centerhigh_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeuphigh_checkbox_vibrate_center_high, "stg_vibrate_center_high");
        
        Stuff.startSpinner(rootView, R.id.swipeuphigh_spinner_right_high_action, "stg_righthigh_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeuphigh_checkbox_vibrate_right_high, "stg_vibrate_right_high");
        
        LinearLayout linearlayout = (LinearLayout)rootView.findViewById(R.id.swipeuphigh_ll_2);
        // The section stays visible for any value other than the exact string "1". When the value
        // is "1", GONE removes the section so it takes no space. The value is read only here, so a
        // later change to that key shows up only when the view is created again.
        if (!Stuff.readFromFile("stg_m_swipeuphold").equals("1")){
        	linearlayout.setVisibility(View.VISIBLE);
        } else {
        	linearlayout.setVisibility(View.GONE);
        }

        return rootView;
	}

}
