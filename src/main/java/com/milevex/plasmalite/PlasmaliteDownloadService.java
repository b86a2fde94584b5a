/*
 * Downloads the whole text at a URL on the IntentService worker thread and reports back through
 * the PendingIntent the caller put in the intent. The reply is RESULT_CODE with the text, or
 * INVALID_URL_CODE or ERROR_CODE without it.
 */
package com.milevex.plasmalite;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlasmaliteDownloadService extends IntentService {

    /**
     * RSS_RESULT_EXTRA and URL_EXTRA are the same key, so the reply carries the downloaded text
     * under "url".
     */
    public static final String URL_EXTRA = "url",
            PENDING_RESULT_EXTRA = "pending_result",
            RSS_RESULT_EXTRA = "url";

    public static final int RESULT_CODE = 0,
            INVALID_URL_CODE = 1,
            ERROR_CODE = 2;

    private static final String TAG = PlasmaliteDownloadService.class.getSimpleName();

    public PlasmaliteDownloadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PendingIntent reply = intent.getParcelableExtra(PENDING_RESULT_EXTRA);
        try {
            try {
                URL url = new URL(intent.getStringExtra(URL_EXTRA));

                InputStream in = url.openStream();

                Intent result = new Intent();
                // The \A delimiter matches only at the start of input, so a single next call
                // returns the whole stream. An empty stream yields "".
                Scanner text = new Scanner(in).useDelimiter("\\A");
                result.putExtra(URL_EXTRA, text.hasNext() ? text.next() : "");
                text.close();
                reply.send(this, RESULT_CODE, result);
            } catch (MalformedURLException exc) {
                reply.send(INVALID_URL_CODE);
            } catch (Exception exc) {
                reply.send(ERROR_CODE);
            }
        } catch (PendingIntent.CanceledException exc) {
            Log.i(TAG, "reply cancelled", exc);
        }
    }
}
