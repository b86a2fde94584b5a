package com.milevex.plasmalite;

import android.accessibilityservice.AccessibilityService;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PlasmaliteService extends IntentService implements SensorEventListener {
    /**
     * The first _appswitch command waits 50 ms between its two recents actions and clears this
     * flag, so later ones in the same service instance wait only 10 ms.
     */
    boolean flg_slow_appswitch = true;

    /**
     * The single log reader; startRecordingLogs starts a new one only when this is null or no
     * longer alive.
     */
    static ReadThread thread;
    /**
     * Created when the class is initialised, so it posts to the looper of the thread that first
     * loads this class; runOnUiThread and makeToastOnUIT route all reader-thread UI work through
     * it.
     */
    static Handler handler = new Handler();

    /**
     * Set before a reader is started and cleared when run ends or stopLogging is called, so a
     * second start is refused even in the moment before the new thread reports alive.
     */
    static Boolean flg_locked = false;
    /**
     * Keeps the daily update alarm from being scheduled again when onStartCommand runs more than
     * once in the same process.
     */
    static boolean flg_alarmstarted = false;
    /**
     * Media volume saved by the pmute_ commands before they set it to 3; -1 means nothing is
     * saved, and pmute_media_off then falls back to 5.
     */
    static int last_pmute_level = -1;

    /**
     * The default pressure sensor, shared by onStartCommand, startPressure and stopPressure.
     */
    private Sensor mCurrentSensor;
    private SensorManager mSensorManager;
    private PowerManager powerManager;

    /**
     * Starts at 0, so the first readings give a large negative delta; with a reading near 1013 the
     * 1/5 rolling update needs roughly 45 readings before the error falls inside the ±0.05 calm
     * band, and no squeeze or push can fire until six calm readings follow.
     */
    private float pressureAvg = 0;
    /**
     * A countdown in sensor readings, not a flag: positive means a squeeze or push window is open,
     * 0 closes it, and it goes negative while idle, which a new squeeze requires.
     */
    private int flg_ctr_events_expire = 0;
    /**
     * Counts calm readings (delta strictly between -0.05 and 0.05); more than 5 are needed before
     * a squeeze or push can start.
     */
    private int ctr_calm = 0;
    /**
     * While true, any non-calm reading resets ctr_calm to 0; it is cleared on the sixth calm
     * reading so that later small noise no longer wipes the count.
     */
    private boolean flg_aggressive_calm = true;
    /**
     * Marks a hard squeeze, set when the delta reaches 0.2 at the start or on the first reading of
     * the window; a hard squeeze must also release strongly to keep this.
     */
    private boolean flg_sustained_pressure = false;
    /**
     * True when the open window was started by a push (pressure rising above the average) rather
     * than a squeeze, which changes how the window ends.
     */
    private boolean flg_pushed = false;

    /* Settings */
    private int stg_event_delta_lp_thold = 5;
    /**
     * Window length in readings for a squeeze that starts while the screen is interactive;
     * together with the short or long threshold it decides how long a squeeze may be held before
     * it counts as long.
     */
    private int stg_p_event_window = 10;
    /**
     * Window length in readings for a squeeze that starts with the screen off.
     */
    private int stg_p_event_window_so = 10;
    /* End settings */

    private boolean flg_skip_one = false;
    /**
     * Window actually used by the current squeeze, copied from one of the two settings at its
     * start so event_delta can be computed against it.
     */
    private int tmp_stg_p_event_window = stg_p_event_window;

    /**
     * Needs READ_LOGS, since the reader shells out to logcat; without it nothing starts and only a
     * log line is written.
     */
    public void startRecordingLogs() {
        if (Stuff.checkthisPermission(getApplicationContext(), android.Manifest.permission.READ_LOGS)) {
            if (thread == null || !thread.isAlive()) {
                if (!flg_locked) {
                    flg_locked = true;
                    thread = new ReadThread();
                    thread.start();
                }
            }
        } else {
            Log.i("Plasmalite", "failed to open");
        }
    }

    /**
     * Delegates to the reader's stopLogging, which destroys the logcat process and then waits on
     * the reader's lock until run leaves its read loop before returning results.
     */
    public String stopRecordingLogs() {
        String results = thread.stopLogging();

        return results;
    }

    /**
     * The name passed to IntentService names its worker thread.
     */
    public PlasmaliteService() {
        super("PlasmaliteService");
    }

    /**
     * The incoming intent argument is ignored and replaced by a new ACTION_MAIN intent aimed at
     * the explicit package and component, so callers must use the returned value.
     */
    private Intent launchApp(Intent launchIntent, String packagename, String componentname) {
        launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setComponent(new ComponentName(packagename, componentname));

        return launchIntent;
    }

    /**
     * Returns the package manager's launch intent, which is null when the package is absent or has
     * no launcher entry; the caller checks for null before starting it.
     */
    private Intent launchApp(String packagename) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packagename);

        return launchIntent;
    }

    /**
     * Overrides the whole start path without calling super, so IntentService never queues the
     * intent for onHandleIntent and never stops itself; each start re-fetches the managers, and
     * START_STICKY asks the system to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Plasmalite", "Starting service");

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mSensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        mCurrentSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // Pressure listening begins here only when the stg_m_p file reads 1, ignoring case;
        // otherwise the pressure_start log command can still start it later through startPressure.
        if (Stuff.readFromFile("stg_m_p").equalsIgnoreCase("1")) mSensorManager.registerListener(this, mCurrentSensor, SensorManager.SENSOR_DELAY_NORMAL);

        LocalBroadcastManager.getInstance(this).registerReceiver((mMessageReceiver),
                new IntentFilter("service_main")
        );

        // Safe to call on every start because the static thread and flg_locked checks stop a
        // second reader.
        startRecordingLogs();

        // Request code 2222 with FLAG_CANCEL_CURRENT replaces any earlier pending intent of that
        // code; the trigger time of 0 lies in the past, so the first run fires at once and then
        // repeats daily as a wakeup alarm.
        if (!flg_alarmstarted) {
            flg_alarmstarted = true;
            Intent intent2 = new Intent(getBaseContext(), PlasmaliteUpdateService.class);
            PendingIntent pi = PendingIntent.getService(getApplicationContext(), 2222, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
            ((AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, 0, AlarmManager.INTERVAL_DAY, pi);
        }

        return START_STICKY;
    }

    /**
     * Unregisters the receiver and the sensor listener; the static log reader is not stopped here
     * and keeps running until logcat ends or stopRecordingLogs or the service_main_stop broadcast
     * ends it.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        if (mSensorManager != null) mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Left empty; all work starts from onStartCommand, which bypasses the intent queue.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    }

    /**
     * Resetting the countdown to 0 drops any half-open window, so the first new reading drops it
     * to -1 and detection starts idle; called from the reader thread on a pressure_start line.
     */
    private void startPressure() {
        flg_ctr_events_expire = 0;
        mSensorManager.registerListener(this, mCurrentSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Removes this listener from every sensor it was registered for; called on a pressure_stop
     * line.
     */
    private void stopPressure() {
        mSensorManager.unregisterListener(this);
    }

    /**
     * Accuracy changes are ignored; only the values in onSensorChanged matter.
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Per reading: round, compare with the rolling average, update the calm counter, then either
     * start a squeeze, handle a reading inside an open window, or start a push, and finally fold
     * the reading into the average. Early returns skip that last update.
     */
    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Rounds to two decimals with a dot separator, so parseFloat works in any locale; for
        // example 1013.257 becomes 1013.26, which keeps the thresholds below from reacting to tiny
        // noise.
        DecimalFormat numberFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        float pressureCurrent = Float.parseFloat(numberFormat.format(event.values[0]));
        // Delta is average minus current, so it is positive when pressure falls below the average:
        // average 1013.40 and current 1013.25 give 0.15, enough to start a squeeze (0.12).
        float pressureDelta = Float.parseFloat(numberFormat.format(pressureAvg - pressureCurrent));

        // Decremented before any check, so a window set to 10 by a start lasts 10 further
        // readings; when no window is open it keeps going negative, which the squeeze test below
        // needs.
        flg_ctr_events_expire--;

        // Calm band is strictly inside ±0.05, so a delta of exactly 0.05 is not calm.
        if (pressureDelta >-0.05 && pressureDelta < 0.05) {
            // Tested before the increment, so the sixth calm reading switches off the aggressive
            // reset and brings ctr_calm to 6, past the >5 arming test.
            if (ctr_calm == 5) {
                flg_aggressive_calm = false;
                Log.i("Plasmalite", "calm");
            }

            ctr_calm++;
        } else {
            // Noise resets the calm count only while aggressive mode is on; after six calm
            // readings it is kept until a squeeze or push re-arms aggressive mode.
            if (flg_aggressive_calm) {
                ctr_calm = 0;
            }
        }

        // A squeeze needs all three: more than 5 calm readings, no open window (countdown below 0)
        // and a drop of at least 0.12 below the average.
        if (ctr_calm > 5 && flg_ctr_events_expire < 0 && pressureDelta >= 0.12) {
            Log.i("Plasmalite", "squeezed!");
            // With the screen interactive any squeeze of 0.12 or more counts; with the screen off
            // it must reach 0.2, otherwise the countdown is set to 0 so the next reading makes it
            // -1 and a firmer squeeze can still start.
            if (powerManager.isInteractive()) {
                tmp_stg_p_event_window = stg_p_event_window;
            } else {
                if (pressureDelta < 0.2) {
                    Log.i("Plasmalite", "screen off, not squeezed hard enough! aborting");
                    flg_ctr_events_expire = 0;
                    return;
                } else {
                    tmp_stg_p_event_window = stg_p_event_window_so;
                }
            }
            // Opening the window also clears ctr_calm and re-arms aggressive calm, so a fresh run
            // of calm readings is needed for the next event, and it clears flg_skip_one left over
            // from an earlier squeeze.
            flg_ctr_events_expire = tmp_stg_p_event_window;
            flg_pushed = false;
            flg_aggressive_calm = true;
            ctr_calm = 0;
            flg_skip_one = false;
            // A start delta of 0.2 or more marks the squeeze hard at once; otherwise the first
            // in-window reading can still mark it.
            if (pressureDelta >= 0.2) flg_sustained_pressure = true; else flg_sustained_pressure = false;
            Log.i("Plasmalite", "squeezed started");
        } else if (flg_ctr_events_expire > 0) {
            // For a push window, a delta above 0.15 ends it; the push actions run only with the
            // screen off and pressure mode on, and the window closes either way.
            if (flg_pushed) {
                if (pressureDelta > 0.15) {
                    if (!powerManager.isInteractive()) {
                        if (Stuff.readFromFile("stg_m_p").equalsIgnoreCase("1")) {
                            Log.i("Plasmalite", "push released!");
                            Stuff.doVibration(getApplicationContext(), "stg_p_push_v");
                            Stuff.filename2press(getApplicationContext(), "stg_p_push_a");
                        }
                    }
                    flg_ctr_events_expire = 0;
                }
            } else if (pressureDelta < -0.07 || flg_skip_one) {
                // With pressure mode off the release is consumed without an action; the countdown
                // is still set to 0 below.
                if (Stuff.readFromFile("stg_m_p").equalsIgnoreCase("1")) {

                    Log.i("Plasmalite", "passed, hard: " + flg_sustained_pressure);
                    // When the proximity state file reads 1, the release is dropped, the window
                    // closes and aggressive calm is re-armed; the return skips the average update
                    // for this reading.
                    if (Stuff.readFromFile(".states/is_prox").equalsIgnoreCase("1")) {
                        flg_ctr_events_expire = 0;
                        flg_aggressive_calm = true;
                        return;
                    }
                    // Number of readings since the squeeze started: with a window of 10, a release
                    // on the third reading leaves the countdown at 7, giving 10 - 7 = 3.
                    int event_delta = tmp_stg_p_event_window - flg_ctr_events_expire;

                    // A hard squeeze keeps its status only with a strong release of -0.2 or lower;
                    // a weaker first release sets flg_skip_one and returns with the window still
                    // open, and the next reading decides: -0.2 or lower stays hard, anything else
                    // becomes soft.
                    if (flg_sustained_pressure) {
                        if (flg_skip_one) {
                            if (pressureDelta <= -0.2) {
                                flg_sustained_pressure = true;
                            } else {
                                Log.i("Plasmalite", "failed on 2nd event, lost sustained");
                                flg_sustained_pressure = false;
                            }
                        } else {
                            if (pressureDelta > -0.2) {
                                flg_skip_one = true;

                                Log.i("Plasmalite", "SKIPPED - now: " + pressureCurrent + ", average: " + pressureAvg + ", delta: " + pressureDelta + ", flg_ctr_events_expire: " + flg_ctr_events_expire + ", ctr_calm: " + ctr_calm);
                                return;
                            } else {
                                Log.i("Plasmalite", "using 1st event because it was strong enough");
                            }
                        }
                    }

                    // Only logs the outcome; the hard or soft choice acts later when the hp action
                    // setting is read.
                    if (flg_sustained_pressure) {
                        Log.i("Plasmalite", "hard squeeze");
                    } else {
                        Log.i("Plasmalite", "soft squeeze");
                    }

                    // Setting ctr_calm to 5 with aggressive calm off means one calm reading lifts
                    // it to 6, and the next non-calm reading does not reset it, so the next
                    // squeeze can start after a single calm reading.
                    if (powerManager.isInteractive()) {
                        ctr_calm = 5;
                        flg_aggressive_calm = false;
                        Log.i("Plasmalite", "released! event delta: " + event_delta);

                        // State files are checked in order camera, lock screen, home, then any
                        // other, so when several read 1 the earliest one picks the action set.
                        if (Stuff.readFromFile(".states/is_cameraopen").equalsIgnoreCase("1")) {
                            // event_delta below stg_event_delta_lp_thold (5) is a short squeeze; 5
                            // or more uses the long-press (_lp_) settings, so with event_delta 3
                            // the short branch runs.
                            if (event_delta < stg_event_delta_lp_thold) {
                                // The press_voldown choice gives a 30 ms pulse and a toast, then
                                // 1250 ms later the posted runnable logs and gives a 10 ms pulse;
                                // any other value goes to the configured vibration and action.
                                if (Stuff.readFromFile("stg_p_squz_c").equalsIgnoreCase("press_voldown")) {
                                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(30);
                                    Stuff.makeToast(getApplicationContext(), "Hold steady! Photo will be taken in 1 second.");
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.i("Plasmalite", "press_voldown");
                                            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(10);
                                        }
                                    }, 1250);
                                } else {
                                    // Vibration and action both come from setting files named by
                                    // these keys; Stuff reads and performs them.
                                    Stuff.doVibration(getApplicationContext(), "stg_p_squz_v");
                                    Stuff.filename2press(getApplicationContext(), "stg_p_squz_c");
                                }
                            } else {
                                // The long-press camera path gives two 20 ms pulses 100 ms apart;
                                // SystemClock.sleep blocks the thread running this callback for
                                // those 100 ms.
                                if (Stuff.readFromFile("stg_p_squz_lp_c").equalsIgnoreCase("press_voldown")) {
                                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(20);
                                    SystemClock.sleep(100);
                                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(20);
                                    Stuff.makeToast(getApplicationContext(), "Hold steady! Photo will be taken in 1 second.");
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.i("Plasmalite", "press_voldown");
                                            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(20);
                                        }
                                    }, 1250);
                                } else {
                                    Stuff.doVibration(getApplicationContext(), "stg_p_squz_lp_v");
                                    Stuff.filename2press(getApplicationContext(), "stg_p_squz_lp_c");
                                }
                            }
                        } else if (Stuff.readFromFile(".states/is_lockscreenup").equalsIgnoreCase("1")) {
                            // On the lock screen a hard squeeze uses the hp action unless its
                            // setting contains disabled; soft squeezes, or hp disabled, use the
                            // lock-screen action, and long squeezes the long lock-screen action.
                            if (event_delta < stg_event_delta_lp_thold) {
                                Stuff.doVibration(getApplicationContext(), "stg_p_squz_v");
                                if (!flg_sustained_pressure || Stuff.readFromFile("stg_p_squz_hp_a").contains("disabled")) {
                                    Stuff.filename2press(getApplicationContext(), "stg_p_squz_l");
                                } else {
                                    Stuff.filename2press(getApplicationContext(), "stg_p_squz_hp_a");
                                }
                            } else {
                                Stuff.doVibration(getApplicationContext(), "stg_p_squz_lp_v");
                                Stuff.filename2press(getApplicationContext(), "stg_p_squz_lp_l");
                            }
                        } else if (Stuff.readFromFile(".states/is_homeopen").equalsIgnoreCase("1")) {
                            // Same split as the lock screen, but with the home-screen action
                            // files.
                            if (event_delta < stg_event_delta_lp_thold) {
                                Stuff.doVibration(getApplicationContext(), "stg_p_squz_v");
                                if (!flg_sustained_pressure || Stuff.readFromFile("stg_p_squz_hp_a").contains("disabled")) {
                                    Stuff.filename2press(getApplicationContext(), "stg_p_squz_h");
                                } else {
                                    Stuff.filename2press(getApplicationContext(), "stg_p_squz_hp_a");
                                }
                            } else {
                                Stuff.doVibration(getApplicationContext(), "stg_p_squz_lp_v");
                                Stuff.filename2press(getApplicationContext(), "stg_p_squz_lp_h");
                            }
                        } else {
                            // Fallback for any other foreground state, using the general action
                            // files.
                            if (event_delta < stg_event_delta_lp_thold) {
                                Stuff.doVibration(getApplicationContext(), "stg_p_squz_v");
                                if (!flg_sustained_pressure || Stuff.readFromFile("stg_p_squz_hp_a").contains("disabled")) {
                                    Stuff.filename2press(getApplicationContext(), "stg_p_squz_a");
                                } else {
                                    Stuff.filename2press(getApplicationContext(), "stg_p_squz_hp_a");
                                }
                            } else {
                                Stuff.doVibration(getApplicationContext(), "stg_p_squz_lp_v");
                                Stuff.filename2press(getApplicationContext(), "stg_p_squz_lp_a");
                            }
                        }
                    } else {
                        // Screen-off releases use only the _so_ settings and ignore hard or soft;
                        // the stg_p_squz_p and stg_p_squz_lp_p checks add just a log line.
                        Log.i("Plasmalite", "released (so)! e_delta: " + event_delta);

                        if (event_delta < stg_event_delta_lp_thold) {
                            if (Stuff.readFromFile("stg_p_squz_p").equalsIgnoreCase("1")) {
                                Log.i("Plasmalite", "presspower");
                            }
                            Stuff.doVibration(getApplicationContext(), "stg_p_squz_so_v");
                            Stuff.filename2press(getApplicationContext(), "stg_p_squz_so_a");
                        } else {
                            if (Stuff.readFromFile("stg_p_squz_lp_p").equalsIgnoreCase("1")) {
                                Log.i("Plasmalite", "presspower");
                            }
                            Stuff.doVibration(getApplicationContext(), "stg_p_squz_lp_so_v");
                            Stuff.filename2press(getApplicationContext(), "stg_p_squz_lp_so_a");
                        }
                    }
                }
                // Every path that reaches here closes the window, including a release ignored
                // because pressure mode is off.
                flg_ctr_events_expire = 0;
            } else {
                // Only the first reading after the start, when the countdown equals window minus
                // 1, may upgrade to hard; for a window of 10 that is countdown 9, so later strong
                // readings do not change it.
                if (flg_ctr_events_expire >= tmp_stg_p_event_window - 1) {
                    if (flg_sustained_pressure || pressureDelta >= 0.2) {
                        flg_sustained_pressure = true;
                    } else {
                        flg_sustained_pressure = false;
                    }
                }
            }
        } else if (ctr_calm > 5 && pressureDelta < -0.2) {
            // Reached only with no open window and more than 5 calm readings, when pressure rises
            // more than 0.2 above the average; the push window is a fixed 10 readings, not a
            // setting.
            Log.i("Plasmalite", "pushed!");
            flg_ctr_events_expire = 10;
            flg_pushed = true;
            ctr_calm = 0;
            flg_aggressive_calm = true;
        }

        // Updated after the checks, so each delta is measured against the average before this
        // reading; the result is rounded to two decimals like the inputs.
        pressureAvg = Float.parseFloat(numberFormat.format(approxRollingAverage(pressureAvg, pressureCurrent)));
        Log.i("Plasmalite", "now: " + pressureCurrent + ", average: " + pressureAvg + ", delta: " + pressureDelta + ", flg_ctr_events_expire: " + flg_ctr_events_expire + ", ctr_calm: " + ctr_calm);
    }

    /**
     * Exponential moving average keeping 4/5 of the old value and 1/5 of the new: average 1013.00
     * and input 1013.50 give 810.40 + 202.70 = 1013.10.
     */
    float approxRollingAverage (float avg, float input){
        avg -= avg/5;
        avg += input/5;

        return avg;
    }

    /**
     * Lets the reader thread show toasts by posting to the static handler instead of calling
     * Stuff.makeToast from its own thread.
     */
    public void makeToastOnUIT(final Context context, final String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Stuff.makeToast(context, string);
            }
        });
    }

    /**
     * Posts to the static handler; runnables run later on that handler's thread in the order they
     * were posted.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Inner class so it can call the service's methods and context; it runs one logcat process and
     * handles its lines one at a time on its own thread.
     */
    private class ReadThread extends Thread {
        /**
         * The logcat reader process, also stored in MainActivity.savedProcess so the
         * service_main_stop broadcast can destroy it and end the read loop.
         */
        Process process;
        Process process_clear;
        /**
         * Returned by stopLogging; run sets it to an empty string only after leaving its locked
         * section.
         */
        String results;

        /**
         * Held by run for the whole read loop, so stopLogging's synchronized block waits until
         * reading has ended.
         */
        Object lockObject = new Object();

        /**
         * Torch state as this thread last set it; the camera is not queried, so changes made
         * elsewhere are not seen by toggle.
         */
        private boolean flg_state_torch = false;
        /**
         * Non-null while a strobe runs; torch off and a second strobe command cancel it.
         */
        Timer timerStrobe;

        public void run() {
            synchronized (lockObject) {
                try {
                    // Clears the log buffer first so old plx lines are not replayed as commands;
                    // the 2.5 s pause lets the clear run before the filtered reader starts, which
                    // keeps only Info or higher lines with tag plx and silences all other tags.
                    process_clear = Runtime.getRuntime().exec("logcat -c -d");
                    sleep(2500);
                    process = Runtime.getRuntime().exec("logcat plx:I *:S");
                    // Published for the broadcast receiver, which destroys it to stop reading.
                    MainActivity.savedProcess = process;
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                try {
                    // Loops until readLine returns null, which happens once the logcat process
                    // ends or is destroyed.
                    while (true) {
                        String line = reader.readLine();

                        // Commands are matched with contains in a fixed order and the first match
                        // wins, so longer keys must come before keys they contain, such as pmute_
                        // before mute_ and xwide_overlay before wide_overlay.
                        if (line == null) {
                            break;
                        } else if (line.contains("keya_")) {
                            // When the accessibility service has no instance, and storage
                            // permission is granted, it may be enabled here: with stg_autoas set
                            // to 1 the enabled-services setting is rewritten on the handler
                            // thread, otherwise a toast reports it is off.
                            if (PlasmaliteAccessibilityService.instance == null) {
                                if (Stuff.checkthisPermission(PlasmaliteService.this.getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    if (Stuff.readFromFile("stg_autoas").equals("1")) {
                                        // Without WRITE_SECURE_SETTINGS it logs a request and
                                        // waits 1 s, then checks the permission again before
                                        // trying.
                                        if (!Stuff.checkthisPermission(PlasmaliteService.this.getApplicationContext(), android.Manifest.permission.WRITE_SECURE_SETTINGS)) {
                                            Log.i("Plasmalite", "Grant WSS");
                                            sleep(1000);
                                        }

                                        if (Stuff.checkthisPermission(getApplicationContext(), android.Manifest.permission.WRITE_SECURE_SETTINGS)) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Stuff.makeToast(getApplicationContext(), "Enabling Accessibility Services for Plasmalite");
                                                    Settings.Secure.putString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, Stuff.enabledServicesWithPlasmalite(getApplicationContext()));
                                                }
                                            });
                                            // Gives the posted settings change 750 ms to run so
                                            // the instance may exist when the global action below
                                            // is tried.
                                            sleep(750);
                                        }
                                    } else {
                                        makeToastOnUIT(PlasmaliteService.this.getApplicationContext(), "Plasmalite Accessibility Services not enabled");
                                    }
                                }
                            }

                            // Each key runs its global action only when the accessibility service
                            // instance exists; otherwise the line has no effect.
                            if (line.contains("_recents")) {
                                if (PlasmaliteAccessibilityService.instance != null) {
                                    PlasmaliteAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                                }
                            } else if (line.contains("_home")) {
                                if (PlasmaliteAccessibilityService.instance != null) {
                                    PlasmaliteAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
                                }
                            } else if (line.contains("_back")) {
                                if (PlasmaliteAccessibilityService.instance != null) {
                                    PlasmaliteAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                                }
                            } else if (line.contains("_appswitch")) {
                                // Sends the recents action twice with a pause between, 50 ms for
                                // the first appswitch and 10 ms after that.
                                if (PlasmaliteAccessibilityService.instance != null) {
                                    PlasmaliteAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);

                                    if (flg_slow_appswitch) {
                                        SystemClock.sleep(50);
                                        flg_slow_appswitch = false;
                                    } else {
                                        SystemClock.sleep(10);
                                    }

                                    PlasmaliteAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                                }
                            } else if (line.contains("_split")) {
                                if (PlasmaliteAccessibilityService.instance != null) {
                                    PlasmaliteAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                                }
                            }
                        } else if (line.contains("app_")) {
                            // Fixed app_ names map to explicit components, launch intents or
                            // action intents; any other name is parsed from the line.
                            Intent launchIntent = null;

                            if (line.contains("app_fastfinder")) {
                                launchIntent = launchApp(launchIntent, "in.denim.fastfinder", "in.denim.fastfinder.search.SearchActivity");
                            } else if (line.contains("app_appswap")) {
                                launchIntent = launchApp(launchIntent, "net.ebt.appswitch", "net.ebt.appswitch.activity.BootActivity");
                            } else if (line.contains("app_playstore")) {
                                launchIntent = launchApp("com.android.vending");
                            } else if (line.contains("app_plasmalite")) {
                                launchIntent = launchApp(launchIntent, "com.milevex.plasmalite", "com.milevex.plasmalite.MainActivity");
                            } else if (line.contains("app_camera")) {
                                launchIntent = new Intent("android.media.action.STILL_IMAGE_CAMERA_SECURE");
                            } else if (line.contains("app_spotify")) {
                                launchIntent = launchApp("com.spotify.music");
                            } else if (line.contains("app_googlemusicsearch")) {
                                launchIntent = new Intent("com.google.android.googlequicksearchbox.MUSIC_SEARCH");
                            } else if (line.contains("app_bixby")) {
                                launchIntent = launchApp(launchIntent, "com.samsung.android.app.spage", "com.samsung.android.app.spage.main.MainActivity");
                            } else if (line.contains("app_spay")) {
                                launchIntent = launchApp("com.samsung.android.spay");
                            } else if (line.contains("app_googlesearch")) {
                                launchIntent = launchApp(launchIntent, "com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.SearchActivity");
                            } else {
                                // Takes the text after the last colon and splits it at the first
                                // underscore only, so "tag:
                                // app_com.example.notes/com.example.notes.Main" yields package
                                // com.example.notes and that component, and underscores later in
                                // the name are kept.
                                final String strContent = line.substring(line.lastIndexOf(":") + 1);
                                String app_name[] = strContent.split("_", 2);
                                app_name[1] = app_name[1].trim();

                                // A slash means package/component and builds an explicit
                                // ACTION_MAIN intent; without one, the package's launch intent is
                                // used.
                                if (app_name[1].contains("/")) {
                                    final String app_component[] = app_name[1].split("/", 2);
                                    Log.i("Plasmalite", "component found: " + app_component[1] + ", app found: " + app_component[0]);

                                    app_component[0] = app_component[0].trim();
                                    app_component[1] = app_component[1].trim();

                                    launchIntent = new Intent(Intent.ACTION_MAIN);
                                    launchIntent.setComponent(new ComponentName(app_component[0], app_component[1]));
                                } else {
                                    Log.i("Plasmalite", "launching: " + app_name[1]);

                                    launchIntent = getPackageManager().getLaunchIntentForPackage(app_name[1]);
                                }
                            }

                            // Starts the activity only when an intent exists and resolves to an
                            // installed activity.
                            if (launchIntent != null) {
                                if (launchIntent.resolveActivityInfo(getPackageManager(), 0) != null) {
                                    startActivity(launchIntent);
                                }
                            }
                        } else if (line.contains("torch_")) {
                            // A missing camera service resets the torch flag and moves to the next
                            // line without acting.
                            final CameraManager camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

                            if (camManager == null) {
                                flg_state_torch = false;
                                continue;
                            }

                            try {
                                // Uses the first camera id from the list for every torch command.
                                final String cameraId = camManager.getCameraIdList()[0];

                                // toggle is tested before _on and _off and follows
                                // flg_state_torch, not the real torch state.
                                if (line.contains("toggle")) {
                                    if (flg_state_torch) {
                                        camManager.setTorchMode(cameraId, false);
                                        makeToastOnUIT(getApplicationContext(),"Turning flashlight off");
                                        flg_state_torch = false;
                                    } else {
                                        camManager.setTorchMode(cameraId, true);
                                        makeToastOnUIT(getApplicationContext(),"Turning flashlight on");
                                        flg_state_torch = true;
                                    }
                                } else if (line.contains("_on")) {
                                    camManager.setTorchMode(cameraId, true);
                                    makeToastOnUIT(getApplicationContext(),"Turning flashlight on");
                                    flg_state_torch = true;
                                } else if (line.contains("_off")) {
                                    // Turning the torch off also cancels a running strobe so the
                                    // timer cannot turn it back on.
                                    if (timerStrobe != null) {
                                        timerStrobe.cancel();
                                        timerStrobe = null;
                                    }
                                    camManager.setTorchMode(cameraId, false);
                                    makeToastOnUIT(getApplicationContext(),"Turning flashlight off");
                                    flg_state_torch = false;
                                } else if (line.contains("_strobe")) {
                                    // A strobe command while a strobe runs stops it and turns the
                                    // torch off; otherwise it starts one.
                                    if (timerStrobe != null) {
                                        timerStrobe.cancel();
                                        timerStrobe = null;
                                        camManager.setTorchMode(cameraId, false);
                                        makeToastOnUIT(getApplicationContext(),"Turning strobe off");
                                        flg_state_torch = false;
                                    } else {
                                        camManager.setTorchMode(cameraId, false);
                                        makeToastOnUIT(getApplicationContext(),"Turning strobe on");
                                        flg_state_torch = false;

                                        timerStrobe = new Timer();
                                        // Fires every 75 ms from the start, flipping the torch
                                        // each time, so one on-off cycle takes 150 ms; the timer's
                                        // own flag tracks the flip, not flg_state_torch.
                                        timerStrobe.scheduleAtFixedRate(new TimerTask() {
                                            boolean flg_torch_on = false;

                                            @Override
                                            public void run() {
                                                if (!flg_torch_on) {
                                                    try {
                                                        camManager.setTorchMode(cameraId, true);
                                                        flg_torch_on = true;
                                                    } catch (CameraAccessException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    try {
                                                        camManager.setTorchMode(cameraId, false);
                                                        flg_torch_on = false;
                                                    } catch (CameraAccessException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }, 0, 75);
                                    }
                                }
                            } catch (CameraAccessException e) {
                                Log.i("Plasmalite", "camera exception");
                            }
                        } else if (line.contains("disable_tapthrough")) {
                            PlasmaliteTouchService.time_disabletapthrough = new Date().getTime();
                        } else if (line.contains("toast:")) {
                            final String strContent = line.substring(line.lastIndexOf(":") + 1);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Stuff.makeToast(getApplicationContext(), strContent);
                                }
                            });
                        } else if (line.contains("vibrate:")) {
                            // Strips all non-digits from the text after the last colon, so
                            // "vibrate: 40ms" vibrates for 40 ms.
                            String strContent = line.substring(line.lastIndexOf(":") + 1);
                            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(Long.parseLong(strContent.replaceAll("[^0-9]", "")));
                        } else if (line.contains("notificationbar_")) {
                            // Reaches the status bar service through reflection; _expanded_open is
                            // tested before _open because it also contains _open.
                            final Object service = getSystemService("statusbar");
                            final Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");

                            if (line.contains("_expanded_open")) {
                                statusBarManager.getMethod("expandSettingsPanel").invoke(service);
                            } else if (line.contains("_open")) {
                                statusBarManager.getMethod("expandNotificationsPanel").invoke(service);
                            } else if (line.contains("_close")) {
                                statusBarManager.getMethod("collapsePanels").invoke(service);
                            }
                        } else if (line.contains("bluetooth_")) {
                            // Bluetooth and WiFi commands show the toast first, then request the
                            // change.
                            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                            if (line.contains("bluetooth_toggle")) {
                                if (adapter.isEnabled()) {
                                    makeToastOnUIT(getApplicationContext(),"Turning Bluetooth off");
                                    adapter.disable();
                                } else {
                                    makeToastOnUIT(getApplicationContext(),"Turning Bluetooth on");
                                    adapter.enable();
                                }
                            } else if (line.contains("bluetooth_on")) {
                                makeToastOnUIT(getApplicationContext(),"Turning Bluetooth on");
                                adapter.enable();
                            } else if (line.contains("bluetooth_off")) {
                                makeToastOnUIT(getApplicationContext(),"Turning Bluetooth off");
                                adapter.disable();
                            }
                        } else if (line.contains("wifi_")) {
                            final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                            if (line.contains("wifi_toggle")) {
                                if (wifi.isWifiEnabled()) {
                                    makeToastOnUIT(getApplicationContext(),"Turning WiFi off");
                                    wifi.setWifiEnabled(false);
                                } else {
                                    makeToastOnUIT(getApplicationContext(),"Turning WiFi on");
                                    wifi.setWifiEnabled(true);
                                }
                            } else if (line.contains("wifi_on")) {
                                makeToastOnUIT(getApplicationContext(),"Turning WiFi on");
                                wifi.setWifiEnabled(true);
                            } else if (line.contains("wifi_off")) {
                                makeToastOnUIT(getApplicationContext(),"Turning WiFi off");
                                wifi.setWifiEnabled(false);
                            }
                        } else if (line.contains("open_")) {
                            // Only open_settings is handled; other open_ lines do nothing.
                            if (line.contains("open_settings")) {
                                startActivity(new Intent("android.settings.SETTINGS"));
                            }
                        } else if (line.contains("postnotification:")) {
                            // Splits the text after the last colon at the last "|":
                            // "postnotification: Hi|there" gives title " Hi", with its leading
                            // space, and content "there".
                            final String strData = line.substring(line.lastIndexOf(":") + 1);
                            final String strTitle = strData.substring(0, strData.lastIndexOf("|"));
                            final String strContent = strData.substring(strData.lastIndexOf("|")+1);

                            Stuff.sendNotification(getApplicationContext(), strTitle, strContent);
                        } else if (line.contains("pmute_")) {
                            if (line.contains("pmute_media")) {
                                final AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                                if (line.contains("pmute_media_toggle")) {
                                    if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 3) {
                                        if (last_pmute_level != -1) {
                                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, last_pmute_level, 0);
                                            last_pmute_level = -1;
                                        }
                                    } else {
                                        last_pmute_level = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
                                    }
                                } else if (line.contains("pmute_media_on")) {
                                    last_pmute_level = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
                                } else if (line.contains("pmute_media_off")) {
                                    if (last_pmute_level != -1) {
                                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, last_pmute_level, 0);
                                        last_pmute_level = -1;
                                    } else {
                                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
                                    }
                                }
                            }
                        } else if (line.contains("mute_")) {
                            // Uses mute and unmute adjustments instead of volume levels; toggle
                            // unmutes when the media volume index reads 0 and mutes otherwise.
                            if (line.contains("mute_media")) {
                                final AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                                if (line.contains("mute_media_toggle")) {
                                    if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                                    } else {
                                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                                    }
                                } else if (line.contains("mute_media_on")) {
                                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                                } else if (line.contains("mute_media_off")) {
                                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                                }
                            }
                        } else if (line.contains("plx alive")) {
                            // Records the current time in PlasmaliteTouchService.last_alive.
                            PlasmaliteTouchService.last_alive = new Date().getTime();
                        } else if (line.contains("plx started")) {
                            final NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                            mNotificationManager.cancel(332);

                            makeToastOnUIT(getApplicationContext(),"PlasmaCore has started");

                            String strPlxVersion = Stuff.readFromFile("plx_version").trim();
                            strPlxVersion = strPlxVersion.replace(".", "");
                            if (Integer.parseInt(PlasmaliteUpdateService.gPlxRemoteVersion) == 0 || Integer.parseInt(strPlxVersion) >= Integer.parseInt(PlasmaliteUpdateService.gPlxRemoteVersion)) {
                                StatusBarNotification[] notifications = mNotificationManager.getActiveNotifications();

                                // Cancels id 1 once for each active notification carrying that id.
                                for (StatusBarNotification notification : notifications) {
                                    if (notification.getId() == 1) {
                                        mNotificationManager.cancel(1);
                                    }
                                }
                            }
                        } else if (line.contains("bumped")) {
                            // Sets PlasmaliteTouchService.flg_bumped.
                            PlasmaliteTouchService.flg_bumped = true;
                        } else if (line.contains("simd")) {
                            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            if (im != null) {
                                im.showInputMethodPicker();
                            }
                        } else if (line.contains("reduce bottom")) {
                            Intent intent = new Intent("control_overlay");
                            intent.putExtra("what", "reduce_bottom_transparent");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        } else if (line.contains("enable overlay")) {
                            Intent intent = new Intent("control_overlay");
                            intent.putExtra("what", "enable_overlay");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        } else if (line.contains("xwide_overlay")) {
                            Intent intent = new Intent("control_overlay");
                            intent.putExtra("what", "xwide_overlay");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        } else if (line.contains("wide_overlay")) {
                            Intent intent = new Intent("control_overlay");
                            intent.putExtra("what", "wide_overlay");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        } else if (line.contains("normal_overlay")) {
                            Intent intent = new Intent("control_overlay");
                            intent.putExtra("what", "normal_overlay");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        } else if (line.contains("highpri_overlay")) {
                            Intent intent = new Intent("control_overlay");
                            intent.putExtra("what", "highpri_overlay");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        } else if (line.contains("normalpri_overlay")) {
                            Intent intent = new Intent("control_overlay");
                            intent.putExtra("what", "normalpri_overlay");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        } else if (line.contains("disable_ss")) {
                            Intent intent = new Intent("control_overlay");
                            intent.putExtra("what", "disable_sideswipe");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        } else if (line.contains("bar:")) {
                            final String strData = line.substring(line.lastIndexOf(":") + 1);
                            Intent intent = new Intent("control_overlay");
                            intent.putExtra("what", "do_bar");
                            intent.putExtra("action", strData.trim());
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        } else if (line.contains("undo_rb")) {
                            Intent intent = new Intent("control_overlay");
                            intent.putExtra("what", "undo_bar");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        } else if (line.contains("imm_")) {
                            boolean flg_imm_status = false;
                            boolean flg_imm_nav = false;
                            boolean flg_imm_full = false;

                            String cur_imm = Settings.Global.getString(getContentResolver(), "policy_control");
                            if (cur_imm == null) cur_imm = "";

                            if (cur_imm.contains("immersive.status=")) {
                                flg_imm_status = true;
                            } else if (cur_imm.contains("immersive.navigation=")) {
                                flg_imm_nav = true;
                            } else if (cur_imm.contains("immersive.full=")) {
                                flg_imm_full = true;
                            }

                            // These three blocks are separate ifs, so a line containing more than
                            // one of imm_full, imm_status and imm_nav runs each, all based on the
                            // mode read before any write.
                            if (line.contains("imm_full")) {
                                if (line.contains("_toggle")) {
                                    if (flg_imm_full) {
                                        Settings.Global.putString(getContentResolver(), "policy_control", "NULL");
                                        Stuff.writeToFile(".states/is_immersive", "0");
                                        Stuff.writeToFile(".states/im_actual", "NULL");
                                    } else {
                                        Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=*");
                                        Stuff.writeToFile(".states/is_immersive", "1");
                                        Stuff.writeToFile(".states/im_actual", "immersive.full=*  ");
                                    }
                                } else if (line.contains("_on")) {
                                    Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=*");
                                    Stuff.writeToFile(".states/is_immersive", "1");
                                    Stuff.writeToFile(".states/im_actual", "immersive.full=*");
                                }  else if (line.contains("_off")) {
                                    Settings.Global.putString(getContentResolver(), "policy_control", "NULL");
                                    Stuff.writeToFile(".states/is_immersive", "0");
                                    Stuff.writeToFile(".states/im_actual", "NULL");
                                }
                            }

                            // Status toggle moves full to navigation, status to off, navigation to
                            // full, and no mode to status.
                            if (line.contains("imm_status")) {
                                if (line.contains("_toggle")) {
                                    if (flg_imm_full) {
                                        Settings.Global.putString(getContentResolver(), "policy_control", "immersive.navigation=*");
                                        Stuff.writeToFile(".states/is_immersive", "1");
                                        Stuff.writeToFile(".states/im_actual", "immersive.navigation=*");
                                    } else if (flg_imm_status) {
                                        Settings.Global.putString(getContentResolver(), "policy_control", "NULL");
                                        Stuff.writeToFile(".states/is_immersive", "0");
                                        Stuff.writeToFile(".states/im_actual", "NULL");
                                    } else if (flg_imm_nav) {
                                        Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=*");
                                        Stuff.writeToFile(".states/is_immersive", "1");
                                        Stuff.writeToFile(".states/im_actual", "immersive.full=*");
                                    } else {
                                        Settings.Global.putString(getContentResolver(), "policy_control", "immersive.status=*");
                                        Stuff.writeToFile(".states/is_immersive", "1");
                                        Stuff.writeToFile(".states/im_actual", "immersive.status=*");
                                    }
                                } else if (line.contains("_on")) {
                                    Settings.Global.putString(getContentResolver(), "policy_control", "immersive.status=*");
                                    Stuff.writeToFile(".states/is_immersive", "1");
                                    Stuff.writeToFile(".states/im_actual", "immersive.status=*");
                                }  else if (line.contains("_off")) {
                                    Settings.Global.putString(getContentResolver(), "policy_control", "NULL");
                                    Stuff.writeToFile(".states/is_immersive", "0");
                                    Stuff.writeToFile(".states/im_actual", "NULL");
                                }
                            }

                            // Navigation toggle moves full to status, status to full, navigation
                            // to off, and no mode to navigation.
                            if (line.contains("imm_nav")) {
                                if (line.contains("_toggle")) {
                                    if (flg_imm_full) {
                                        Settings.Global.putString(getContentResolver(), "policy_control", "immersive.status=*");
                                        Stuff.writeToFile(".states/is_immersive", "1");
                                        Stuff.writeToFile(".states/im_actual", "immersive.status=*");
                                    } else if (flg_imm_status) {
                                        Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=*");
                                        Stuff.writeToFile(".states/is_immersive", "1");
                                        Stuff.writeToFile(".states/im_actual", "immersive.full=*");
                                    } else if (flg_imm_nav) {
                                        Settings.Global.putString(getContentResolver(), "policy_control", "NULL");
                                        Stuff.writeToFile(".states/is_immersive", "0");
                                        Stuff.writeToFile(".states/im_actual", "NULL");
                                    } else {
                                        Settings.Global.putString(getContentResolver(), "policy_control", "immersive.navigation=*");
                                        Stuff.writeToFile(".states/is_immersive", "1");
                                        Stuff.writeToFile(".states/im_actual", "immersive.navigation=*");
                                    }
                                } else if (line.contains("_on")) {
                                    Settings.Global.putString(getContentResolver(), "policy_control", "immersive.navigation=*");
                                    Stuff.writeToFile(".states/is_immersive", "1");
                                    Stuff.writeToFile(".states/im_actual", "immersive.navigation=*");
                                }  else if (line.contains("_off")) {
                                    Settings.Global.putString(getContentResolver(), "policy_control", "NULL");
                                    Stuff.writeToFile(".states/is_immersive", "0");
                                    Stuff.writeToFile(".states/im_actual", "NULL");
                                }
                            }

                        } else if (line.contains("autorotate_")) {
                            // Reads accelerometer_rotation as text: a value containing 0 counts as
                            // off, one containing 1 as on, and toggle writes the opposite.
                            boolean flg_ar_status = false;
                            String cur_ar = Settings.System.getString(getContentResolver(), "accelerometer_rotation");

                            if (cur_ar.contains("0")) {
                                flg_ar_status = false;
                            } else if (cur_ar.contains("1")) {
                                flg_ar_status = true;
                            }

                            if (line.contains("_toggle")) {
                                if (flg_ar_status) {
                                    Settings.System.putString(getContentResolver(), "accelerometer_rotation", "0");
                                } else {
                                    Settings.System.putString(getContentResolver(), "accelerometer_rotation", "1");
                                }
                            } else if (line.contains("_on")) {
                                Settings.System.putString(getContentResolver(), "accelerometer_rotation", "1");
                            } else if (line.contains("_off")) {
                                Settings.System.putString(getContentResolver(), "accelerometer_rotation", "0");
                            }
                        } else if (line.contains("press_key")) {
                            // Only media next and media previous keys are handled; Stuff.pressKey
                            // sends them.
                            if (line.contains("_medianext")) {
                                Stuff.pressKey(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_NEXT);
                            } else if (line.contains("_mediaprev")) {
                                Stuff.pressKey(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                            }
                        } else if (line.contains("pressure_start")) {
                            // Starts pressure listening from the reader thread; pressure_stop
                            // below stops it.
                            startPressure();
                        } else if (line.contains("pressure_stop")) {
                            stopPressure();
                        } else if (line.contains("testtest")) {
                            Log.i("Plasmalite", "hi");
                        }
                    }
                } catch (IOException e) {
                    // All these catches sit outside the while loop, so any of these exceptions
                    // ends reading; run then destroys logcat and broadcasts restart_service as on
                    // a normal end.
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                // Ends the logcat child process before the lock on lockObject is released.
                process.destroy();
            }

            // Clears the lock so a new reader can start, then broadcasts restart_service on the
            // main local action for its listener.
            flg_locked = false;
            Log.i("Plasmalite", "service stopped, restarting");
            Intent restartIntent = new Intent("main");
            restartIntent.putExtra("what", "restart_service");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(restartIntent);
            results = "";
        }

        /**
         * Destroying logcat makes readLine return, ending run's loop; the clear process is
         * destroyed if it was created, flg_locked is cleared, and the lock wait holds the return
         * until run leaves its synchronized block.
         */
        public String stopLogging() {
            process.destroy();
            if (process_clear != null) {
                process_clear.destroy();
            }

            flg_locked = false;

            synchronized (lockObject) {
                return(results);
            }
        }
    }

    /**
     * Registered for service_main in onStartCommand; service_main_stop destroys the saved logcat
     * process, which ends run's read loop and so leads to the restart_service broadcast as on any
     * other exit.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String what = intent.getStringExtra("what");

            if (what.equalsIgnoreCase("service_main_stop")) {
                Log.i("Plasmalite", "stopping main service now");
                if (MainActivity.savedProcess != null) {
                    Log.i("Plasmalite", "ending thread");
                    MainActivity.savedProcess.destroy();
                }
            }
        }
    };
}
