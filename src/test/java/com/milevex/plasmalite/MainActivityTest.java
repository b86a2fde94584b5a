package com.milevex.plasmalite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    static void open(MainActivity activity, int position) {
        ListView nav = (ListView) activity.findViewById(R.id.main_nav);
        nav.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsTheServiceAndEachNavigationEntryOpensItsScreen() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(PlasmaliteService.class.getName(),
                shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());

        Class<?>[] screens = {IntroFragment.class, GeneralFragment.class, SwipeUpFragment.class,
                SwipeUpHighFragment.class, SwipeUpHoldFragment.class, TopTapFragment.class, SideSwipeFragment.class,
                SideSqueezeFragment.class, BixbyFragment.class, AODFragment.class, HPFragment.class,
                AdvancedFragment.class, AboutFragment.class};
        ListView nav = (ListView) activity.findViewById(R.id.main_nav);
        assertEquals(screens.length, nav.getCount());
        for (int i = screens.length - 1; i >= 0; i--) {
            open(activity, i);
            assertEquals(screens[i], activity.getSupportFragmentManager().findFragmentById(R.id.main_content).getClass());
            assertEquals(((TextView) nav.getAdapter().getView(i, null, nav)).getText().toString(), activity.getTitle().toString());
        }
    }

    @Test
    public void introAsksForStorageAndSaysItIsRequired() throws Exception {
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        TextView status = (TextView) activity.findViewById(R.id.intro_label_pcorestatus);
        assertEquals("Storage Permission Required", Phone.waitForText(status, "Storage Permission Required", false));
    }

    @Test
    public void introSaysPlasmaCoreIsOfflineWithoutAFreshPid() throws Exception {
        Phone.write(".states/.pid", "1");
        new java.io.File(Phone.plasma(), ".states/.pid").setLastModified(System.currentTimeMillis() - 10000);
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        TextView status = (TextView) activity.findViewById(R.id.intro_label_pcorestatus);
        String offline = "PlasmaCore\nis offline, restarting,\nor not installed";
        assertEquals(offline, Phone.waitForText(status, offline, false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.intro_label_command).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.intro_label_pplink).getVisibility());
    }

    @Test
    public void introSaysTheTrialHasExpiredWhileNoTrialRuns() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        TextView status = (TextView) activity.findViewById(R.id.intro_label_pcorestatus);
        assertEquals("Trial has expired!", Phone.waitForText(status, "Trial has expired!", true));
        TextView link = (TextView) activity.findViewById(R.id.intro_label_pplink);
        assertEquals(View.VISIBLE, link.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.intro_iv_checkmark).getVisibility());
    }

    @Test
    public void aboutShowsVersionsSupportCodeAndThePurchaseLink() {
        Phone.write("plx_version", "2.31");
        Phone.write(".states/.partcode", "AB12");
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        open(activity, 12);
        assertEquals("App version: 1.015", text(activity, R.id.about_label_appversion));
        assertEquals("App build: 20180226_0900b", text(activity, R.id.about_label_appbuild));
        assertEquals("PlasmaCore version: 2.31", text(activity, R.id.label_plxversion));
        assertEquals("Support code: AB12", text(activity, R.id.about_label_supportcode));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.about_label_pplink).getVisibility());
        assertTrue(text(activity, R.id.about_label_pplink).length() > 0);
    }

    @Test
    public void mainBroadcastsOpenAccessibilitySettingsAndRestartTheService() {
        launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(Phone.app()).clearStartedServices();

        LocalBroadcastManager.getInstance(Phone.app()).sendBroadcast(new Intent("main").putExtra("what", "ask_for_as"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(Phone.app()).getNextStartedActivity().getAction());

        LocalBroadcastManager.getInstance(Phone.app()).sendBroadcast(new Intent("main").putExtra("what", "restart_service"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlasmaliteService.class.getName(),
                shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void launchExtrasTellTheUserWhatHappened() {
        Phone.write("stg_bat_shutdownthold", "10");
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).putExtra("what", "batt_alarm"));
        assertEquals("Battery below the auto-shutdown threshold of 10%", ShadowToast.getTextOfLatestToast());

        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("what", "foundlicense"));
        assertEquals("Plasmalite license found", ShadowToast.getTextOfLatestToast());

        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("what", "app_restart_first"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please restart Plasmalite"));
        assertEquals(activity, controller.get());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
