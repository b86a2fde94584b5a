package com.milevex.plasmalite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import appsite.UpdateSite;

@RunWith(RobolectricTestRunner.class)
public class BootAndUpdateTest {

    private UpdateSite site;
    private File siteFolder;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        siteFolder = Files.createTempDirectory("appsite").toFile();
        new File(siteFolder, "plasmalite").mkdirs();
        site = new UpdateSite(siteFolder, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.port()));
    }

    @After
    public void tearDown() {
        site.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void publish(String name, String text) throws Exception {
        Files.write(new File(siteFolder, "plasmalite/" + name).toPath(), text.getBytes());
    }

    @Test
    public void bootStartsTheServicesSchedulesTheUpdateAndReportsABatteryShutdown() {
        Phone.write(".states/.batt_alarm_shutdown", "1");
        Phone.write("stg_bat_shutdownthold", "10");
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlasmaliteService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
        assertEquals(PlasmaliteTouchService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm daily = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(86400000L, daily.getIntervalMs());
        assertEquals(2222, shadowOf(daily.operation).getRequestCode());
        assertEquals(PlasmaliteUpdateService.class.getName(), shadowOf(daily.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("Plasmalite started", ShadowToast.getTextOfLatestToast());

        assertEquals("0", Stuff.readFromFile(".states/.batt_alarm_shutdown"));
        Notification shutdown = shadowOf(notifications).getNotification(1);
        assertEquals("Device was powered off by Plasmalite", shutdown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("After reaching autoshutdown threshold of 10%.", shutdown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newerVersionsPostUpdatesAndTheCoreUpdateTapAsksPlasmaCoreToUpdate() throws Exception {
        publish("app_version", "1.020\n");
        publish("plx_version", "2.5\n");
        Phone.write("plx_version", "2.4");
        Robolectric.buildService(PlasmaliteUpdateService.class).create().startCommand(0, 1);
        Phone.await(() -> shadowOf(notifications).getNotification(1) != null);

        Notification app = shadowOf(notifications).getNotification(3);
        assertEquals("App/GUI update available", app.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://www.appsite.example/plasmalite/p.apk", shadowOf(app.contentIntent).getSavedIntent().getDataString());
        Notification core = shadowOf(notifications).getNotification(1);
        assertEquals("Click here to update to version 2.5.", core.extras.getString(Notification.EXTRA_TEXT));

        core.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Updating now...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVersionFileMissingFromTheSitePostsNothing() throws Exception {
        publish("plx_version", "2.5\n");
        Phone.write("plx_version", "2.4");
        Robolectric.buildService(PlasmaliteUpdateService.class).create().startCommand(0, 1);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void anAppVersionThatIsNotANumberOffersNoAppUpdateButTheCoreCheckRuns() throws Exception {
        publish("app_version", "1.020-beta\n");
        publish("plx_version", "2.5\n");
        Phone.write("plx_version", "2.4");
        Robolectric.buildService(PlasmaliteUpdateService.class).create().startCommand(0, 1);
        Phone.await(() -> shadowOf(notifications).getNotification(1) != null);
        assertNull(shadowOf(notifications).getNotification(3));
    }

    @Test
    public void aFailedCoreCheckLeavesTheLogReaderRunning() throws Exception {
        publish("app_version", "1.015\n");
        Phone.write("plx_version", "2.4");
        PlasmaliteService reader = Phone.startLogReader();
        try {
            // The core version is first missing from the site, then not a number.
            for (String remote : new String[]{null, "2.5-rc"}) {
                if (remote != null) publish("plx_version", remote);
                Robolectric.buildService(PlasmaliteUpdateService.class).create().startCommand(0, 1);
                Thread.sleep(1500);
                Log.i("plx", "plx started");
                Log.i("plx", "toast:Core greeted after " + remote);
                Phone.await(() -> ("Core greeted after " + remote).equals(ShadowToast.getTextOfLatestToast()));
            }
            assertEquals(0, notifications.getActiveNotifications().length);
        } finally {
            Phone.stopLogReader(reader);
        }
    }

    /** Asks the download service for a URL and returns what it replied: result code, then text. */
    private Object[] download(String url) throws Exception {
        Object[] reply = new Object[2];
        Phone.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reply[0] = getResultCode();
                reply[1] = intent.getStringExtra(PlasmaliteDownloadService.URL_EXTRA);
            }
        }, new IntentFilter("download_reply"));
        PendingIntent pending = PendingIntent.getBroadcast(Phone.app(), 0, new Intent("download_reply"), PendingIntent.FLAG_UPDATE_CURRENT);
        Intent request = new Intent(Phone.app(), PlasmaliteDownloadService.class)
                .putExtra(PlasmaliteDownloadService.URL_EXTRA, url)
                .putExtra(PlasmaliteDownloadService.PENDING_RESULT_EXTRA, pending);
        Robolectric.buildService(PlasmaliteDownloadService.class, request).create().startCommand(0, 1);
        Phone.await(() -> reply[0] != null);
        return reply;
    }

    @Test
    public void theDownloadServiceRepliesWithWhatItRead() throws Exception {
        publish("plx_version", "2.5\n");
        Object[] reply = download("http://www.appsite.example/plasmalite/plx_version");
        assertEquals(PlasmaliteDownloadService.RESULT_CODE, reply[0]);
        assertEquals("2.5\n", reply[1]);
    }

    @Test
    public void theDownloadServiceRefusesAMalformedUrl() throws Exception {
        Object[] reply = download("appsite.example plx_version");
        assertEquals(PlasmaliteDownloadService.INVALID_URL_CODE, reply[0]);
        assertNull(reply[1]);
    }
}
