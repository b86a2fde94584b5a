/*
 * Wires the button settings screen from fragment_bixby. A startFeature call handles the top
 * switch, and spinner/checkbox pairs follow for press, long, longer, longest, double and triple
 * press, panic and instant press. A camera sub-section lists its controls in a startSection array
 * and wires each one again on its own afterwards. Three resource arrays are loaded once and
 * shared: general actions, emergency actions and double-press sensitivity values.
 */
package com.milevex.plasmalite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BixbyFragment extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bixby, container, false);

        // Only logs the storage state; nothing below depends on the result, so the screen is built
        // either way.
        if (Stuff.isExternalStorageAvailable() && !Stuff.isExternalStorageReadOnly())
        {
            Log.v("Plasmalite","storage is readable");
        } else {
            Log.v("Plasmalite","storage isn't readable");
        }

        // Loaded once here and reused by many spinners below; each array feeds only the spinners
        // that are passed it.
        String [] mActionsValues = getResources().getStringArray(R.array.ary_actions_values);
        String [] mEmergencyActionsValues = getResources().getStringArray(R.array.ary_emergencyactions_values);
        String [] mDPSensitivityActionsValues = getResources().getStringArray(R.array.ary_dpsensitivity_values);

        // The top switch and the bixit_rl_settings container go to startFeature under the key
        // stg_m_bix, before any child control is wired.
        Stuff.startFeature(rootView, R.id.bixit_switch_enable, R.id.bixit_rl_settings,"stg_m_bix");

        // Plain press pairs an action spinner with one vibrate checkbox.
        Stuff.startSpinner(rootView,R.id.bixit_spinner_press_action,"stg_bkeypress_action", mActionsValues);
        Stuff.startCheckbox(rootView,R.id.bixit_checkbox_vibrate_press,"stg_vibrate_bkey_press");

        // The "_so" variants of press, long press and instant press each take a third key, a
        // powerfirst checkbox, in addition to the action and vibrate pair.
        Stuff.startSpinner(rootView,R.id.bixit_spinner_press_so_action,"stg_bkeypress_so_action", mActionsValues);
        Stuff.startCheckbox(rootView,R.id.bixit_checkbox_vibrate_press_so,"stg_vibrate_bkey_press_so");
        Stuff.startCheckbox(rootView,R.id.bixit_checkbox_powerfirst_press_so,"stg_powerfirst_bkey_press_so");

        Stuff.startSpinner(rootView,R.id.bixit_spinner_longpress_action,"stg_bkeylongpress_action", mActionsValues);
        Stuff.startCheckbox(rootView,R.id.bixit_checkbox_vibrate_longpress,"stg_vibrate_bkey_longpress");

        Stuff.startSpinner(rootView,R.id.bixit_spinner_longpress_so_action,"stg_bkeylongpress_so_action", mActionsValues);
        Stuff.startCheckbox(rootView,R.id.bixit_checkbox_vibrate_longpress_so,"stg_vibrate_bkey_longpress_so");
        Stuff.startCheckbox(rootView,R.id.bixit_checkbox_powerfirst_longpress_so,"stg_powerfirst_bkey_longpress_so");

        Stuff.startSpinner(rootView,R.id.bixit_spinner_longerpress_action,"stg_bkeylongerpress_action", mActionsValues);
        Stuff.startCheckbox(rootView,R.id.bixit_checkbox_vibrate_longerpress,"stg_vibrate_bkey_longerpress");

        Stuff.startSpinner(rootView,R.id.bixit_spinner_longestpress_action,"stg_bkeylongestpress_action", mActionsValues);
        Stuff.startCheckbox(rootView,R.id.bixit_checkbox_vibrate_longestpress,"stg_vibrate_bkey_longestpress");

        // The sensitivity spinner uses the dpsensitivity array instead of the action values, so
        // its stored values form a separate set from the action keys.
        Stuff.startSpinner(rootView,R.id.bixit_spinner_dpsensitivity,"stg_bkeydp_thold", mDPSensitivityActionsValues);
        Stuff.startSpinner(rootView,R.id.bixit_spinner_dp_action,"stg_bkeydp_action", mActionsValues);
        Stuff.startCheckbox(rootView,R.id.bixit_checkbox_vibrate_dp,"stg_vibrate_bkey_dp");

        Stuff.startSpinner(rootView,R.id.bixit_spinner_dp3_action,"stg_bkeydp3_action", mActionsValues);
        Stuff.startCheckbox(rootView,R.id.bixit_checkbox_vibrate_dp3,"stg_vibrate_bkey_dp3");

        // The array names the camera container plus four camera controls; each of those four is
        // then wired by its own call right after, so an id added here still needs its own
        // startCheckbox or startSpinner call.
        Stuff.startSection(rootView, R.id.bixit_switch_enable_camera, new Integer[]{R.id.bixit_rl_settings_camera,R.id.bixit_checkbox_camera_remap,R.id.bixit_checkbox_camera_dpdisable,R.id.bixit_spinner_camera_dp_action,R.id.bixit_spinner_camera_dp3_action},"stg_bix_camera");
        Stuff.startCheckbox(rootView,R.id.bixit_checkbox_camera_remap,"stg_bkey_camera_remap");
        Stuff.startCheckbox(rootView,R.id.bixit_checkbox_camera_dpdisable,"stg_bkey_camera_dpdisable");
        Stuff.startSpinner(rootView,R.id.bixit_spinner_camera_dp_action,"stg_bkeydp_camera_action", mActionsValues);
        Stuff.startSpinner(rootView,R.id.bixit_spinner_camera_dp3_action,"stg_bkeydp3_camera_action", mActionsValues);

        // Only the panic press spinner reads the emergency actions array, and it has an ignore
        // checkbox instead of a vibrate one.
        Stuff.startSpinner(rootView,R.id.bixit_spinner_panicpress_action,"stg_bkeypanicpress_action", mEmergencyActionsValues);
        Stuff.startCheckbox(rootView,R.id.bixit_checkbox_panicpress_ignoresome,"stg_bkeypanicpress_ignoresome");

        Stuff.startSpinner(rootView,R.id.bixit_spinner_instantpress_action,"stg_bkeyinstantpress_action", mActionsValues);
        Stuff.startCheckbox(rootView,R.id.bixit_checkbox_vibrate_instantpress,"stg_vibrate_bkey_instantpress");

        Stuff.startSpinner(rootView,R.id.bixit_spinner_instantpress_so_action,"stg_bkeyinstantpress_so_action", mActionsValues);
        Stuff.startCheckbox(rootView,R.id.bixit_checkbox_vibrate_instantpress_so,"stg_vibrate_bkey_instantpress_so");
        Stuff.startCheckbox(rootView,R.id.bixit_checkbox_powerfirst_instantpress_so,"stg_powerfirst_bkey_instantpress_so");

        return rootView;
    }

}
