package com.milevex.plasmalite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Sets up what the phone and PlasmaCore give the app: mounted storage, the plasma folder, permissions. */
class Phone {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static File plasma() {
        return new File(Environment.getExternalStorageDirectory(), "plasma");
    }

    /** Storage mounted, plasma/.states made by PlasmaCore, storage permission granted by the user. */
    static void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(plasma(), ".states").mkdirs();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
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
