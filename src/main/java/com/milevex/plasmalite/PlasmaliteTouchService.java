/*
 * Places touch-sensitive overlay strips along the screen edges through WindowManager and turns
 * taps, double taps, holds, flicks and side swipes on them into accessibility global actions,
 * timed hold/release pairs or log lines. makeLayouts builds the strips from sizes given for a
 * 1440x2960 reference display and scales them to the real display, and clearLayouts removes them.
 * onTouch records the down point, schedules delayed checks, and on release decides between a bar
 * action, a tap-through and shrinking the bottom strip back. Local broadcasts on
 * "control_overlay", some sent by this class to itself from startBarTimer, drive bar enlargement,
 * fading, shrinking, strip width and window type. Settings are read as file contents through
 * Stuff.readFromFile, and mutable fields are shared between the touch callback, posted runnables
 * and the receiver, all of which run on the main thread where the service and its Handlers are
 * created.
 */
package com.milevex.plasmalite;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Date;

public class PlasmaliteTouchService extends Service implements View.OnTouchListener {
    /**
     * When true, every strip gets a partly transparent tint, and the fade-out animations are
     * skipped in favour of an immediate reduceBottom. Nothing in this class assigns it after
     * initialization.
     */
    boolean flg_showoverlay = false;

    /**
     * The five strips besides touchLayout. Each is created and added by makeLayouts and detached
     * by clearLayouts. In the landscape branch of makeLayouts the names no longer match the
     * positions: touchLayout_tl, for example, is placed bottom-left.
     */
    private LinearLayout touchLayout_l;
    private LinearLayout touchLayout_r;
    private LinearLayout touchLayout_tl;
    private LinearLayout touchLayout_tr;
    private LinearLayout touchLayout_ss_r;

    /**
     * Raw screen coordinates of the latest ACTION_DOWN. Runnables posted during that down read
     * these fields when they run, so a newer down that arrives before they fire changes what they
     * see.
     */
    private float down_x = 0;
    private float down_y = 0;

    /**
     * flg_alive is -1 before the first liveness check, 0 after a failed one (the warning
     * notification is posted) and 1 after a passed one. flg_didntmove is -1 from ACTION_DOWN until
     * release, then 1 if the finger lifted within 50 px of the down point on both axes and 0
     * otherwise.
     */
    private int flg_alive = -1;
    private int flg_didntmove = -1;

    /**
     * flg_overlayscleared is set when a tap-through removes the strips. While it is set, the
     * release handler does not try to shrink the bottom strip, and only an "enable_overlay"
     * broadcast clears it again.
     */
    private boolean flg_postdelayed = false;
    private boolean flg_overlayscleared = false;

    /**
     * Non-empty while the enlarged bottom bar is shown. It is pipe-separated. On a tap the last
     * segment is dropped, the segment before it is the vibration flag and the rest is the action.
     * For example, "back|1|x" yields action "back" with vibration. enlargeBottom also looks for
     * "plxleft" or "plxright" in it to shift the icon.
     */
    private String dobar_action = "";

    /**
     * True means the next bar-timer tick re-enlarges the bar and waits another period instead of
     * fading it. A tap on the bar sets it again, which keeps the bar open while the user keeps
     * tapping.
     */
    private boolean flg_dobar_timer_restart = true;
    /**
     * hDobarTimer carries the repeating bar tick, and hDobarReduceTimer carries the delayed
     * shrink. Posted runnables carry message code 0, so hDobarTimer.hasMessages(0) serves as the
     * "a bar tick is pending" test throughout the class.
     */
    private Handler hDobarTimer = new Handler();
    private Handler hDobarReduceTimer = new Handler();
    /**
     * Period of each bar tick in milliseconds. It is used both for the first tick and for each
     * rescheduled one.
     */
    private int dobartimer_delay = 1250;

    /**
     * flg_rb_abort stops startBarTimer from posting and stops the delayed colorize step in doBar.
     * flg_rb_abort_shrink makes a tick that is already queued do nothing.
     */
    private boolean flg_rb_abort = false;
    private boolean flg_rb_abort_shrink = false;

    /**
     * Back-arrow icon added inside touchLayout by enlargeBottom. It is set back to null whenever
     * it is removed, so a non-null value means it is currently a child of touchLayout.
     */
    private ImageView ivNavBack = null;

    /**
     * time_lasttapped holds the time of the previous ACTION_DOWN, used for the 250 ms double-tap
     * test. flg_do_tapthrough is set on every down and cleared by a double tap, so a tap-through
     * still waiting from the first tap is skipped.
     */
    private long time_lasttapped = 0;
    private boolean flg_do_tapthrough = true;

    /**
     * flg_use_dt becomes true once double-tap is found enabled, and from then on tap-throughs wait
     * 255 ms. flg_spent_side marks a gesture already consumed by a side swipe or side hold, so the
     * release does not also act as a tap. flg_si_active is true while a side swipe is being
     * tracked, and ctr_si_events counts its move events.
     */
    private boolean flg_use_dt = false;
    private boolean flg_spent_side = false;
    private boolean flg_si_active = false;
    int ctr_si_events = 0;

    /**
     * Latest raw position from ACTION_MOVE. It is seeded with the down point so a hold without
     * movement compares as zero distance.
     */
    private float cur_x = 0;
    private float cur_y = 0;

    /**
     * Release flags set by the hold actions in filename2press. On ACTION_UP only the first set
     * flag in the if/else chain is handled and cleared, so at most one hold ends per release.
     */
    private boolean flg_ontspup_releasebar = false;
    private boolean flg_ontspup_torchoff = false;
    private boolean flg_ontspup_muteoff = false;
    private boolean flg_ontspup_pmuteoff = false;
    private boolean flg_ontspup_makelayouts = false;

    /**
     * time_holdstarted is the start of the current hold action. Only the notification-bar release
     * compares against it, and it must be over 250 ms. time_ss_started is the down time of a side
     * swipe and is used to compute swipe speed.
     */
    private long time_holdstarted = 0;
    private long time_ss_started = 0;

    /**
     * Candidate widths of the corner and side strips in 1440-wide reference pixels, scaled in
     * makeLayouts. For example, the wide value 50 on a 1080-wide display gives 50*1080/1440 = 37
     * px. overlay_size_right holds the current choice, which is set by the width broadcasts.
     */
    private int stg_overlay_size_right_wide = 50;
    private int stg_overlay_size_right_xwide = 100;
    private int stg_overlay_size_right_normal = 35;
    private int overlay_size_right = stg_overlay_size_right_normal;

    //TYPE_SYSTEM_ALERT - default
    //TYPE_SYSTEM_ERROR - high priority
    private int overlay_type_right = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

    /**
     * Runs only when the accessibility service is missing. With WRITE_SECURE_SETTINGS and
     * stg_autoas "1", it enables the service and replays the action from the same settings file
     * after 750 ms if the service has connected by then. Without the permission, it asks
     * MainActivity to prompt for it.
     */
    private void ensureAS_doFilename(final String filename){
        // Any non-null instance skips all of this. The caller has then already done the action
        // itself.
        if(PlasmaliteAccessibilityService.instance==null){
            if(Stuff.checkthisPermission(getApplicationContext(),Manifest.permission.WRITE_SECURE_SETTINGS)){
                if(Stuff.readFromFile("stg_autoas").equals("1")){
                    Stuff.makeToast(getApplicationContext(),"Enabling Accessibility Services for Plasmalite");
                    // Overwrites the whole secure setting with the string Stuff builds. The
                    // enabled-services list is therefore whatever that helper returns, not an
                    // appended entry.
                    Settings.Secure.putString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, Stuff.enabledServicesWithPlasmalite(getApplicationContext()));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The instance check prevents a loop. If the service still has not
                            // connected, filename2press is not called, so it cannot re-enter this
                            // method, and the action is dropped.
                            if(PlasmaliteAccessibilityService.instance!=null) filename2press(filename);
                        }
                    }, 750);
                }
            }else{
                // Two signals are sent: a local broadcast with what "ask_for_as" for any receiver
                // listening on "main", then a launch of MainActivity.
                Intent intent = new Intent("main");
                intent.putExtra("what","ask_for_as");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.setComponent(new ComponentName("com.milevex.plasmalite","com.milevex.plasmalite.MainActivity"));
                // resolveActivityInfo returns null when no activity matches, so startActivity is
                // only attempted for a resolvable component and cannot fail with
                // ActivityNotFoundException.
                if (launchIntent != null && (launchIntent.resolveActivityInfo(getPackageManager(), 0) != null)) {
                    startActivity(launchIntent);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Reads the setting file named by filename and dispatches on its contents, ignoring case.
     * back, recents, home and appswitch go through the accessibility service, or through
     * ensureAS_doFilename when it is absent. Hold actions record the start time and set the
     * matching release flag that ACTION_UP consumes. "disabled" does nothing, and every other
     * value is only logged with a "do_action!" prefix.
     */
    private void filename2press(String filename){
        String stg = Stuff.readFromFile(filename);
        if(stg.equalsIgnoreCase("back")){
            if(PlasmaliteAccessibilityService.instance!=null){
                PlasmaliteAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            }else{
                ensureAS_doFilename(filename);
            }
        }else if(stg.equalsIgnoreCase("recents")){
            if(PlasmaliteAccessibilityService.instance!=null){
                PlasmaliteAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
            }else{
                ensureAS_doFilename(filename);
            }
        }else if(stg.equalsIgnoreCase("home")){
            if(PlasmaliteAccessibilityService.instance!=null){
                PlasmaliteAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
            }else{
                ensureAS_doFilename(filename);
            }
        }else if(stg.equalsIgnoreCase("appswitch")){
            if(PlasmaliteAccessibilityService.instance!=null){
                // appswitch sends recents twice, 10 ms apart. SystemClock.sleep blocks the calling
                // thread, which is the main thread here, for those 10 ms.
                PlasmaliteAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                SystemClock.sleep(10);
                PlasmaliteAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
            }else{
                ensureAS_doFilename(filename);
            }
        }else if(stg.equalsIgnoreCase("power")){
            // Only logs. No action is performed in this class for "power".
            Log.i("Plasmalite","presspower");
        }else if(stg.equalsIgnoreCase("holdbar")){
            Log.i("plx", "plap_notificationbar_open");
            // The start time is kept so the release handler can ignore a release that comes within
            // 250 ms of the hold starting.
            time_holdstarted = System.currentTimeMillis();
            flg_ontspup_releasebar = true;
        }else if(stg.equalsIgnoreCase("hold_torch")){
            Log.i("plx","plap_torch_on");
            time_holdstarted = System.currentTimeMillis();
            flg_ontspup_torchoff = true;
        }else if(stg.equalsIgnoreCase("hold_mute")){
            Log.i("plx","plap_mute_media_on");
            time_holdstarted = System.currentTimeMillis();
            flg_ontspup_muteoff = true;
        }else if(stg.equalsIgnoreCase("hold_pmute")){
            Log.i("plx","plap_pmute_media_on");
            time_holdstarted = System.currentTimeMillis();
            flg_ontspup_pmuteoff = true;
        }else if(stg.equalsIgnoreCase("disabled")){
            // Action disabled: nothing to do
        }else {
            Log.i("Plasmalite","do_action!"+stg);
        }
    }

    /**
     * Maps the x coordinate of a bottom-edge press to one of four zones, with thresholds given for
     * a 1440-wide display. Widths of exactly 720 or 1080 use fixed scaled tables, and any other
     * width keeps the 1440 values. On a 1080-wide display, x=800 is above 713 and not above 900,
     * so it runs stg_right_action. x=500 goes home, x=200 runs stg_left_action, and x=100 does
     * nothing. The parameter shadows the field of the same name.
     */
    private void processPress(float down_x){
        int tHold1=1200;
        int tHold2=950;
        int tHold3=450;
        int tHold4=200;
        Point size = new Point();
        // getRealSize reports the full physical display, including system bars, so the thresholds
        // refer to raw screen coordinates like those from getRawX.
        mWindowManager.getDefaultDisplay().getRealSize(size);
        if(size.x==720){
            tHold1=600;
            tHold2=475;
            tHold3=225;
            tHold4=100;
        }else if(size.x==1080){
            tHold1=900;
            tHold2=713;
            tHold3=338;
            tHold4=150;
        }
        if(down_x>tHold1) {
            // Beyond the right action zone: no action
        }
        else if(down_x>tHold2) {
            filename2press("stg_right_action");
        }else if(down_x>tHold3) {
            // The middle zone goes home directly without a setting file. When the accessibility
            // service is absent, nothing happens and no enable attempt is made.
            if (PlasmaliteAccessibilityService.instance != null) {
                PlasmaliteAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
            }
        }else if(down_x>tHold4) {
            filename2press("stg_left_action");
        }
    }

    /**
     * Assigned in onCreate before the first makeLayouts. clearLayouts checks it for null, but
     * every other user assumes onCreate has run.
     */
    private WindowManager mWindowManager;
    private LinearLayout touchLayout;

    /**
     * Builds all six strips, sized in 1440x2960 reference pixels and scaled to the real display.
     * It calls clearLayouts first so a repeated call replaces the windows instead of stacking
     * duplicates. With portrait true, the strips are the bottom edge, bottom corners, a right
     * side-swipe strip and top corners. Otherwise the bottom strip becomes the right edge and the
     * corners move accordingly. Every strip uses this service as its touch listener.
     */
    public void makeLayouts(boolean portrait){
        int bottom_h = 30;
        int corner_h_l = 150;
        int corner_h_r = 150;
        int corner_h_ss;
        // With SideSwipe off, the side strip is still added but with zero height. Its window
        // exists, so clearLayouts still removes it.
        if(Stuff.readFromFile("stg_m_ss").equalsIgnoreCase("1")) {
            corner_h_ss = 2500;
        }else{
            corner_h_ss = 0;
        }
        int corner_w = overlay_size_right;
        int top_w = 40;
        int top_h = 350;
        int top_w_landscape = 90;
        //Scale for other screen resolutions
        Point size = new Point();
        mWindowManager.getDefaultDisplay().getRealSize(size);
        Log.i("Plasmalite","display: "+size.x+"x"+size.y);
        // Only the width decides whether to scale, yet the heights scale by the display height. On
        // a 1080x2220 display, bottom_h becomes 30*2220/2960 = 22 and corner_w becomes
        // 35*1080/1440 = 26, both with integer truncation. A 1440-wide display keeps the reference
        // numbers whatever its height.
        if(size.x!=1440) {
            bottom_h=bottom_h*size.y/2960;
            corner_h_l=corner_h_l*size.y/2960;
            corner_h_r=corner_h_r*size.y/2960;
            corner_w=corner_w*size.x/1440;
            corner_h_ss=corner_h_ss*size.y/2960;
            top_w=top_w*size.x/1440;
            top_h=top_h*size.y/2960;
            top_w_landscape=top_w_landscape*size.x/1440;
        }

        // Clearing before building keeps exactly one set of strip windows attached. Adding a view
        // that is already attached would throw.
        clearLayouts();
        if(portrait){
            touchLayout = new LinearLayout(this);
            touchLayout.setLayoutParams(new WindowManager.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
            if(flg_showoverlay) {
                // A partly transparent tint that makes the strip visible when the overlay display
                // flag is on.
                touchLayout.setBackgroundColor(0x557C1AAD);
            }
            touchLayout.setOnTouchListener(this);
            WindowManager.LayoutParams mParams;
            //Bottom
            mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, bottom_h, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            mParams.gravity = Gravity.BOTTOM;
            mWindowManager.addView(touchLayout, mParams);
            //BottomLeft
            touchLayout_l = new LinearLayout(this);
            touchLayout_l.setLayoutParams(new WindowManager.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
            if(flg_showoverlay) {
                touchLayout_l.setBackgroundColor(0x557C1AAD);
            }
            touchLayout_l.setOnTouchListener(this);
            // The corners use TYPE_SYSTEM_ERROR, which stacks above the TYPE_SYSTEM_ALERT bottom
            // strip, so where they overlap the bottom strip the corner receives the touch.
            mParams = new WindowManager.LayoutParams(corner_w, corner_h_l, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            mParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            mWindowManager.addView(touchLayout_l, mParams);
            //BottomRight
            touchLayout_r = new LinearLayout(this);
            touchLayout_r.setLayoutParams(new WindowManager.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
            if(flg_showoverlay) {
                touchLayout_r.setBackgroundColor(0x557C1AAD);
            }
            touchLayout_r.setOnTouchListener(this);
            mParams = new WindowManager.LayoutParams(corner_w, corner_h_r, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            mParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            mWindowManager.addView(touchLayout_r, mParams);
            //SideSwipe
            touchLayout_ss_r = new LinearLayout(this);
            touchLayout_ss_r.setLayoutParams(new WindowManager.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
            if(flg_showoverlay) {
                touchLayout_ss_r.setBackgroundColor(0x557C1AAD);
            }
            touchLayout_ss_r.setOnTouchListener(this);
            // Only the side-swipe strip takes its window type from overlay_type_right, which the
            // highpri/normalpri broadcasts switch before rebuilding.
            mParams = new WindowManager.LayoutParams(corner_w, corner_h_ss, overlay_type_right, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            mParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            mWindowManager.addView(touchLayout_ss_r, mParams);
            //TopLeft
            touchLayout_tl = new LinearLayout(this);
            touchLayout_tl.setLayoutParams(new WindowManager.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
            if(flg_showoverlay) {
                touchLayout_tl.setBackgroundColor(0x557C1AAD);
            }
            touchLayout_tl.setOnTouchListener(this);
            // The top corners are top_w wide and top_h tall, 40x350 in reference pixels, pinned to
            // the top-left and top-right.
            mParams = new WindowManager.LayoutParams(top_w, top_h, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            mParams.gravity = Gravity.TOP | Gravity.LEFT;
            mWindowManager.addView(touchLayout_tl, mParams);
            //TopRight
            touchLayout_tr = new LinearLayout(this);
            touchLayout_tr.setLayoutParams(new WindowManager.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
            if(flg_showoverlay) {
                touchLayout_tr.setBackgroundColor(0x557C1AAD);
            }
            touchLayout_tr.setOnTouchListener(this);
            mParams = new WindowManager.LayoutParams(top_w, top_h, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            mParams.gravity = Gravity.TOP | Gravity.RIGHT;
            mWindowManager.addView(touchLayout_tr, mParams);
        }else{
            //portrait == false
            touchLayout = new LinearLayout(this);
            touchLayout.setLayoutParams(new WindowManager.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
            if(flg_showoverlay) {
                touchLayout.setBackgroundColor(0x557C1AAD);
            }
            touchLayout.setOnTouchListener(this);
            WindowManager.LayoutParams mParams;
            //Bottom
            mParams = new WindowManager.LayoutParams(bottom_h, ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            mParams.gravity = Gravity.RIGHT;
            mWindowManager.addView(touchLayout, mParams);
            //BottomLeft
            touchLayout_l = new LinearLayout(this);
            touchLayout_l.setLayoutParams(new WindowManager.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
            if(flg_showoverlay) {
                touchLayout_l.setBackgroundColor(0x557C1AAD);
            }
            touchLayout_l.setOnTouchListener(this);
            mParams = new WindowManager.LayoutParams(corner_w, corner_h_l, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            mParams.gravity = Gravity.TOP | Gravity.RIGHT;
            mWindowManager.addView(touchLayout_l, mParams);
            //TopRight
            touchLayout_r = new LinearLayout(this);
            touchLayout_r.setLayoutParams(new WindowManager.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
            if(flg_showoverlay) {
                touchLayout_r.setBackgroundColor(0x557C1AAD);
            }
            touchLayout_r.setOnTouchListener(this);
            mParams = new WindowManager.LayoutParams(corner_w, corner_h_r, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            mParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            mWindowManager.addView(touchLayout_r, mParams);
            //TopLeftH
            touchLayout_tl = new LinearLayout(this);
            touchLayout_tl.setLayoutParams(new WindowManager.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
            if(flg_showoverlay) {
                touchLayout_tl.setBackgroundColor(0x557C1AAD);
            }
            touchLayout_tl.setOnTouchListener(this);
            // These landscape strips are top_w_landscape wide and top_w tall, so they are short
            // horizontal pieces rather than the tall portrait corners.
            mParams = new WindowManager.LayoutParams(top_w_landscape, top_w, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            mParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            mWindowManager.addView(touchLayout_tl, mParams);
            //TopRightH
            touchLayout_tr = new LinearLayout(this);
            touchLayout_tr.setLayoutParams(new WindowManager.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
            if(flg_showoverlay) {
                touchLayout_tr.setBackgroundColor(0x557C1AAD);
            }
            touchLayout_tr.setOnTouchListener(this);
            mParams = new WindowManager.LayoutParams(top_w_landscape, top_w, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            mParams.gravity = Gravity.TOP | Gravity.LEFT;
            mWindowManager.addView(touchLayout_tr, mParams);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The WindowManager must be set before makeLayouts, which reads the display size from it
        // and adds views through it.
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        makeLayouts(true);
        // This receiver handles both outside commands and the messages startBarTimer posts to
        // itself on the same action.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("control_overlay"));
    }

    @Override
    public void onDestroy() {
        // Only the two bar Handlers are emptied. Runnables posted on the other Handlers created in
        // onTouch and the receiver can still run after this, and clearLayouts here detaches the
        // strips they might resize.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        hDobarTimer.removeCallbacksAndMessages(null);
        hDobarReduceTimer.removeCallbacksAndMessages(null);
        clearLayouts();
        super.onDestroy();
    }

    /**
     * Time stamp in epoch milliseconds that the 750 ms liveness check compares against. At its
     * initial -1 the check always fails.
     */
    static long last_alive = -1;

    /**
     * Cleared on every ACTION_DOWN. While it is true, a still release does not tap through.
     */
    static boolean flg_bumped = false;

    /**
     * Tap-through is allowed only when more than 3000 ms have passed since this stamp. At -1 the
     * gap is the full epoch time, so tap-through is allowed.
     */
    static long time_disabletapthrough = -1;

    /**
     * Vibrates for 7 ms only when the named setting file reads "1", ignoring case. Any other
     * content, including empty, means no vibration.
     */
    private void doVibration(String filename){
        if(Stuff.readFromFile(filename).equalsIgnoreCase("1")) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(7);
        }
    }

    private float si_traj_last = 0;

    /**
     * Handles ACTION_MOVE for side-swipe classification, ACTION_DOWN to start a gesture
     * (side-swipe hold, double tap, bottom-press and liveness checks) and ACTION_UP to end holds,
     * test for a still tap, handle the bar and tap through. Every path returns true, so the strip
     * consumes the whole event stream. Other action codes, such as ACTION_CANCEL, fall through
     * unhandled.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_MOVE) {
            float x = event.getRawX();
            float y = event.getRawY();
            cur_x = x;
            cur_y = y;
            if(flg_si_active) {
                // Leftward travel divided by downward travel, times 1000. From down (1400,1500) to
                // (1200,1600) this is 200/100*1000 = 2000. It is float division, so a move at
                // exactly down_y gives an infinite or NaN value instead of throwing.
                float si_traj = ((down_x-x)/(y-down_y))*1000;

                Log.i("Plasmalite","flg_si_active, X: " + event.getRawX()+"\t   Y: " + event.getRawY()+",\t traj: " + si_traj + ",\t delta: n/a");

                si_traj_last = si_traj;
                ctr_si_events++;
                    // Nothing is decided before the fifth move event. From then on a decision
                    // needs both axes past 50 px, or one axis past 200 px while the other stays
                    // under 50. With delta_x 30 and delta_y 150, no rule matches and tracking
                    // continues.
                    if(ctr_si_events>=5){
                        int delta_x = Math.round(down_x-cur_x);
                        int delta_y = Math.round(down_y-cur_y);

                        int delta_x_abs = Math.abs(delta_x);
                        int delta_y_abs = Math.abs(delta_y);

                        if((delta_x_abs>50&&delta_y_abs>50) || (delta_x_abs<50&&delta_y_abs>200) || (delta_x_abs>200&&delta_y_abs<50)){

                            // Clearing flg_si_active makes the classification happen once per
                            // gesture. flg_spent_side stops the release from also being treated as
                            // a tap.
                            flg_si_active = false;
                            flg_spent_side = true;

                            long time_delta = System.currentTimeMillis() - time_ss_started;
                            int distance = (int)Math.sqrt(Math.pow(delta_x,2)+Math.pow(delta_y,2));
                            float speed_limit = 1.5f;
                            float speed_limit_up = 1.25f;
                            float speed_limit_down = 1.25f;
                            float speed_limit_out = 1.5f;
                            // Speed in pixels per millisecond since the down. For example, 300 px
                            // in 150 ms gives 2.0, which beats the 1.5 limit and picks the fast
                            // action. A zero time difference gives infinity, which counts as fast.
                            float speed_of_swipe = distance/(float)time_delta;

                            Log.i("Plasmalite","ctr: "+ ctr_si_events + ", using: " + si_traj + ", delta_x: "+delta_x + ", delta_y: "+delta_y+", delta_time: "+time_delta+", distance: " + distance + ", speed: " + speed_of_swipe);

                            // delta_y is down_y minus current y, so a positive value means the
                            // finger moved up. Near-vertical swipes override the trajectory with
                            // -1 for up or 1 for down so they land in the up or down branch below.
                            if(delta_x_abs<50&&delta_y>200){
                                //vertical swipe up
                                si_traj=-1;
                            }
                            if(delta_x_abs<50&&delta_y<-200){
                                //vertical swipe down
                                si_traj=1;
                            }

                            // The order of these checks matters because the trajectory ranges
                            // overlap. "out" wins first for a leftward move over 200 px with under
                            // 200 px vertical, or for very steep trajectory values. For example,
                            // delta_x 250 and delta_y -100 gives out even though the trajectory is
                            // 2500.
                            if((delta_x>200&&delta_y_abs<200) || (si_traj>1500)|| (si_traj<-1800)) {
                                if(speed_of_swipe>speed_limit_out){
                                    filename2press("stg_ss_r_out_a");
                                }else{
                                    filename2press("stg_ss_r_out_slow_a");
                                }
                                doVibration("stg_ss_r_out_v");
                            }
                            else if(si_traj>200) {
                                if(speed_of_swipe>speed_limit){
                                    filename2press("stg_ss_r_diagdown_a");
                                }else{
                                    filename2press("stg_ss_r_diagdown_slow_a");
                                }
                                doVibration("stg_ss_r_diagdown_v");
                            }
                            else if(si_traj<-200) {
                                if(speed_of_swipe>speed_limit){
                                    filename2press("stg_ss_r_diagup_a");
                                }else{
                                    filename2press("stg_ss_r_diagup_slow_a");
                                }
                                doVibration("stg_ss_r_diagup_v");
                            }else if(si_traj<0){
                                if(speed_of_swipe>speed_limit_up){
                                    filename2press("stg_ss_r_up_a");
                                }else{
                                    filename2press("stg_ss_r_up_slow_a");
                                }
                                doVibration("stg_ss_r_up_v");
                            }else if(si_traj<200) {
                                if(speed_of_swipe>speed_limit_down){
                                    filename2press("stg_ss_r_down_a");
                                }else{
                                    filename2press("stg_ss_r_down_slow_a");
                                }
                                doVibration("stg_ss_r_down_v");
                            }
                        }
                    }
            }
        }else if(event.getAction() == MotionEvent.ACTION_DOWN||event.getAction() == MotionEvent.ACTION_UP) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                // Every new touch resets the per-gesture flags and seeds cur_x/cur_y with the down
                // point, so distance checks start from zero.
                flg_spent_side = false;
                flg_si_active = false;
                flg_do_tapthrough = true;
                down_x = event.getRawX();
                down_y = event.getRawY();
                cur_x = down_x;
                cur_y = down_y;
                long time_now = System.currentTimeMillis();
                // Interval since the previous down, whatever its outcome. The first ever touch
                // compares against 0, so it never counts as a double tap.
                long time_delta = time_now - time_lasttapped;
                time_lasttapped = time_now;

                Point size = new Point();
                mWindowManager.getDefaultDisplay().getRealSize(size);

                // The side-swipe start area: right of x 1200 and between y 350 and 2700, all in
                // reference units. On 1080x2220 this is x > 900 and 262 < y < 2025.
                if(down_x>dim2actual_x(size.x,1200)&&down_y<dim2actual_y(size.y,2700)&&down_y>dim2actual_y(size.y,350)){
                    if(!flg_spent_side) {
                        if(Stuff.readFromFile("stg_m_ss").equalsIgnoreCase("1")) {
                            // Besides the SideSwipe setting, a second state file must also read
                            // "1" before tracking starts.
                            if(Stuff.readFromFile(".states/.w7FKLvas").equalsIgnoreCase("1")) {
                                doVibration("stg_ss_startvib");
                                time_ss_started = time_now;
                                flg_si_active = true;
                                ctr_si_events = 0;
                                // A 350 ms hold check. If tracking is still active and the finger
                                // stayed within 100 px on both axes, the gesture is marked spent
                                // so the release is not also a tap. The hold itself is only
                                // logged.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (flg_si_active && !flg_spent_side) {
                                            Log.i("Plasmalite", "si_held_completed");
                                            if ((Math.abs(down_x - cur_x) < 100) && (Math.abs(down_y - cur_y) < 100)) {
                                                flg_spent_side = true; //will be picked up when processed on release to prevent double-tapping
                                                Log.i("Plasmalite", "presspower");
                                                Log.i("Plasmalite", "didn't move, doing held");
                                            }
                                        } else if (!((Math.abs(down_x - cur_x) < 100) && (Math.abs(down_y - cur_y) < 100))) {
                                            Log.i("Plasmalite", "si_held_failed");
                                        }
                                    }
                                }, 350);
                            }
                        }
                    }
                }

                flg_bumped = false;

                // While the bar is enlarged, a down skips double-tap detection and bottom-press
                // scheduling. The release handler then decides what the touch means for the bar.
                if(dobar_action.isEmpty()) {
                    if (Stuff.readFromFile("stg_dt").equalsIgnoreCase("1")) {
                        flg_use_dt = true;
                        // A second down within 250 ms of the previous one counts as a double tap.
                        // It clears flg_do_tapthrough so the first tap's pending tap-through is
                        // skipped, and it returns before any other down handling.
                        if (time_delta<250) {
                            flg_do_tapthrough = false;
                            Log.i("Plasmalite", "double-tapped");
                            // The 1400 limit is compared against raw y without scaling. In the
                            // right-edge area with SideSwipe on, a double tap removes all strips
                            // for 2 seconds and then rebuilds them in portrait.
                            if (down_y > 1400) {
                                if(down_x>dim2actual_x(size.x,1300)&&down_y<dim2actual_y(size.y,2929)&&Stuff.readFromFile("stg_m_ss").equalsIgnoreCase("1")) {
                                    Stuff.makeToast(getApplicationContext(), "SideSwipe disabled for 2 seconds");
                                    clearLayouts();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            makeLayouts(true);
                                        }
                                    }, 2000);
                                }else{
                                    Log.i("Plasmalite", "presspower");
                                }
                            }
                            return true;
                        }
                    }

                    // Empties the state file .states/.overlay on every down that is not a bar tap
                    // or a double tap.
                    Stuff.writeToFile(".states/.overlay","");

                    // While the finger is down, the bottom strip grows to cover the whole screen
                    // with no tint and no nav icon. The release handler shrinks it back to a thin
                    // strip.
                    if(touchLayout!=null&&touchLayout.getWindowToken()!=null) {
                        int tmp_width, tmp_height, tmp_gravity;
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            tmp_width = WindowManager.LayoutParams.MATCH_PARENT;
                            tmp_height = WindowManager.LayoutParams.MATCH_PARENT;
                            tmp_gravity = Gravity.BOTTOM;
                        } else {
                            tmp_width = WindowManager.LayoutParams.MATCH_PARENT;
                            tmp_height = WindowManager.LayoutParams.MATCH_PARENT;
                            tmp_gravity = Gravity.RIGHT;
                        }
                        if(ivNavBack!=null){
                            touchLayout.removeView(ivNavBack);
                            ivNavBack = null;
                        }
                        if(!flg_showoverlay) {
                            touchLayout.setBackgroundColor(0);
                        }
                        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(tmp_width, tmp_height, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                        mParams.gravity = tmp_gravity;
                        mWindowManager.updateViewLayout(touchLayout, mParams);
                    }
                    // Resetting to -1 means the 250 ms runnable below fires a press only if the
                    // finger has already been lifted by then, away from the down point.
                    flg_didntmove = -1;
                    // The bottom-press area is below y 2400 in reference units. A gesture already
                    // spent by the side-swipe hold is excluded.
                    if(down_y>dim2actual_y(size.y,2400)&&!flg_spent_side) {
                        if(!flg_si_active) {
                            // Only after a failed liveness check does a flick count here: the
                            // finger is down and lifted at least 50 px away within 250 ms. When
                            // the service is absent, it follows the same enable-or-ask path as
                            // ensureAS_doFilename but replays processPress instead of a setting
                            // file.
                            if (flg_alive == 0) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (flg_didntmove == 0) {
                                            if (PlasmaliteAccessibilityService.instance == null) {
                                                if (Stuff.checkthisPermission(getApplicationContext(), Manifest.permission.WRITE_SECURE_SETTINGS)) {
                                                    if (Stuff.readFromFile("stg_autoas").equals("1")) {
                                                        Stuff.makeToast(getApplicationContext(), "Enabling Accessibility Services for Plasmalite");
                                                        Settings.Secure.putString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, Stuff.enabledServicesWithPlasmalite(getApplicationContext()));
                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                processPress(down_x);
                                                            }
                                                        }, 750);
                                                    }
                                                } else {
                                                    Intent intent = new Intent("main");
                                                    intent.putExtra("what", "ask_for_as");
                                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                                    Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                                                    launchIntent.setComponent(new ComponentName("com.milevex.plasmalite", "com.milevex.plasmalite.MainActivity"));
                                                    if (launchIntent != null && (launchIntent.resolveActivityInfo(getPackageManager(), 0) != null)) {
                                                        startActivity(launchIntent);
                                                    }
                                                }
                                            } else {
                                                processPress(down_x);
                                            }
                                        }
                                    }
                                }, 250);
                            }

                            // flg_postdelayed marks that the 750 ms liveness check below is
                            // pending. It is cleared when that runnable finishes.
                            flg_postdelayed = true;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Date nowDate = new Date();
                                    // Passes when last_alive lies between 1750 ms before now and
                                    // 250 ms after now. With now 10000 and last_alive 9000,
                                    // |10000-9000-750| = 250, which is under 1000, so the check
                                    // counts as alive.
                                    Long timesince_lastAlive = Math.abs(nowDate.getTime() - last_alive - 750);
                                    if (timesince_lastAlive < 1000) {
                                        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                        flg_alive = 1;
                                        // Notification id 332 is shared with the failure branch,
                                        // so a passing check removes any earlier warning.
                                        notificationManager.cancel(332);
                                    } else if (flg_alive != 0) {
                                        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                        flg_alive = 0;
                                        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
                                        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                                                .setSmallIcon(R.mipmap.ic_stat_smallicon)
                                                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.color_drawer))
                                                .setContentTitle("PlasmaCore is not running!")
                                                .setContentText("Please start via adb for full functionality.")
                                                .setContentIntent(contentIntent)
                                                .setAutoCancel(true)
                                                .build();
                                        notificationManager.notify(332, notification);
                                        if (PlasmaliteAccessibilityService.instance == null) {
                                            if (Stuff.checkthisPermission(getApplicationContext(), Manifest.permission.WRITE_SECURE_SETTINGS)) {
                                                if (Stuff.readFromFile("stg_autoas").equals("1")) {
                                                    Stuff.makeToast(getApplicationContext(), "Enabling Accessibility Services for Plasmalite");
                                                    Settings.Secure.putString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, Stuff.enabledServicesWithPlasmalite(getApplicationContext()));
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            processPress(down_x);
                                                        }
                                                    }, 750);
                                                }
                                            } else {
                                                Intent intent = new Intent("main");
                                                intent.putExtra("what", "ask_for_as");
                                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                                                launchIntent.setComponent(new ComponentName("com.milevex.plasmalite", "com.milevex.plasmalite.MainActivity"));
                                                if (launchIntent != null && (launchIntent.resolveActivityInfo(getPackageManager(), 0) != null)) {
                                                    startActivity(launchIntent);
                                                }
                                            }
                                        } else {
                                            // On this first failure the press at down_x is
                                            // replayed without looking at flg_didntmove, so the
                                            // release need not have moved.
                                            processPress(down_x);
                                        }
                                    }
                                    flg_postdelayed = false;
                                }
                            }, 750);
                        }
                    }
                }
            }else{
                // flg_tap_abortbar marks a release that closed the bar from outside the bottom
                // strip. Such a release may tap through even when app tap-through is off.
                boolean flg_tap_abortbar = false;
                flg_si_active = false;
                if(flg_ontspup_releasebar){
                    long time_now = System.currentTimeMillis();
                    long time_delta = time_now-time_holdstarted;
                    // A bar hold released within 250 ms of its start ends without logging the
                    // close.
                    if(time_delta>250){
                        Log.i("plx","plap_notificationbar_close");
                    }
                    flg_ontspup_releasebar = false;
                }else if(flg_ontspup_torchoff){
                    Log.i("plx","plap_torch_off");
                    flg_ontspup_torchoff = false;
                }else if(flg_ontspup_muteoff){
                    Log.i("plx","plap_mute_media_off");
                    flg_ontspup_muteoff = false;
                }else if(flg_ontspup_pmuteoff) {
                    Log.i("plx", "plap_pmute_media_off");
                    flg_ontspup_pmuteoff = false;
                }else if(flg_ontspup_makelayouts) {
                    makeLayouts(true);
                    flg_ontspup_makelayouts = false;
                }
                float x_hi = down_x + 50;
                float x_lo = down_x - 50;
                // The still-tap box is strict on both axes, 50 px each way. From down (500,2900),
                // a release at (549,2949) counts as still, while one at (550,2900) counts as
                // moved.
                if(event.getRawX()<x_hi&&event.getRawX()>x_lo){
                    float y_hi = down_y + 50;
                    float y_lo = down_y - 50;
                    if(event.getRawY()<y_hi&&event.getRawY()>y_lo){
                        flg_didntmove = 1;
                    }else{
                        flg_didntmove = 0;
                    }
                }else{
                    flg_didntmove = 0;
                }

                // While the bar is shown, y_limit is the bar strip height of 30 reference units.
                // It is scaled only when the width is not 1440, matching makeLayouts.
                if (!dobar_action.isEmpty()) {
                    int y_limit = 30;
                    Point size = new Point();
                    mWindowManager.getDefaultDisplay().getRealSize(size);
                    if(size.x!=1440) {
                        y_limit = y_limit * size.y / 2960;
                    }

                    // A still tap on the bar runs its action and returns at once, skipping
                    // tap-through and the shrink below. Setting the restart flag makes the next
                    // tick keep the bar open.
                    if (flg_didntmove == 1) {
                        flg_dobar_timer_restart = true;
                        // Needs at least two "|" characters. With fewer, lastIndexOf returns -1
                        // and substring throws StringIndexOutOfBoundsException.
                        String action = dobar_action.substring(0, dobar_action.lastIndexOf("|"));//includes vibration string element flag
                        String vibrate = action.substring(action.lastIndexOf("|") + 1).trim();
                        action = action.substring(0, action.lastIndexOf("|"));
                        if (vibrate.equalsIgnoreCase("1")) {
                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(5);
                        }
                        action2press(action);
                        return true;
                    } else {
                        // A moved release while the bar is shown cancels the bar: the action is
                        // cleared and both abort flags stop the timer and any queued tick. If the
                        // touch began above the bottom strip, it is re-marked as a still tap so it
                        // can fall through to tap-through.
                        dobar_action = "";
                        if (down_y < size.y-y_limit) {//If not within the bottom strip of the screen
                            flg_didntmove = 1;
                            flg_tap_abortbar = true;
                        }
                        flg_dobar_timer_restart = false;
                        flg_rb_abort = true;
                        flg_rb_abort_shrink = true;
                    }
                }

                if(flg_didntmove==1) {
                    if (flg_alive == 1 && !flg_bumped && !flg_spent_side) {
                        // Tap-through needs a passed liveness check, no bump and no spent side
                        // gesture. On top of that, app tap-through must be enabled, or the raw y
                        // must be under 1000, or the tap must have closed the bar.
                        if (Stuff.readFromFile("stg_app_tapthrough").equalsIgnoreCase("1") || down_y < 1000 || flg_tap_abortbar) {
                            Date nowDate = new Date();
                            Long timesince_disabletapthrough = Math.abs(nowDate.getTime() - time_disabletapthrough);
                            if(timesince_disabletapthrough>3000){
                                int delay_tapthrough = 0;
                                // With double tap enabled, the tap-through waits 255 ms, just past
                                // the 250 ms double-tap window. A second tap in that window can
                                // then clear flg_do_tapthrough first.
                                if(flg_use_dt) {
                                    delay_tapthrough = 255;
                                }
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(flg_do_tapthrough){
                                            // Runs only when the state file .states/.hpi reads
                                            // "0". The 3000 ms window is checked again because it
                                            // may have started during the delay.
                                            if(Stuff.readFromFile(".states/.hpi").equalsIgnoreCase("0")) {
                                                Date nowDate = new Date();
                                                Long timesince_disabletapthrough = Math.abs(nowDate.getTime() - time_disabletapthrough);
                                                if(timesince_disabletapthrough>3000){
                                                    // All strips are removed, and flg_overlayscleared
                                                    // stops the release handler from resizing the bottom
                                                    // strip. They return only through "enable_overlay"
                                                    // or another makeLayouts call.
                                                    clearLayouts();
                                                    flg_overlayscleared = true;
                                                    //Scale for real resolution
                                                    Point size = new Point();
                                                    mWindowManager.getDefaultDisplay().getRealSize(size);
                                                    // Logs the tap in 1440x2960 reference units. On
                                                    // 1080x2220, the point (540,1110) becomes
                                                    // 540*1440/1080 = 720 and 1110*2960/2220 = 1480.
                                                    Log.i("Plasmalite","tap:"+dim2full_x(size.x,Math.round(down_x))+","+dim2full_y(size.y,Math.round(down_y)));
                                                }
                                            }
                                        }
                                    }
                                },delay_tapthrough);
                            }
                        }
                    }
                }

                // Shrinks the full-screen strip from ACTION_DOWN back to a 30-reference-unit
                // strip. This is skipped after a tap-through cleared the overlays, and while a bar
                // tick is pending so the enlarged bar stays.
                if(touchLayout!=null&&!flg_overlayscleared&&touchLayout.getWindowToken()!=null&&!hDobarTimer.hasMessages(0)) {
                    Point size = new Point();
                    mWindowManager.getDefaultDisplay().getRealSize(size);

                    int tmp_width, tmp_height, tmp_gravity;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        tmp_width = WindowManager.LayoutParams.MATCH_PARENT;
                        tmp_height = dim2actual_y(size.y,30);
                        tmp_gravity = Gravity.BOTTOM;
                    } else {
                        tmp_width = dim2actual_x(size.x,30);
                        tmp_height = WindowManager.LayoutParams.MATCH_PARENT;
                        tmp_gravity = Gravity.RIGHT;
                    }

                    WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(tmp_width, tmp_height, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                    mParams.gravity = tmp_gravity;
                    mWindowManager.updateViewLayout(touchLayout, mParams);
                }
            }
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("Plasmalite","config changed");
        // Portrait rebuilds the portrait set with current widths and types. Landscape only removes
        // the strips, so none are shown until the next portrait change or rebuild.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            Log.i("Plasmalite","rotated - portrait");
            makeLayouts(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            Log.i("Plasmalite","rotated - landscape");
            clearLayouts();
        }
    }

    /**
     * Returns touchLayout to its thin resting strip and drops the nav icon. It does nothing when
     * the strip is not attached. The landscape width here is derived from the display height with
     * dim2actual_y.
     */
    public void reduceBottom(){
        if(touchLayout!=null&&touchLayout.getWindowToken()!=null) {
            Point size = new Point();
            mWindowManager.getDefaultDisplay().getRealSize(size);

            int tmp_width, tmp_height, tmp_gravity;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                tmp_width = WindowManager.LayoutParams.MATCH_PARENT;
                tmp_height = dim2actual_y(size.y,30);
                tmp_gravity = Gravity.BOTTOM;
            } else {
                tmp_width = dim2actual_y(size.y,30);
                tmp_height = WindowManager.LayoutParams.MATCH_PARENT;
                tmp_gravity = Gravity.RIGHT;
            }
            if(ivNavBack!=null){
                touchLayout.removeView(ivNavBack);
                ivNavBack = null;
            }
            WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(tmp_width, tmp_height, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            mParams.gravity = tmp_gravity;
            mWindowManager.updateViewLayout(touchLayout, mParams);
        }
    }

    /**
     * Converts a real pixel value to reference units using integer math. For example, 540 on a
     * 1080-wide display gives 720.
     */
    private int dim2full_x(int cur_screen_x, int dim){
        return dim*1440/cur_screen_x;
    }

    private int dim2full_y(int cur_screen_y, int dim){
        return dim*2960/cur_screen_y;
    }

    /**
     * Converts reference units to real pixels and returns them unchanged at the reference size.
     * For example, 1200 on a 1080-wide display gives 1080*1200/1440 = 900.
     */
    private int dim2actual_x(int screen_x, int dim){
        if(screen_x!=1440) {
            return screen_x * dim / 1440;
        }else{
            return dim;
        }
    }

    private int dim2actual_y(int screen_y, int dim){
        if(screen_y!=2960) {
            return screen_y * dim / 2960;
        }else{
            return dim;
        }
    }

    /**
     * Turns touchLayout into a bar 170 reference units thick and centres a square back icon, 82
     * units on a side, within it. The icon moves left or right by a quarter-and-a-bit of the width
     * for plxleft or plxright. On 1440x2960, margin_left is 720-41 = 679, or 679-320 = 359 for
     * plxleft, and the top margin is 85-41 = 44.
     */
    public void enlargeBottom(){
        int rb_thickness = 170;
        int navicon_thickness = 82;
        if(touchLayout!=null&&touchLayout.getWindowToken()!=null) {
            Point size = new Point();
            mWindowManager.getDefaultDisplay().getRealSize(size);

            rb_thickness = dim2actual_y(size.y,rb_thickness);

            int tmp_width, tmp_height, tmp_gravity, dim;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                tmp_width = WindowManager.LayoutParams.MATCH_PARENT;
                tmp_height = rb_thickness;
                tmp_gravity = Gravity.BOTTOM;
                dim = dim2actual_y(size.y,navicon_thickness);
            } else {
                tmp_width = rb_thickness;
                tmp_height = WindowManager.LayoutParams.MATCH_PARENT;
                tmp_gravity = Gravity.RIGHT;
                dim = dim2actual_x(size.x,navicon_thickness);
            }
            // The old icon is detached before a new one is added, so repeated enlarges keep a
            // single icon inside touchLayout.
            if(ivNavBack!=null){
                touchLayout.removeView(ivNavBack);
            }
            float margin_left = size.x/2 - dim/2;
            if(dobar_action.contains("plxleft")){
                margin_left -= size.x/4.5;
            }else if(dobar_action.contains("plxright")){
                margin_left += size.x/4.5;
            }
            ivNavBack = new ImageView(getApplicationContext());
            ivNavBack.setImageResource(R.drawable.navicon_1_back);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(dim, dim);
            params.setMargins((int)margin_left, rb_thickness/2 - dim/2, 0, 0);
            ivNavBack.setLayoutParams(params);
            touchLayout.addView(ivNavBack);
            WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(tmp_width, tmp_height, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            mParams.gravity = tmp_gravity;
            mWindowManager.updateViewLayout(touchLayout, mParams);
        }
    }

    /**
     * Posts the bar tick unless the bar was aborted. After a tap (restart flag set), a tick
     * re-enlarges the bar, clears the flag and reschedules itself. A quiet period broadcasts the
     * fade, then 750 ms later the shrink, and clears the bar action. The steps travel as
     * "control_overlay" broadcasts handled by this service's own receiver.
     */
    private void startBarTimer(){
        if(!flg_rb_abort) {
            hDobarTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!flg_rb_abort_shrink) {
                        if (!flg_dobar_timer_restart) {
                            Intent intent = new Intent("control_overlay");
                            intent.putExtra("what", "bottom_transparent");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            hDobarReduceTimer.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent("control_overlay");
                                    intent.putExtra("what", "reduce_bottom");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                    dobar_action = "";
                                }
                            }, 750);
                        } else {
                            Intent intent = new Intent("control_overlay");
                            intent.putExtra("what", "enlarge_bottom");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            flg_dobar_timer_restart = false;
                            // Re-posting the same runnable keeps one tick chain alive.
                            // hasMessages(0) stays true throughout, which the release handler uses
                            // to leave the bar enlarged.
                            hDobarTimer.postDelayed(this, dobartimer_delay);
                        }
                    }
                }
            }, dobartimer_delay);
        }
    }

    /**
     * Shows the bar for the given action. A pending tick (flg_stay) means the bar is already open,
     * so the tick restarts immediately. Otherwise, after 25 ms and only with colorize on, the
     * background animates to its target and the timer starts when the animation ends.
     * flg_rb_abort_shrink is held true while the old ticks are removed and the bar grows, then
     * lowered.
     */
    private void doBar(String action){
        boolean flg_stay = false;
        flg_rb_abort = false;
        flg_rb_abort_shrink = true;
        flg_dobar_timer_restart = true;
        // This must be read before removeCallbacksAndMessages below, which empties the queue it
        // inspects.
        if(hDobarTimer.hasMessages(0)){
            flg_stay = true;
        }
        hDobarTimer.removeCallbacksAndMessages(null);

        dobar_action = action;
        enlargeBottom();
        flg_rb_abort_shrink = false;
        if(!flg_stay){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!flg_rb_abort) {
                        if (Stuff.readFromFile("stg_rb_colorize").equalsIgnoreCase("1")) {
                            int tmp_color = 0x00000000;
                            if (flg_showoverlay) {
                                tmp_color = 0x557C1AAD;
                            } else {
                                tmp_color = 0xAA000000;
                            }
                            // Both branches begin at 0xAA000000. Without the overlay tint this
                            // animates between equal colours and simply holds the dark bar for 300
                            // ms before the timer starts.
                            ValueAnimator colorAnimation = ValueAnimator.ofArgb(0xAA000000, tmp_color);
                            colorAnimation.setDuration(300);
                            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animator) {
                                    touchLayout.setBackgroundColor((int) animator.getAnimatedValue());
                                }
                            });
                            colorAnimation.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    startBarTimer();
                                }
                            });
                            colorAnimation.start();
                        }
                    }
                }
            },25);
        }else{
            startBarTimer();
        }
    }

    /**
     * Reads the command mode as an integer, so a non-numeric setting throws NumberFormatException.
     * Only "back" is handled: mode 4 with the accessibility service present performs a global
     * back, and every other case only logs.
     */
    private void action2press(String action){
        int commandMode = Integer.parseInt(Stuff.readFromFile("stg_commandmode"));
        if(action.equalsIgnoreCase("back")) {
            if (commandMode == 4) {
                if (PlasmaliteAccessibilityService.instance != null) {
                    PlasmaliteAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                } else {
                    Log.i("Plasmalite", "press_back");
                }
            } else {
                Log.i("Plasmalite", "press_back");
            }
        }
    }

    /**
     * Dispatches local "control_overlay" broadcasts on the "what" extra, ignoring case.
     * String.valueOf turns a missing extra into "null", which matches no branch.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String what = intent.getStringExtra("what");
            Log.i("Plasmalite", "br: "+what);
            if(String.valueOf(what).equalsIgnoreCase("reduce_bottom")) {
                reduceBottom();
            }else if(String.valueOf(what).equalsIgnoreCase("bottom_transparent")){
                // Fades the bar background to transparent and the icon to zero alpha over 250 ms,
                // then detaches the icon. Size is left to the later "reduce_bottom" message. With
                // the tint on, nothing happens.
                if(!flg_showoverlay) {
                    ValueAnimator colorAnimation = ValueAnimator.ofArgb(0xAA000000, 0x00000000);
                    colorAnimation.setDuration(250);
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            touchLayout.setBackgroundColor((int) animator.getAnimatedValue());
                        }
                    });
                    colorAnimation.start();
                    ValueAnimator vaNavBack = ValueAnimator.ofFloat(1f, 0f);
                    vaNavBack.setDuration(250);
                    vaNavBack.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            if(ivNavBack!=null) {
                                ivNavBack.setAlpha((float) animator.getAnimatedValue());
                            }
                        }
                    });
                    vaNavBack.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if(ivNavBack!=null){
                                touchLayout.removeView(ivNavBack);
                                ivNavBack = null;
                            }
                        }
                    });
                    vaNavBack.start();
                }
            }else if(String.valueOf(what).equalsIgnoreCase("reduce_bottom_transparent")) {
                if(!flg_showoverlay) {
                    ValueAnimator colorAnimation = ValueAnimator.ofArgb(0xAA000000, 0x00000000);
                    colorAnimation.setDuration(250);
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            touchLayout.setBackgroundColor((int) animator.getAnimatedValue());
                        }
                    });
                    colorAnimation.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            reduceBottom();
                        }
                    });
                    colorAnimation.start();

                    ValueAnimator vaNavBack = ValueAnimator.ofFloat(1f, 0f);
                    vaNavBack.setDuration(250);
                    vaNavBack.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            if(ivNavBack!=null) {
                                ivNavBack.setAlpha((float) animator.getAnimatedValue());
                            }
                        }
                    });
                    vaNavBack.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if(ivNavBack!=null){
                                touchLayout.removeView(ivNavBack);
                                ivNavBack = null;
                            }
                        }
                    });
                    vaNavBack.start();
                }else{
                    reduceBottom();
                }
            }else if(String.valueOf(what).equalsIgnoreCase("enable_overlay")) {
                // Rebuilding clears a tap-through's removal. flg_overlayscleared is reset so later
                // releases resize the bottom strip again.
                clearLayouts();
                flg_overlayscleared = false;
                if(!flg_showoverlay&&touchLayout!=null&&touchLayout.getWindowToken()!=null){
                    touchLayout.setBackgroundColor(0);
                }
                makeLayouts(true);
            }else if(String.valueOf(what).equalsIgnoreCase("wide_overlay")) {
                // Each width command rebuilds only when the width actually changes. Repeating the
                // current choice costs nothing.
                if(overlay_size_right!=stg_overlay_size_right_wide) {
                    overlay_size_right = stg_overlay_size_right_wide;
                    makeLayouts(true);
                }
            }else if(String.valueOf(what).equalsIgnoreCase("xwide_overlay")) {
                if(overlay_size_right!=stg_overlay_size_right_xwide) {
                    overlay_size_right = stg_overlay_size_right_xwide;
                    makeLayouts(true);
                }
            }else if(String.valueOf(what).equalsIgnoreCase("normal_overlay")) {
                if(overlay_size_right!=stg_overlay_size_right_normal) {
                    overlay_size_right = stg_overlay_size_right_normal;
                    makeLayouts(true);
                }
            }else if(String.valueOf(what).equalsIgnoreCase("highpri_overlay")) {
                // The window type applies to the side-swipe strip only, and takes effect through
                // the rebuild.
                if(overlay_type_right!=WindowManager.LayoutParams.TYPE_SYSTEM_ERROR) {
                    overlay_type_right = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                    makeLayouts(true);
                }
            }else if(String.valueOf(what).equalsIgnoreCase("normalpri_overlay")) {
                if(overlay_type_right!=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
                    overlay_type_right = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    makeLayouts(true);
                }
            }else if(String.valueOf(what).equalsIgnoreCase("disable_sideswipe")) {
                // Same 2-second removal as the double tap on the right edge, triggered from
                // outside. The strips always come back in portrait.
                Stuff.makeToast(getApplicationContext(),"SideSwipe disabled for 2 seconds");
                clearLayouts();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        makeLayouts(true);
                    }
                },2000);
            }else if(String.valueOf(what).equalsIgnoreCase("do_bar")) {
                // The action extra must follow the pipe format described at dobar_action, or a
                // later tap on the bar throws while parsing.
                String action = intent.getStringExtra("action");
                Log.i("Plasmalite", "do_bar, action: "+action);
                doBar(action);
            }else if(String.valueOf(what).equalsIgnoreCase("enlarge_bottom")) {
                enlargeBottom();
            }else if(String.valueOf(what).equalsIgnoreCase("undo_bar")) {
                // Aborts the bar. The fade starts from the dark bar colour only if a tick was
                // pending, which means the bar was visibly shown, and from transparent otherwise.
                // The strip shrinks when the fade ends.
                flg_rb_abort = true;
                flg_dobar_timer_restart = false;
                int tmp_color = 0;
                if(hDobarTimer.hasMessages(0)){
                    tmp_color = 0xAA000000;
                }
                hDobarTimer.removeCallbacksAndMessages(null);
                dobar_action = "";
                if(!flg_showoverlay) {
                    ValueAnimator colorAnimation = ValueAnimator.ofArgb(tmp_color, 0x00000000);
                    colorAnimation.setDuration(300);
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            touchLayout.setBackgroundColor((int) animator.getAnimatedValue());
                        }
                    });
                    colorAnimation.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            reduceBottom();
                        }
                    });
                    colorAnimation.start();
                    ValueAnimator vaNavBack = ValueAnimator.ofFloat(1f, 0f);
                    vaNavBack.setDuration(250);
                    vaNavBack.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            if(ivNavBack!=null) {
                                ivNavBack.setAlpha((float) animator.getAnimatedValue());
                            }
                        }
                    });
                    vaNavBack.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if(ivNavBack!=null){
                                touchLayout.removeView(ivNavBack);
                                ivNavBack = null;
                            }
                        }
                    });
                    vaNavBack.start();
                }else{
                    reduceBottom();
                }
            }
        }
    };

    /**
     * Detaches each strip whose window is attached. A null window token means the view is not
     * attached, and removeView on such a view would throw. The fields keep the detached views
     * until makeLayouts replaces them.
     */
    private void clearLayouts(){
        if(mWindowManager!=null) {
            if (touchLayout != null&&touchLayout.getWindowToken()!=null) {
                mWindowManager.removeView(touchLayout);
            }
            if (touchLayout_l != null&&touchLayout.getWindowToken()!=null) {
                mWindowManager.removeView(touchLayout_l);
            }
            if (touchLayout_r != null&&touchLayout.getWindowToken()!=null) {
                mWindowManager.removeView(touchLayout_r);
            }
            if (touchLayout_tl != null&&touchLayout.getWindowToken()!=null) {
                mWindowManager.removeView(touchLayout_tl);
            }
            if (touchLayout_tr != null&&touchLayout.getWindowToken()!=null) {
                mWindowManager.removeView(touchLayout_tr);
            }
            if (touchLayout_ss_r != null&&touchLayout_ss_r.getWindowToken()!=null) {
                mWindowManager.removeView(touchLayout_ss_r);
            }
        }
    }
}
