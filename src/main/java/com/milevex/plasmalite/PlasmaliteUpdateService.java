/*
 * Checks a server for newer versions of the app and of the core, and posts a notification for each
 * one that is newer. The work runs on a background thread started per onStartCommand. Versions are
 * fetched with downloadText, which goes through openHttpConnection and returns an empty string on
 * any failure, and an empty result skips the comparison. The core check runs only with storage
 * write permission, since the local core version is read from a file through Stuff, and it stores
 * the remote core version in gPlxRemoteVersion. The thread ends by stopping the service for its
 * own start id.
 */
package com.milevex.plasmalite;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class PlasmaliteUpdateService extends Service {
    /**
     * Remote core version with its dots removed, e.g. "1.2.3" becomes "123". It is set only when
     * both core versions parse as integers and stays "0" until then.
     */
    public static String gPlxRemoteVersion = "0";

    public PlasmaliteUpdateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
         // The service is used only through starts. A bind call throws.
         throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Returns the response body for a 200 status and null for any other status. A non-HTTP URL is
     * refused before connecting, and any failure while connecting or reading the status is
     * rethrown as a plain IOException without its cause.
     */
    private InputStream openHttpConnection(String theurl) throws IOException {
        InputStream in = null;
        int response = -1;

        URL url = new URL(theurl);
        URLConnection conn = url.openConnection();

        if (!(conn instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP connection");
        }

        try {
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            response = httpConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }
        } catch (Exception ex) {
            throw new IOException("Error connecting");
        }

        return in;
    }

    /**
     * Returns the whole body as text. It returns "" when the connection fails, when the status is
     * not 200, or when reading breaks partway, in which case any text already read is discarded.
     * The reader uses the platform default charset.
     */
    public String downloadText(String theurl) {
        int BUFFER_SIZE = 2000;
        InputStream in;
        String text = "";

        try {
            in = openHttpConnection(theurl);
        } catch (IOException e) {
            return text;
        }

        if (in == null) {
            return text;
        }

        int charRead;
        char[] inputBuffer = new char[BUFFER_SIZE];

        try (InputStreamReader isr = new InputStreamReader(in)) {
            // read returns -1 at end of stream. Each chunk of up to 2000 chars is appended to the
            // result by string concatenation.
            while ((charRead = isr.read(inputBuffer)) > 0) {
                String readString = String.copyValueOf(inputBuffer, 0, charRead);
                text += readString;
                inputBuffer = new char[BUFFER_SIZE];
            }
        } catch (IOException e) {
            text = "";
        }

        return text;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Plasmalite","Starting updater service");

        // Network work must leave the main thread, which is where onStartCommand runs.
        new Thread(new Runnable() {
            public void run() {
                String strServer_version = downloadText("http://www.appsite.example/plasmalite/app_version");
                strServer_version = strServer_version.trim();
                String strRemote_raw = strServer_version;
                // Dots are removed and the remaining digits are compared as integers, so both
                // sides need the same number of digits. For example, "1.015" gives 1015 and
                // "1.020" gives 1020, which counts as newer.
                strServer_version = strServer_version.replace(".", "");
                // Same value as the one written into the log line below.
                String strLocal_version = "1.015";
                strLocal_version = strLocal_version.trim().replace(".", "");

                if (strServer_version.equalsIgnoreCase("") || strLocal_version.equalsIgnoreCase("")) {
                    // error
                }else{
                    boolean flg_newer = false;
                    try {
                        // Any non-digit character left after removing dots throws here and leaves
                        // flg_newer false.
                        flg_newer = Integer.parseInt(strServer_version) > Integer.parseInt(strLocal_version);
                    } catch (NumberFormatException e) {
                        // not a version number: no app update is offered
                    }

                    if (flg_newer) {
                        Log.i("Plasmalite","Update needed. Local: 1.015, Remote: "+strRemote_raw);
                        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
                        // Tapping the notification hands the download link to whatever app handles
                        // ACTION_VIEW for it.
                        notificationIntent.setData(Uri.parse("https://www.appsite.example/plasmalite/p.apk"));

                        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                                notificationIntent, 0);

                        Notification notification = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.mipmap.ic_stat_smallicon)
                                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.color_drawer))
                                .setContentTitle("App/GUI update available")
                                .setContentText("Click here to download version " + strRemote_raw + ".")
                                .setContentIntent(pi).setAutoCancel(true).build();

                        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        // Posting again under id 3 replaces an earlier notification with that id
                        // instead of adding a second one.
                        notificationManager.notify(3, notification);
                    }

                    // Without storage permission the local core version file is not read, so the
                    // core check is skipped.
                    if (!Stuff.checkthisPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Storage permissions not granted
                    } else {
                        String strRemoteCoreVersion = downloadText("http://www.appsite.example/plasmalite/plx_version");
                        strRemoteCoreVersion = strRemoteCoreVersion.trim();
                        String strRemoteCoreVersion_raw = strRemoteCoreVersion;
                        strRemoteCoreVersion = strRemoteCoreVersion.replace(".", "");

                        String strPlxVersion = Stuff.readFromFile("plx_version");
                        strPlxVersion = strPlxVersion.trim();
                        strPlxVersion = strPlxVersion.replace(".", "");

                        if (strRemoteCoreVersion.equalsIgnoreCase("") || strPlxVersion.equalsIgnoreCase("")) {
                            // error
                        }else{
                            boolean flg_outdated = false;
                            try {
                                // The core counts as outdated when the local number is smaller. As
                                // with the app check, both versions need the same digit count once
                                // the dots are removed.
                                flg_outdated = Integer.parseInt(strPlxVersion) < Integer.parseInt(strRemoteCoreVersion);
                                // Reached only when both versions parsed, so a bad version string
                                // leaves the previous value in place.
                                gPlxRemoteVersion = strRemoteCoreVersion;
                            } catch (NumberFormatException e) {
                                // not version numbers: no core update is offered
                            }

                            if (flg_outdated) {
                                Log.i("Plasmalite","Core outdated. latest: " + strRemoteCoreVersion + ", local: " + strPlxVersion);
                                // Tapping this notification sends a broadcast to plxUpdateReceiver
                                // carrying the KEYSTR extra, rather than opening a page.
                                Intent intent = new Intent(getApplicationContext(), plxUpdateReceiver.class);
                                intent.putExtra("KEYSTR", "322test");
                                PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
                                Notification notification = new NotificationCompat.Builder(getApplicationContext())
                                        .setSmallIcon(R.mipmap.ic_stat_smallicon)
                                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.color_drawer))
                                        .setContentTitle("PlasmaCore update available")
                                        .setContentText("Click here to update to version " + strRemoteCoreVersion_raw + ".")
                                        .setContentIntent(pi).setAutoCancel(true).build();

                                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                // Id 1 differs from the app update's id 3, so both notifications
                                // can be shown at the same time.
                                notificationManager.notify(1, notification);
                            }
                        }
                    }
                }
                // stopSelf with this start id stops the service only if no later start request has
                // arrived in the meantime.
                stopSelf(startId);
            }
        }).start();

        // If the process is killed, the system may restart the service and call onStartCommand
        // again, which runs a fresh check. The intent is never read, so a restart without one
        // makes no difference.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
