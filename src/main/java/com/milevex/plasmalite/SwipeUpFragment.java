/*
 * Builds the settings screen for the swipe-up gesture. It inflates fragment_swipeup and connects
 * each switch, checkbox and spinner to a string key through the shared Stuff helpers. The master
 * switch and its settings container go to Stuff.startFeature under stg_m_swipeup. Every later call
 * pairs one view id with one key, so ids and keys must stay matched one to one. Every action
 * spinner shares one values array read from resources, while the sensitivity spinner gets its own
 * array.
 */
package com.milevex.plasmalite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SwipeUpFragment extends Fragment{
    /**
     * Package-visible field that is reassigned on every onCreateView call. It always holds the
     * same view that is returned to the framework, so it points at the most recently created
     * layout.
     */
    View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the framework attaches the returned view to the container
		// itself. Passing true would try to attach the same view a second time.
		rootView = inflater.inflate(R.layout.fragment_swipeup, container, false);
        // Read once and passed to every action spinner below, so all of them offer the same list.
        // Changing this resource array changes every action spinner on the screen at once.
        String[] mActionsValues = getResources().getStringArray(R.array.ary_actions_values);
        // Used only by the sensitivity spinner, not by any action spinner.
        String[] miSensitivityActionsValues = getResources().getStringArray(R.array.ary_isensitivity_values);

        // The master switch is set up before any other control. It passes the switch id, the id of
        // the settings layout it goes with, and the key stg_m_swipeup.
        Stuff.startFeature(rootView, R.id.swipeup_switch_enable, R.id.swipeup_rl_settings, "stg_m_swipeup");
        
        // Unlike the plain checkbox calls, this one also receives the Context and the hosting
        // Activity. These are available here because onCreateView runs while the fragment is
        // attached.
        Stuff.startCheckbox_Service(rootView, R.id.swipeup_checkbox_useoverlay, "stg_app_useoverlay", getContext(), getActivity());
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_usedt, "stg_dt");
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_kbignore, "stg_override_keyboardblock");
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_tapthrough, "stg_app_tapthrough");
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_repeatbar, "stg_rb");
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_repeatbar_colored, "stg_rb_colorize");
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_isensitivity, "stg_isensitivity", miSensitivityActionsValues);
        
        // From here, each gesture zone gets a spinner with an action key and a checkbox with a
        // matching vibrate key. The names pair up, for example stg_leftleft_action with
        // stg_vibrate_leftleft, and a new zone should follow the same pattern.
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_left_left_action, "stg_leftleft_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_left_left, "stg_vibrate_leftleft");
        
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_left_action, "stg_left_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_left, "stg_vibrate_left");
        
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_left_right_action, "stg_leftright_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_left_right, "stg_vibrate_leftright");
        
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_center_left_action, "stg_centerleft_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_center_left, "stg_vibrate_centerleft");
        
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_center_action, "stg_center_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_center, "stg_vibrate_center");
        
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_center_right_action, "stg_centerright_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_center_right, "stg_vibrate_centerright");
        
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_right_left_action, "stg_rightleft_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_right_left, "stg_vibrate_rightleft");
        
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_right_action, "stg_right_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_right, "stg_vibrate_right");
        
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_right_right_action, "stg_rightright_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_right_right, "stg_vibrate_rightright");
        
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_wide_action, "stg_wide_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_wide, "stg_vibrate_wide");
        
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_2finger_action, "stg_2finger_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_2finger, "stg_vibrate_2finger");
        
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_2fingerleft_action, "stg_2fingerleft_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_2fingerleft, "stg_vibrate_2fingerleft");
        
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_2fingercenter_action, "stg_2fingercenter_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_2fingercenter, "stg_vibrate_2fingercenter");
        
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_2fingerright_action, "stg_2fingerright_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_2fingerright, "stg_vibrate_2fingerright");
        
        // Each of the two single-corner zones takes a third checkbox beside its action and vibrate
        // pair. These are keyed stg_corner_left_simd and stg_corner_right_simd.
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_corner_left_action, "stg_corner_left_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_corner_left, "stg_vibrate_corner_left");
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_corner_left_simd, "stg_corner_left_simd");
        
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_corner_right_action, "stg_corner_right_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_corner_right, "stg_vibrate_corner_right");
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_corner_right_simd, "stg_corner_right_simd");
        
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_corner_dual_action, "stg_corner_dual_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_corner_dual, "stg_vibrate_corner_dual");
        
        // The view ids use l2r and r2l, but the keys spell out left2right and right2left, so a key
        // cannot be derived from its id.
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_corner_l2r_action, "stg_corner_left2right_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_corner_l2r, "stg_vibrate_corner_left2right");
        
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_corner_r2l_action, "stg_corner_right2left_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_corner_r2l, "stg_vibrate_corner_right2left");
        
        // The three-finger pair is the last zone bound before the view is returned.
        Stuff.startSpinner(rootView, R.id.swipeup_spinner_3finger_action, "stg_3finger_action", mActionsValues);
        Stuff.startCheckbox(rootView, R.id.swipeup_checkbox_vibrate_3finger, "stg_vibrate_3finger");

        // The same view is also kept in the rootView field.
        return rootView;
	}
}
