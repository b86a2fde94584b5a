/*
 * Drives MainActivity under Robolectric to check that each settings screen restores saved values
 * into its controls and writes user changes back to its settings files. Each test seeds values
 * with Phone.write, calls launch(), opens a screen by its position through MainActivityTest.open,
 * acts on the views and compares what Stuff.readFromFile returns. The controller and activity
 * fields belong to one test and are finished in tearDown, so a test that relaunches must destroy
 * the previous controller itself first. The overlay tests toggle the overlay permission in
 * ShadowSettings to choose between starting PlasmaliteTouchService and opening the permission
 * screen.
 */
package com.milevex.plasmalite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Assigned only by launch(); while it is null, tearDown skips the lifecycle calls.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @After
    public void tearDown() {
        // The calls follow lifecycle order; the null check covers a test that throws before
        // launch() has assigned the controller.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void launch() {
        // setup() carries the activity through create, start, resume and visible, so its views
        // exist before any findViewById call.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
    }

    private void idle() {
        // Moves the main looper's clock ahead by 100 ms and runs the work that falls due in that
        // window, such as spinner selection callbacks and dialog button handlers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Opens a screen with a saved "1" for the toggle and the second value for the spinner, sees both
     * restored, then changes both as a user would and reads their files back.
     */
    private void checkScreen(int position, int toggleId, String toggleFile, int spinnerId, String spinnerFile, int valuesId) {
        // Index 1 is seeded and index 2 is selected later, so valuesId must name an array with at
        // least three entries.
        String[] values = Phone.app().getResources().getStringArray(valuesId);
        Phone.write(toggleFile, "1");
        Phone.write(spinnerFile, values[1]);
        launch();
        MainActivityTest.open(activity, position);
        CompoundButton toggle = (CompoundButton) activity.findViewById(toggleId);
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        assertTrue(toggle.isChecked());
        // Position 1 shows that the saved values[1] was mapped back to its index in the array.
        assertEquals(1, spinner.getSelectedItemPosition());
        // Comparing the item count with the array length keeps the shown entries and the stored
        // values aligned by index.
        assertEquals(values.length, spinner.getCount());

        spinner.setSelection(2);
        // The selection callback runs on the looper, so the file can only be checked after idling;
        // read earlier, it could still hold values[1].
        idle();
        assertEquals(values[2], Stuff.readFromFile(spinnerFile));
        // The click turns the restored checked state off, and "0" must be written right away
        // because no idle follows.
        toggle.performClick();
        assertEquals("0", Stuff.readFromFile(toggleFile));
    }

    @Test
    public void general() {
        checkScreen(1, R.id.general_checkbox_ar, "stg_m_ar", R.id.general_spinner_nb_autoopen, "stg_nb_autoopen", R.array.ary_immnb_values);
    }

    @Test
    public void swipeUpMasterSwitchHidesItsSettings() {
        checkScreen(2, R.id.swipeup_switch_enable, "stg_m_swipeup", R.id.swipeup_spinner_isensitivity, "stg_isensitivity", R.array.ary_isensitivity_values);
        // checkScreen has just clicked the master switch off, so the settings block under it
        // should be hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.swipeup_rl_settings).getVisibility());
        // A second click turns the switch back on, which should write "1" and show the block
        // again.
        activity.findViewById(R.id.swipeup_switch_enable).performClick();
        assertEquals("1", Stuff.readFromFile("stg_m_swipeup"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.swipeup_rl_settings).getVisibility());
    }

    @Test
    public void swipeUpHighShowsItsBlockOnlyWithoutSwipeUpHold() {
        checkScreen(3, R.id.swipeuphigh_checkbox_vibrate_center_high, "stg_vibrate_center_high", R.id.swipeuphigh_spinner_center_high_action, "stg_centerhigh_action", R.array.ary_actions_values);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.swipeuphigh_ll_2).getVisibility());
        Phone.write("stg_m_swipeuphold", "1");
        // Reopening the same position makes the screen pick up the newly written stg_m_swipeuphold
        // value, which should now hide the second block.
        MainActivityTest.open(activity, 3);
        assertEquals(View.GONE, activity.findViewById(R.id.swipeuphigh_ll_2).getVisibility());
    }

    @Test
    public void swipeUpHold() {
        checkScreen(4, R.id.swipeuphold_checkbox_instant_left, "stg_instant_left", R.id.swipeuphold_spinner_right_bump_action, "stg_rightbump_action", R.array.ary_actions_values);
    }

    @Test
    public void topTap() {
        checkScreen(5, R.id.toptap_checkbox_earlyswipe, "stg_tt_ts_early", R.id.toptap_spinner_corner_r2l_action, "stg_tt_ts_rl_a", R.array.ary_actions_values);
    }

    @Test
    public void sideSwipe() {
        checkScreen(6, R.id.sideswipe_checkbox_startvib, "stg_ss_startvib", R.id.sideswipe_spinner_right_down_slow_action, "stg_ss_r_down_slow_a", R.array.ary_actions_values);
    }

    @Test
    public void sideSqueezeSwitchLogsPressureStartAndStop() {
        checkScreen(7, R.id.sidesqueeze_switch_enable, "stg_m_p", R.id.sidesqueeze_spinner_squz_action, "stg_p_squz_a", R.array.ary_actions_values);
        // checkScreen ended by clicking the switch off, so the newest plx log message should be
        // pressure_stop; clicking once more should log pressure_start.
        assertEquals("pressure_stop", lastPlx());
        activity.findViewById(R.id.sidesqueeze_switch_enable).performClick();
        assertEquals("pressure_start", lastPlx());
    }

    @Test
    public void bixby() {
        checkScreen(8, R.id.bixit_checkbox_vibrate_dp, "stg_vibrate_bkey_dp", R.id.bixit_spinner_dpsensitivity, "stg_bkeydp_thold", R.array.ary_dpsensitivity_values);
    }

    @Test
    public void aod() {
        checkScreen(9, R.id.aod_checkbox_autoswipe, "stg_aod_autoswipe", R.id.aod_spinner_home_action, "stg_aod_home_action", R.array.ary_actions_values);
    }

    @Test
    public void hp() {
        checkScreen(10, R.id.hp_switch_enable_hp_dp, "stg_m_hp_dp", R.id.hp_spinner_dp_action, "stg_hp_dp_a", R.array.ary_actions_values);
    }

    @Test
    public void advanced() {
        checkScreen(11, R.id.advanced_checkbox_autoas, "stg_autoas", R.id.advanced_spinner_commandmode, "stg_commandmode", R.array.ary_commandmodes_values);
    }

    @Test
    public void aSectionSwitchEnablesAndDimsItsControls() {
        launch();
        MainActivityTest.open(activity, 1);
        Spinner spinner = (Spinner) activity.findViewById(R.id.general_spinner_jack_in);
        CompoundButton always = (CompoundButton) activity.findViewById(R.id.general_checkbox_jack_in_always);
        View section = activity.findViewById(R.id.general_rl_settings_jack);
        // At launch the section switch is off, so its controls are disabled, the spinner uses
        // spinnerbg10 and the section is drawn at 0.75 alpha.
        assertFalse(spinner.isEnabled());
        assertFalse(always.isEnabled());
        assertEquals(R.drawable.spinnerbg10, shadowOf(spinner.getBackground()).getCreatedFromResId());
        assertEquals(0.75f, section.getAlpha(), 0.001f);

        // Switching the section on should save "1", enable both controls, restore full alpha and
        // change the spinner and section backgrounds.
        activity.findViewById(R.id.general_switch_enable_jack).performClick();
        assertEquals("1", Stuff.readFromFile("stg_m_jack"));
        assertTrue(spinner.isEnabled());
        assertTrue(always.isEnabled());
        assertEquals(R.drawable.spinnerbg1, shadowOf(spinner.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.spinnerbg5, shadowOf(section.getBackground()).getCreatedFromResId());
        assertEquals(1f, section.getAlpha(), 0.001f);
    }

    @Test
    public void overlayCheckboxStartsAndStopsTheTouchServiceWithPermission() {
        // With the permission granted, the click should start the service directly.
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        MainActivityTest.open(activity, 2);
        // Clears any services started during launch, so getNextStartedService returns only the one
        // started by the click.
        shadowOf(Phone.app()).clearStartedServices();
        activity.findViewById(R.id.swipeup_checkbox_useoverlay).performClick();
        assertEquals("1", Stuff.readFromFile("stg_app_useoverlay"));
        assertEquals(PlasmaliteTouchService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());

        activity.findViewById(R.id.swipeup_checkbox_useoverlay).performClick();
        assertEquals("0", Stuff.readFromFile("stg_app_useoverlay"));
        assertEquals(PlasmaliteTouchService.class.getName(), shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void overlayCheckboxWithoutPermissionOpensItsSettingsThenStartsTheService() {
        ShadowSettings.setCanDrawOverlays(false);
        launch();
        MainActivityTest.open(activity, 2);
        shadowOf(Phone.app()).clearStartedServices();
        activity.findViewById(R.id.swipeup_checkbox_useoverlay).performClick();
        assertEquals("1", Stuff.readFromFile("stg_app_useoverlay"));
        // Without the permission the setting is still saved as "1", but no service starts until
        // the permission screen returns.
        assertEquals(null, shadowOf(Phone.app()).getNextStartedService());
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // The permission is granted before RESULT_OK is delivered, so the service is expected to
        // start only once the result comes back.
        shadowOf(activity).receiveResult(settings, MainActivity.RESULT_OK, null);
        assertEquals(PlasmaliteTouchService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void overlayDialogOkOpensTheSettingsAndDisableTurnsTheOverlayOff() {
        ShadowSettings.setCanDrawOverlays(false);
        // A saved "1" with the permission missing should make launch show a dialog, which is
        // fetched through ShadowAlertDialog.getLatestDialog.
        Phone.write("stg_app_useoverlay", "1");
        launch();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // The relaunch builds a new activity, so the dialog appears again while the file still
        // holds "1"; this time its negative button should save "0".
        controller.pause().stop().destroy();
        launch();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("0", Stuff.readFromFile("stg_app_useoverlay"));
    }

    private static String lastPlx() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("plx");
        // Returns the newest entry under the tag; if nothing was logged, get(-1) throws
        // IndexOutOfBoundsException.
        return logs.get(logs.size() - 1).msg;
    }
}
