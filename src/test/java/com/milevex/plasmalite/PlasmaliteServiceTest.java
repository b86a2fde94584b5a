package com.milevex.plasmalite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** PlasmaliteService acting on the lines that PlasmaCore and the app log with tag "plx". */
@RunWith(RobolectricTestRunner.class)
public class PlasmaliteServiceTest {

    private PlasmaliteService service;

    @Before
    public void setUp() {
        Phone.setUp();
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.READ_LOGS);
    }

    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() throws InterruptedException {
        Locale.setDefault(locale);
        Phone.stopLogReader(service);
    }

    private void startService() throws InterruptedException {
        service = Phone.startLogReader();
    }

    private static void plx(String line) {
        Log.i("plx", line);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void keyaCommandsPerformTheGlobalActions() throws Exception {
        PlasmaliteAccessibilityService accessibility = Phone.connectAccessibility();
        startService();
        for (String key : new String[]{"back", "home", "recents", "appswitch", "split"}) plx("keya_" + key);
        List<Integer> done = shadowOf(accessibility).getGlobalActionsPerformed();
        Phone.await(() -> done.size() == 6);
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME,
                AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_RECENTS,
                AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN), done);
    }

    @Test
    public void keyaWithoutTheServiceEnablesItWhenAllowed() throws Exception {
        Phone.allowAutoEnablingBesideAnotherService();
        startService();
        plx("keya_back");
        Phone.await(() -> "Enabling Accessibility Services for Plasmalite".equals(toast()));
        assertEquals("com.example.reader/.ReaderService:com.milevex.plasmalite/.PlasmaliteAccessibilityService",
                Phone.enabledAccessibilityServices());
    }

    @Test
    public void keyaWithoutTheServiceOrAutoEnableSaysItIsNotEnabled() throws Exception {
        Phone.write("stg_autoas", "0");
        startService();
        plx("keya_home");
        Phone.await(() -> "Plasmalite Accessibility Services not enabled".equals(toast()));
        assertNull(Settings.Secure.getString(Phone.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
    }

    private static void installApp(String packageName, String activity) {
        ComponentName component = new ComponentName(packageName, activity);
        shadowOf(Phone.app().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Phone.app().getPackageManager()).addIntentFilterForActivity(component, launcher);
    }

    private static Intent nextStarted() throws InterruptedException {
        Intent[] started = new Intent[1];
        Phone.await(() -> (started[0] = shadowOf(Phone.app()).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void appCommandsLaunchNamedAppsPackagesAndComponentsThatResolve() throws Exception {
        installApp("com.spotify.music", "com.spotify.music.MainActivity");
        installApp("com.example.notes", "com.example.notes.Main");
        shadowOf(Phone.app().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.notes", "com.example.notes.Editor"));
        startService();

        plx("app_spotify");
        assertEquals("com.spotify.music", nextStarted().getComponent().getPackageName());
        plx("app_com.example.missing");
        plx("app_com.example.notes");
        assertEquals("com.example.notes.Main", nextStarted().getComponent().getClassName());
        plx("app_com.example.notes/com.example.notes.Editor");
        assertEquals("com.example.notes.Editor", nextStarted().getComponent().getClassName());
    }

    @Test
    public void torchCommandsSwitchTheFlashlight() throws Exception {
        CameraManager cameras = (CameraManager) Phone.app().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics());
        cameras.setTorchMode("0", false);
        startService();
        plx("torch_on");
        Phone.await(() -> shadowOf(cameras).getTorchMode("0"));
        assertEquals("Turning flashlight on", toast());
        plx("torch_toggle");
        Phone.await(() -> !shadowOf(cameras).getTorchMode("0"));
        plx("torch_toggle");
        Phone.await(() -> shadowOf(cameras).getTorchMode("0"));
        plx("torch_off");
        Phone.await(() -> "Turning flashlight off".equals(toast()));
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        plx("torch_strobe");
        Phone.await(() -> "Turning strobe on".equals(toast()));
        Phone.await(() -> shadowOf(cameras).getTorchMode("0"));
        plx("torch_strobe");
        Phone.await(() -> "Turning strobe off".equals(toast()));
    }

    @Test
    public void bluetoothAndWifiCommandsSwitchThem() throws Exception {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(false);
        WifiManager wifi = (WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        startService();
        plx("bluetooth_on");
        Phone.await(bluetooth::isEnabled);
        plx("bluetooth_toggle");
        Phone.await(() -> !bluetooth.isEnabled());
        plx("wifi_toggle");
        Phone.await(wifi::isWifiEnabled);
        plx("wifi_off");
        Phone.await(() -> !wifi.isWifiEnabled());
        assertEquals("Turning WiFi off", toast());
    }

    @Test
    public void autorotateAndImmersiveCommandsWriteTheSettings() throws Exception {
        Settings.System.putString(Phone.app().getContentResolver(), "accelerometer_rotation", "0");
        startService(); // policy_control has never been set
        plx("autorotate_toggle");
        Phone.await(() -> "1".equals(Settings.System.getString(Phone.app().getContentResolver(), "accelerometer_rotation")));
        plx("imm_status_toggle");
        Phone.await(() -> "immersive.status=*".equals(Stuff.readFromFile(".states/im_actual")));
        assertEquals("1", Stuff.readFromFile(".states/is_immersive"));
        plx("imm_nav_toggle");
        Phone.await(() -> "immersive.full=*".equals(Settings.Global.getString(Phone.app().getContentResolver(), "policy_control")));
        plx("imm_full_off");
        Phone.await(() -> "0".equals(Stuff.readFromFile(".states/is_immersive")));
        assertEquals("NULL", Settings.Global.getString(Phone.app().getContentResolver(), "policy_control"));
    }

    @Test
    public void lowerMediaOffFallsBackToFiveUntilLowerMediaOnHasSavedTheLevel() throws Exception {
        AudioManager audio = (AudioManager) Phone.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        startService();
        plx("pmute_media_off");
        Phone.await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        plx("pmute_media_on");
        Phone.await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 3);
        plx("pmute_media_off");
        Phone.await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 10);
    }

    @Test
    public void muteAndMediaKeyCommands() throws Exception {
        AudioManager audio = (AudioManager) Phone.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        startService();
        plx("mute_media_on");
        Phone.await(() -> audio.isStreamMute(AudioManager.STREAM_MUSIC));
        plx("press_key_medianext");
        Phone.await(() -> shadowOf(audio).getDispatchedMediaKeyEvents().size() == 2);
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, shadowOf(audio).getDispatchedMediaKeyEvents().get(1).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, shadowOf(audio).getDispatchedMediaKeyEvents().get(1).getAction());
    }

    @Test
    public void toastVibrateNotificationAndSettingsCommands() throws Exception {
        NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        startService();
        plx("toast:Hello there");
        Phone.await(() -> "Hello there".equals(toast()));
        plx("vibrate:40");
        Vibrator vibrator = (Vibrator) Phone.app().getSystemService(Context.VIBRATOR_SERVICE);
        Phone.await(() -> shadowOf(vibrator).getMilliseconds() == 40);
        plx("postnotification:Battery|Charged");
        Phone.await(() -> shadowOf(notifications).getNotification(1) != null);
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals("Battery", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Charged", posted.extras.getString(Notification.EXTRA_TEXT));
        plx("notificationbar_open");
        plx("notificationbar_close");
        plx("simd");
        plx("open_settings");
        assertEquals("android.settings.SETTINGS", nextStarted().getAction());
    }

    @Test
    public void overlayCommandsAreForwardedToTheTouchService() throws Exception {
        List<String> forwarded = new ArrayList<>();
        LocalBroadcastManager.getInstance(Phone.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                forwarded.add(intent.getStringExtra("what") + (action == null ? "" : " " + action));
            }
        }, new IntentFilter("control_overlay"));
        PlasmaliteTouchService.flg_bumped = false;
        startService();
        for (String line : new String[]{"enable overlay", "wide_overlay", "xwide_overlay", "normal_overlay", "disable_ss",
                "bar:back|1|x", "undo_rb", "bumped", "disable_tapthrough", "plx alive"}) plx(line);
        Phone.await(() -> PlasmaliteTouchService.last_alive > 0);
        assertEquals(Arrays.asList("enable_overlay", "wide_overlay", "xwide_overlay", "normal_overlay", "disable_sideswipe",
                "do_bar back|1|x", "undo_bar"), forwarded);
        assertTrue(PlasmaliteTouchService.flg_bumped);
        assertTrue(PlasmaliteTouchService.time_disabletapthrough > 0);
    }

    @Test
    public void plxStartedCancelsTheWarningsAndTheCoreUpdateOnceCurrent() throws Exception {
        NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Phone.write("plx_version", "1.2");
        PlasmaliteUpdateService.gPlxRemoteVersion = "13";
        Stuff.sendNotification(Phone.app(), "PlasmaCore update available", "");
        notifications.notify(332, new Notification());
        startService();
        plx("plx started");
        Phone.await(() -> "PlasmaCore has started".equals(toast()));
        assertNull(shadowOf(notifications).getNotification(332));
        assertEquals(1, notifications.getActiveNotifications().length);

        Phone.write("plx_version", "1.3");
        plx("plx started");
        Phone.await(() -> notifications.getActiveNotifications().length == 0);
    }

    @Test
    public void pressureStartAndStopTheSqueezeListener() throws Exception {
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_PRESSURE));
        startService();
        assertFalse(shadowOf(sensors).hasListener(service));
        plx("pressure_start");
        Phone.await(() -> shadowOf(sensors).hasListener(service));
        plx("pressure_stop");
        Phone.await(() -> !shadowOf(sensors).hasListener(service));
    }

    private static void toReceiver(String what) {
        Phone.app().sendBroadcast(new Intent().setComponent(new ComponentName(Phone.app(), plxReceiver.class)).putExtra("what", what));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceMainStopEndsTheReaderAndTheAppStartsTheServiceAgain() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        startService();
        shadowOf(Phone.app()).clearStartedServices();
        toReceiver("service_main_stop");
        Thread reader = PlasmaliteService.thread;
        reader.join(5000);
        assertFalse(reader.isAlive());
        Phone.await(() -> {
            Intent started = shadowOf(Phone.app()).peekNextStartedService();
            return started != null && started.getComponent().getClassName().equals(PlasmaliteService.class.getName());
        });
        main.pause().stop().destroy();
    }

    @Test
    public void plxReceiverBringsTheAppForward() {
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.READ_LOGS);
        toReceiver("check_log_perm");
        Intent started = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("app_restart_first", started.getStringExtra("what"));

        Phone.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        toReceiver("batt_alarm");
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
        Phone.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        toReceiver("batt_alarm");
        assertEquals("batt_alarm", shadowOf(Phone.app()).getNextStartedActivity().getStringExtra("what"));

        toReceiver("foundlicense");
        assertEquals("foundlicense", shadowOf(Phone.app()).getNextStartedActivity().getStringExtra("what"));
    }

    private android.hardware.SensorManager sensors;
    private android.hardware.Sensor barometer;

    /** Starts the service with squeeze detection on and feeds it a calm run of pressure readings. */
    private void startCalmSqueezeDetection() {
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.READ_LOGS);
        Phone.write("stg_m_p", "1");
        sensors = (android.hardware.SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
        barometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(barometer);
        service = Robolectric.buildService(PlasmaliteService.class).create().startCommand(0, 1).get();
        for (int i = 0; i < 60; i++) pressure(1000.00f);
    }

    private void pressure(float hPa) {
        shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(barometer).setValues(new float[]{hPa}).setTimestamp(1).build());
    }

    @Test
    public void aSqueezeRunsItsActionWithItsVibration() {
        Locale.setDefault(Locale.GERMANY); // writes decimals with a comma
        PlasmaliteAccessibilityService accessibility = Phone.connectAccessibility();
        Phone.write("stg_p_squz_a", "back");
        Phone.write("stg_p_squz_v", "1");
        Phone.write("stg_p_squz_lp_a", "home");
        startCalmSqueezeDetection();
        assertTrue(shadowOf(accessibility).getGlobalActionsPerformed().isEmpty());
        pressure(999.83f);
        pressure(1000.10f);
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(accessibility).getGlobalActionsPerformed());
        Vibrator vibrator = (Vibrator) Phone.app().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(7, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void aLongSqueezeRunsTheLongPressAction() {
        PlasmaliteAccessibilityService accessibility = Phone.connectAccessibility();
        Phone.write("stg_p_squz_a", "back");
        Phone.write("stg_p_squz_lp_a", "home");
        startCalmSqueezeDetection();
        for (int i = 0; i < 7; i++) pressure(999.83f);
        pressure(1000.10f);
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(accessibility).getGlobalActionsPerformed());
    }

    @Test
    public void aSqueezeWithoutTheServiceEnablesItOnceBesideTheOthers() {
        Phone.allowAutoEnablingBesideAnotherService();
        Phone.write("stg_p_squz_a", "back");
        startCalmSqueezeDetection();
        pressure(999.83f);
        pressure(1000.10f);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("com.example.reader/.ReaderService:com.milevex.plasmalite/.PlasmaliteAccessibilityService",
                Phone.enabledAccessibilityServices());
    }
}
