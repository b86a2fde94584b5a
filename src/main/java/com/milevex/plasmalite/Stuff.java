/*
 * Keeps app settings as small text files in a plasma folder on external storage and binds
 * switches, checkboxes and spinners to them: each control is set from its file when bound and
 * writes "1", "0" or the chosen value back on every change, with the switch helpers also showing,
 * hiding or dimming dependent views. A delayed check of a heartbeat file's age sets the shared
 * status_pcore string. filename2press turns a stored action name into a global action on the
 * accessibility service instance, and when none is connected ensureAS_doFilename tries to enable
 * it and retry once, or asks the main activity for it. The rest are standalone checks and helpers
 * for storage state, permissions, running services, charging, media keys, vibration, toasts and
 * notifications.
 */
package com.milevex.plasmalite;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class Stuff {

    private static Resources resources;

    /**
     * Written in this class only by PID_time_stuff, which runs 1500 ms after getPongTime, so it
     * stays null until the first check has completed.
     */
    static public String status_pcore;

    public Stuff() {


    }




    /// Disk <--> RAM Conversion

    public static String readFromFile(String filename) {
        // Lines are joined with their breaks dropped, so a file holding "1" and a newline reads as
        // "1"; a missing file or any read error ends reading and returns what was read so far, the
        // empty string for a missing file.
        String path = Environment.getExternalStorageDirectory () + File.separator+ "plasma";
        File folder = new File(path);
        File file = new File(folder, filename);

        StringBuilder text = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
            }
        }
        catch (IOException e) {
        }
        return text.toString();
    }

    public static Boolean checkFile(String filename) {
        String path = Environment.getExternalStorageDirectory () + File.separator+ "plasma";
        File folder = new File(path);
        File file = new File(folder, filename);
        // An existing empty file still counts as present.
        if (file.exists()) {
            return true;
        }  else {
            return false;
        }
    }

    public static void getPongTime() {
        Log.i("Plasmalite","Refresh PID");
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread, where the check then runs.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {  PID_time_stuff(); }
        }, 1500);
    }
    private static void PID_time_stuff() {
        File folder = new File(Environment.getExternalStorageDirectory () + File.separator + "plasma"+File.separator+".states");
        File file = new File(folder, ".pid");
        Date nowDate = new Date();
        // For a missing file lastModified() is 0, so the difference becomes the full current epoch
        // time and the status reads Not Active.
        Date lastModDate = new Date(file.lastModified());
        Long timesince_lastModeDate = nowDate.getTime() - file.lastModified();
        // The core counts as active when its heartbeat file changed under 3000 ms ago: modified
        // 1200 ms ago gives Active, 4000 ms ago gives Not Active.
        if (timesince_lastModeDate < 3000) {
            status_pcore = "Active";
            Log.i("Plasmalite","PlasmaCore active");
        } else {
            status_pcore = "Not Active";
            Log.i("Plasmalite","PlasmaCore not responding");
            Log.i("Plasmalite","File last modified @ : "+ lastModDate.toString());
            Log.i("Plasmalite","Difference: "+ timesince_lastModeDate);
        }
    }

    public static void writeToFile(String filename, String data) {
        String path = Environment.getExternalStorageDirectory() + File.separator + "plasma";
        File folder = new File(path);

        // Without the plasma folder the value is dropped with only a log entry; the folder is
        // never created here.
        if (!folder.exists()){
            Log.e("Plasmalite","Plasma folder not found");
            return;
        }
        File file = new File(folder, filename);
        try {
            file.createNewFile();
            // Opening the stream truncates the file, so each call replaces the whole stored value
            // rather than appending.
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(fOut);
            myOutWriter.append(data);
            myOutWriter.close();
            fOut.flush();
            fOut.close();
        }
        catch (IOException e) {
            // Write failures are only logged, so callers cannot tell whether the setting was
            // saved.
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public static void touchFile(String filename) { // touchfile
        String path = Environment.getExternalStorageDirectory () + File.separator+ "plasma";
        File folder = new File(path);
        if (!folder.exists()) {
            Log.e("Plasmalite","Plasma folder not found");
            return;
        }
        File file = new File(folder, filename);
        // An existing file keeps its contents; only its modification time is moved to now, while a
        // new file is created empty.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e("Plasmalite", "File not found");
            }
        }
        file.setLastModified(System.currentTimeMillis());
        Log.i("Plasmalite","touchFile()");
    }

    public static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        // True only for a read-write mount; a read-only mount gives false here and true from
        // isExternalStorageReadOnly.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return true;
        }
        return false;
    }



    public static boolean convertToBoolean(String string) {
        // Matching ignores case: "1", "yes", "true" and "on" give true, and anything else,
        // including null and the empty string from a missing settings file, gives false.
        boolean returnValue = false;
        if ("1".equalsIgnoreCase(string)) returnValue = true;
        else if ("yes".equalsIgnoreCase(string)) returnValue = true;
        else if ("true".equalsIgnoreCase(string)) returnValue = true;
        else if ("on".equalsIgnoreCase(string)) returnValue = true;
        return returnValue;
    }



    /**
     * Check whether an accessibility service is enabled
     *
     * @param id Accessibility service id (package/class)
     * @return true if the service is enabled
     */



    public static boolean isAccessibilityEnabled(Context context, String id) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> runningServices = accessibilityManager
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        for (AccessibilityServiceInfo service : runningServices) {
            // Only an exact match of getId() counts; the list covers enabled services of every
            // feedback type.
            if (id.equals(service.getId())) {
                return true;
            }
        }
        return false;
    }


    public static void copyFiletoExternalStorage(int resourceId,
                                                 String resource,Context this_context) {
        // resource is taken relative to the external storage root rather than the plasma folder,
        // and an existing file there is overwritten.
        String pathSDCard = Environment.getExternalStorageDirectory() + "/"+resource;

        try {

            FileOutputStream out = new FileOutputStream(pathSDCard);
            InputStream in = this_context.getResources().openRawResource(resourceId);
            byte[] buff = new byte[1024];
            int read = 0;

            try {
                // Copies in chunks of up to 1024 bytes until read reports end of stream; the
                // finally block closes both streams even when a write throws, and the exception is
                // then only printed.
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    public static void startFeature(View mView,int resourceId,int resourceId_block,final String filename) {
        Switch onOffSwitch;
        final View view_block;

        onOffSwitch = (Switch)mView.findViewById(resourceId);
        view_block = mView.findViewById(resourceId_block);

        if (onOffSwitch!=null){
            final String stg = readFromFile(filename);

            onOffSwitch.setChecked(Stuff.convertToBoolean(stg));
            // The checked state accepts any value convertToBoolean treats as true, but the block
            // is shown only for the exact string "1".
            if (Objects.equals(stg, "1")) {
                view_block.setVisibility(View.VISIBLE);}
            else {view_block.setVisibility(View.GONE);  }
            onOffSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isChecked is true if the switch is in the On position
                    if (isChecked) {
                        // Each toggle saves the new value at once and shows or hides the block to
                        // match; for stg_m_p it also logs a start or stop line.
                        writeToFile(filename,"1");
                        view_block.setVisibility(View.VISIBLE);
                        Log.i("plx","enable overlay");
                        if (filename.equalsIgnoreCase("stg_m_p")) {
                            Log.i("plx","pressure_start");}
                    } else {
                        writeToFile(filename,"0");
                        view_block.setVisibility(View.GONE);
                        Log.i("plx","enable overlay");
                        if (filename.equalsIgnoreCase("stg_m_p")) {
                            Log.i("plx","pressure_stop");}
                    }
                }
            });
        }}

    /**
     * Applies an enabled or disabled look to each listed view, chosen by its runtime type; ids
     * that are not found, or whose view is none of these three types, are skipped.
     */
    private static void controlChildren(View mView, Integer aryIds[], Boolean bool) {
        for (Integer thisId : aryIds) {
            if (mView.findViewById(thisId) instanceof  Spinner){
                Spinner thisSpinner;
                thisSpinner = (Spinner)mView.findViewById(thisId);
                thisSpinner.setEnabled(bool);

                // Disabled spinners also get a dimmed background, while checkboxes only change
                // their enabled state.
                if (bool) {thisSpinner.setBackgroundResource(R.drawable.spinnerbg1);}
                else {thisSpinner.setBackgroundResource(R.drawable.spinnerbg10);}
            } else if (mView.findViewById(thisId) instanceof  CheckBox){
                CheckBox thisCheckBox;
                thisCheckBox = (CheckBox)mView.findViewById(thisId);
                if (bool) {thisCheckBox.setEnabled(true);}
                else { thisCheckBox.setEnabled(false);}
            } else if (mView.findViewById(thisId) instanceof  RelativeLayout){
                RelativeLayout thisLayout;
                thisLayout = (RelativeLayout)mView.findViewById(thisId);
                // dim disabled parts
                if (bool) {thisLayout.setBackgroundResource(R.drawable.spinnerbg5);
                    // Layouts are not disabled, only given another background and 75% opacity, so
                    // controls inside them stay usable unless listed in aryIds themselves.
                    thisLayout.setAlpha(1);} else {
                    thisLayout.setBackgroundResource(R.drawable.spinnerbg10);
                    thisLayout.setAlpha(0.75f);
                }
            }
        }
    }

    public static void startSection(View mView,int resourceId,Integer[] aryIds,final String filename) {
        Switch onOffSwitch;
        onOffSwitch = (Switch)mView.findViewById(resourceId);

        if (onOffSwitch!=null){
            final String stg = readFromFile(filename);

            onOffSwitch.setChecked(Stuff.convertToBoolean(stg));
            // As in startFeature, only an exact "1" enables the children at first, and each toggle
            // saves the value and updates the children together.
            if (Objects.equals(stg, "1")) {controlChildren(mView,aryIds,true);}
            else {controlChildren(mView,aryIds,false);}
            onOffSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isChecked is true if the switch is in the On position
                    if (isChecked) {
                        writeToFile(filename,"1");
                        controlChildren(mView,aryIds,true);
                    } else {
                        writeToFile(filename,"0");
                        controlChildren(mView,aryIds,false);
                    }
                }
            });
        }}

    public static void startSwitch(View mView,int resourceId,final String filename) {
        if (mView!=null){
        Switch onOffSwitch;
        onOffSwitch = (Switch)mView.findViewById(resourceId);

        if (onOffSwitch!=null){
            // The stored value is read once here; later changes to the file do not update the
            // switch.
            final String stg = readFromFile(filename);
            onOffSwitch.setChecked(Stuff.convertToBoolean(stg));
            onOffSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isChecked is true if the switch is in the On position
                    if (isChecked) {
                        writeToFile(filename,"1");
                    } else {
                        writeToFile(filename,"0");
                    }
                }
            });
        }}}


    public static void startCheckbox(View mView,int resourceId,final String filename) {
        if (mView!=null){
        CheckBox checkbox;
        checkbox = (CheckBox)mView.findViewById(resourceId);

        if (checkbox!=null){
            final String stg = readFromFile(filename);
            // The stored state is applied before the listener is attached, so loading it does not
            // write the file back.
            checkbox.setChecked(Stuff.convertToBoolean(stg));
            checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isChecked is true if the checkbox is checked
                    if (isChecked) {
                        writeToFile(filename,"1");
                    } else {
                        writeToFile(filename,"0");
                    }
                }
            });
        }}}

    public static void startCheckbox_Service(View mView,int resourceId,final String filename,final Context context,final Activity activity) {
        if (mView!=null){
        final CheckBox checkbox;
        checkbox = (CheckBox)mView.findViewById(resourceId);

        if (checkbox!=null){
            final String stg = readFromFile(filename);
            checkbox.setChecked(Stuff.convertToBoolean(stg));
            checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isChecked is true if the checkbox is checked
                    if (isChecked) {
                        // Without the overlay permission the setting is still saved as "1", the
                        // system overlay-permission screen is opened for this package via
                        // startActivityForResult with request code 1234, and the touch service is
                        // not started here.
                        if (!Settings.canDrawOverlays(context)) {
                            checkbox.setChecked(true);
                            writeToFile(filename,"1");
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + "com.milevex.plasmalite"));
                            activity.startActivityForResult(intent, 1234);
                        } else {writeToFile(filename,"1");
                            context.startService(new Intent(context, PlasmaliteTouchService.class));
                        }
                    } else {
                        // Unchecking always saves "0" and asks the service to stop, whether or not
                        // it was running.
                        writeToFile(filename,"0");
                        context.stopService(new Intent(context, PlasmaliteTouchService.class));
                    }
                }
            });
        }}}


    public static void startSpinner(View mView,int resourceId,final String filename,final String[] mActionsValues) {
        if (mView!=null){
        Spinner spinner;
        spinner = (Spinner)mView.findViewById(resourceId);
        if (spinner!=null){
            int tmp;
            // An unknown, empty or missing stored value falls back to index 0, so the first entry
            // of mActionsValues acts as the default.
            tmp = Arrays.asList(mActionsValues).indexOf(readFromFile(filename));
            if (tmp == -1) {
                tmp = 0;
            }
            spinner.setSelection(tmp);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // pos is used as an index into mActionsValues, so the spinner's entries must
                    // be in the same order as that array.
                    writeToFile(filename,mActionsValues[pos]);}

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }}}



    public static String get_timeRemaining(Date then) {
        String result = "";
        Date now = new Date();
        // Only whole days are shown: then about 2.5 days ahead gives diff near 216000000 ms, days
        // = 2 and "2days"; 1 to under 2 days gives "1day"; under 24 hours or in the past gives the
        // empty string.
        long diff = then.getTime() - now.getTime();
        if (diff >= 86400000L) { // 24 hours? then lets do day(s)
            long days = diff / 86400000L;
            result += days;
            if (days > 1L) {result += "days";} // S for days
            else {result += "day"; }
            diff = diff - days * 86400000; // remove days
        }

        return result;
    }

    public static void makeToast(Context context,String string) {
        Toast toast;
        // The text is parsed as HTML inside a white font tag, so markup in string is rendered
        // rather than shown literally.
        toast = Toast.makeText(context,
                Html.fromHtml("<font color='#ffffff'>"+string+"</font>"), Toast.LENGTH_SHORT);
        View view = toast.getView();
        // getView can return null, in which case the toast is shown with default styling.
        if (view != null) {
            view.setBackgroundResource(R.drawable.spinnerbg11);
            view.setPadding(50, 50, 50, 50);
            TextView v = (TextView) view.findViewById(android.R.id.message);
            if( v != null) v.setGravity(Gravity.CENTER);
        }
        toast.show();
    }

    public static void sendNotification(Context context, String title, String content) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_stat_smallicon)
                        .setColor(ContextCompat.getColor(context, R.color.color_drawer))
                        .setContentTitle(title)
                        .setContentText(content);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new notification replace the previous one posted here.
        mNotificationManager.notify(1, mBuilder.build());

    }


    public static boolean checkthisPermission(Context context,String strPermission){
        int result = ContextCompat.checkSelfPermission(context, strPermission);
        if (result == PackageManager.PERMISSION_GRANTED){

            return true;

        } else {
            return false;
        }
    }
    public static boolean isServiceRunning(Context context,Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matching is by fully qualified class name against the services the system reports.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCharging(Context context) {
        // A null receiver returns the last sticky battery broadcast without subscribing to
        // updates.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // How are we charging?
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        boolean wireless = chargePlug ==  BatteryManager.BATTERY_PLUGGED_WIRELESS;
        // USB, AC or wireless power counts as charging; a missing plugged extra defaults to -1 and
        // counts as not charging.
        boolean isCharging = usbCharge || acCharge || wireless;
        return isCharging;
    }


    public static void pressKey(Context context, int keyCode) {
        final long eventtime = SystemClock.uptimeMillis();

        // Both events share one timestamp, and changeAction keeps the key code and times, so the
        // pair forms a single press.
        KeyEvent keyDownEvent = new KeyEvent(eventtime, eventtime,
                KeyEvent.ACTION_DOWN, keyCode, 0);
        dispatchMediaKeyToAudioService(context, keyDownEvent);

        KeyEvent keyUpEvent = KeyEvent.changeAction(keyDownEvent, KeyEvent.ACTION_UP);
        dispatchMediaKeyToAudioService(context, keyUpEvent);
    }


    public static void dispatchMediaKeyToAudioService(Context context, KeyEvent event) {
        AudioManager audioManager = (AudioManager) context.getSystemService
                (Context.AUDIO_SERVICE);
        // A null audio manager skips dispatch, and any dispatch exception is printed and
        // swallowed, so a failed press is silent to the caller.
        if (audioManager != null) {
            try {
                audioManager.dispatchMediaKeyEvent(event);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }





    public static void doVibration(Context context, String filename) {
        // Vibrates for 7 ms only when the file holds "1", ignoring case; an empty or missing file
        // gives none.
        if (Stuff.readFromFile(filename).equalsIgnoreCase("1")) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(7);
        }

    }


    /**
     * The enabled accessibility services with Plasmalite's added, so that enabling it leaves the
     * user's other accessibility services on.
     */
    public static String enabledServicesWithPlasmalite(Context context) {
        String plasmalite = "com.milevex.plasmalite/.PlasmaliteAccessibilityService";
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null || enabled.isEmpty()) return plasmalite;
        // The setting is a colon-separated list: "a/.A" becomes "a/.A" plus a colon and this app's
        // entry, a list already containing the entry is returned unchanged, and an empty list
        // becomes the entry alone.
        return enabled.contains(plasmalite) ? enabled : enabled + ":" + plasmalite;
    }

    private static void ensureAS_doFilename(final Context context,final  String filename) {
        // Acts only when no service instance exists, which is when filename2press could not
        // perform the action.
        if (PlasmaliteAccessibilityService.instance != null) return;

        // try silent perms
        if (checkthisPermission(context,android.Manifest.permission.WRITE_SECURE_SETTINGS)) {
            // only if auto-enabling is turned on
            if (readFromFile("stg_autoas").equals("1")) {
                makeToast(context,"Enabling Accessibility Services for Plasmalite");
                // Writing the merged list keeps other enabled services on; the retry re-reads the
                // action file, so it performs whatever the file holds when the delay ends.
                Settings.Secure.putString(context.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                        enabledServicesWithPlasmalite(context));

                // wait for above command to run before continuing with filename2press
                Handler handler = new Handler();
                // Waits 750 ms so the service can connect before retrying; if it still has no
                // instance, the action is dropped.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The instance check also keeps the retry from calling back into this
                        // method, so each call makes at most one delayed attempt.
                        if (PlasmaliteAccessibilityService.instance != null) filename2press(context,filename);
                    }
                }, 750);

            }
        } else {
            // bring app to foreground and get permission for accessibility service
            Intent launchIntent = new Intent("main");
            // Without the permission, a local broadcast with action "main" and extra
            // what=ask_for_as goes to any in-app receiver, and the main activity is started only
            // if its component resolves.
            launchIntent.putExtra("what", "ask_for_as");
            LocalBroadcastManager.getInstance(context).sendBroadcast(launchIntent);
            launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.setComponent(new ComponentName("com.milevex.plasmalite",
                    "com.milevex.plasmalite.MainActivity"));
            if (launchIntent != null && launchIntent.resolveActivityInfo(context.getPackageManager(), 0) != null)
                context.startActivity(launchIntent);


        }
    }


    /**
     * Reads the action name stored in filename and matches it ignoring case; back, recents, home
     * and appswitch need the accessibility service instance and, when it is absent, hand over to
     * ensureAS_doFilename instead.
     */
    public static void filename2press(final Context context,String filename) {

        String stg;
        stg = readFromFile(filename);
        if (stg.equalsIgnoreCase("back")) {
            if (PlasmaliteAccessibilityService.instance != null) {
                PlasmaliteAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            } else {
                ensureAS_doFilename(context,filename);
            }
        } else if (stg.equalsIgnoreCase("recents")) {
            if (PlasmaliteAccessibilityService.instance != null) {
                PlasmaliteAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
            } else {
                ensureAS_doFilename(context,filename);
            }
        } else if (stg.equalsIgnoreCase("home")) {
            if (PlasmaliteAccessibilityService.instance != null) {
                PlasmaliteAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
            } else {
                ensureAS_doFilename(context,filename);
            }
        } else if (stg.equalsIgnoreCase("appswitch")) {
            if (PlasmaliteAccessibilityService.instance != null) {
                PlasmaliteAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                // The 50 ms pause between the two recents requests blocks the calling thread.
                SystemClock.sleep(50);
                PlasmaliteAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
            } else {
                ensureAS_doFilename(context,filename);
            }
        } else if (stg.equalsIgnoreCase("power")) {
            // power and the hold_ actions only log a tag, disabled does nothing, and any other
            // value, including the empty string, is logged after do_action!.
            Log.i("Plasmalite","presspower");

        } else if (stg.equalsIgnoreCase("holdbar")) {
            Log.i("plx","plap_notificationbar_toggle");
        } else if (stg.equalsIgnoreCase("hold_torch")) {
            Log.i("plx","plap_torch_toggle");
        } else if (stg.equalsIgnoreCase("hold_mute")) {
            Log.i("plx","plap_mute_media_toggle");
        } else if (stg.equalsIgnoreCase("hold_pmute")) {
            Log.i("plx","plap_pmute_media_toggle");
            } else if (stg.equalsIgnoreCase("disabled")) {
        } else {Log.i("Plasmalite","do_action!"+stg);}


    }

}
