package com.milevex.plasmalite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Sets up what the phone and PlasmaCore give the app: mounted storage, the plasma folder, permissions. */
class Phone {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static File plasma() {
        return new File(Environment.getExternalStorageDirectory(), "plasma");
    }

    /**
     * Storage mounted, plasma/.states made by PlasmaCore, storage permission granted by the user.
     * A phone starts each app process afresh: the process-wide singletons that Robolectric keeps
     * from one test to the next are dropped.
     */
    static void setUp() {
        try {
            java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        PlasmaliteAccessibilityService.instance = null;
        MainActivity.savedProcess = null;
        PlasmaliteUpdateService.gPlxRemoteVersion = "0";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(plasma(), ".states").mkdirs();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The system connects the app's accessibility service once the user turns it on. */
    static PlasmaliteAccessibilityService connectAccessibility() {
        PlasmaliteAccessibilityService service = Robolectric.setupService(PlasmaliteAccessibilityService.class);
        service.onServiceConnected();
        return service;
    }

    /**
     * The user turned auto-enabling on and granted WRITE_SECURE_SETTINGS over adb, and already has
     * another accessibility service enabled.
     */
    static void allowAutoEnablingBesideAnotherService() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        write("stg_autoas", "1");
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.example.reader/.ReaderService");
    }

    static String enabledAccessibilityServices() {
        return Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    }

    /** Starts PlasmaliteService and waits until its reader follows the log. */
    static PlasmaliteService startLogReader() throws InterruptedException {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_LOGS);
        PlasmaliteService service = Robolectric.buildService(PlasmaliteService.class).create().startCommand(0, 1).get();
        await(() -> MainActivity.savedProcess != null);
        return service;
    }

    /** Ends the reader of a service that startLogReader started, if it still runs. */
    static void stopLogReader(PlasmaliteService service) throws InterruptedException {
        if (service != null && PlasmaliteService.thread != null) {
            Thread reader = PlasmaliteService.thread;
            if (reader.isAlive()) service.stopRecordingLogs();
            reader.join(5000);
        }
    }

    /** Runs the main looper until the condition holds, for up to eight seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    static void write(String name, String value) {
        try (FileWriter out = new FileWriter(new File(plasma(), name))) {
            out.write(value);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** PlasmaCore touches .states/.pid while it runs. */
    static void coreAlive() {
        write(".states/.pid", "1");
    }

    /**
     * Lets the Intro screen's one-second timer run until the status label reads as wanted; with
     * coreAlive, PlasmaCore keeps touching its pid file meanwhile.
     */
    static String waitForText(TextView view, String wanted, boolean coreAlive) throws InterruptedException {
        for (int i = 0; i < 100 && !wanted.equals(view.getText().toString()); i++) {
            if (coreAlive) coreAlive();
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getText().toString();
    }
}
