/*
 * Robolectric tests start the touch service, read back the strip windows it adds through the
 * shadow window manager, and feed it motion events and local broadcasts. The main looper only
 * moves when a test calls idle, so timed behaviour runs inside those calls. Settings go in through
 * Phone.write, mostly before start. Static fields of the service are reset before each test
 * because they hold state outside any one instance. Some tests also start a log reader so lines
 * logged under the plx tag reach the service, and wait for the effect with Phone.await.
 */
package com.milevex.plasmalite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The edge strips on a 1440x2960 display, driven through onTouch and "control_overlay". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xxxhdpi")
public class PlasmaliteTouchServiceTest {

    /**
     * Set by start(); touch() sends events to whichever service was started last.
     */
    private PlasmaliteTouchService service;
    /**
     * Stays null unless a test starts the log reader; tearDown passes it on either way.
     */
    private PlasmaliteService reader;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        Phone.setUp();
        // Static fields keep their values from one test to the next, so each test starts with
        // last_alive at -1, no bump and no disabled tap-through time; the warning test relies on
        // the -1.
        PlasmaliteTouchService.last_alive = -1;
        PlasmaliteTouchService.flg_bumped = false;
        PlasmaliteTouchService.time_disabletapthrough = -1;
        notifications = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() throws InterruptedException {
        Phone.stopLogReader(reader);
    }

    private PlasmaliteTouchService start() {
        // The strips counted by the tests are already laid once create() returns, six of them in
        // this portrait configuration.
        service = Robolectric.buildService(PlasmaliteTouchService.class).create().get();
        return service;
    }

    private static List<View> strips() {
        WindowManager windows = (WindowManager) Phone.app().getSystemService(Context.WINDOW_SERVICE);
        // Copies the shadow's list, so the result is a snapshot that later adds and removes leave
        // unchanged.
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews());
    }

    private static WindowManager.LayoutParams params(View strip) {
        return (WindowManager.LayoutParams) strip.getLayoutParams();
    }

    /** The first strip laid with the given gravity. */
    private static View strip(int gravity) {
        // Gravity is compared exactly, so Gravity.BOTTOM does not match a strip laid with
        // BOTTOM|LEFT.
        for (View strip : strips()) if (params(strip).gravity == gravity) return strip;
        return null;
    }

    private void touch(View strip, int action, float x, float y) {
        // Every event carries down time and event time 0, and x and y are raw pixel coordinates.
        service.onTouch(strip, MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap(View strip, float x, float y) {
        // Down and up at the same point with no move between them make a still tap.
        touch(strip, MotionEvent.ACTION_DOWN, x, y);
        touch(strip, MotionEvent.ACTION_UP, x, y);
    }

    /** A swipe up from the bottom strip: down at the bottom edge, released 400 px higher. */
    private void swipeUp(float x) {
        View bottom = strip(Gravity.BOTTOM);
        // 2950 lies 10 px above the bottom of the 2960 px display; the up at 2550 makes the 400 px
        // rise.
        touch(bottom, MotionEvent.ACTION_DOWN, x, 2950);
        touch(bottom, MotionEvent.ACTION_UP, x, 2550);
    }

    private static void idle(long millis) {
        // Runs the main looper tasks that fall due within the span and moves its clock forward by
        // it; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void overlay(String what) {
        LocalBroadcastManager.getInstance(Phone.app()).sendBroadcast(new Intent("control_overlay").putExtra("what", what));
        // LocalBroadcastManager hands sendBroadcast to the main thread for delivery, so the
        // receiver has not run until idle(0).
        idle(0);
    }

    private static List<String> logged(String tag) {
        List<String> lines = new ArrayList<>();
        // Messages come back in logging order, which the hold test relies on when it compares
        // whole lists.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) lines.add(item.msg);
        return lines;
    }

    @Test
    public void stripsAreLaidInPortraitAndClearedInLandscape() {
        start();
        // Six strips in portrait, none in landscape, then six again after returning to portrait.
        assertEquals(6, strips().size());
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.onConfigurationChanged(landscape);
        assertEquals(0, strips().size());
        Configuration portrait = new Configuration();
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        service.onConfigurationChanged(portrait);
        assertEquals(6, strips().size());
    }

    @Test
    public void overlayCommandsRebuildTheStrips() {
        Phone.write("stg_m_ss", "1");
        start();
        overlay("wide_overlay");
        assertEquals(6, strips().size());
        // The bottom-left width follows each command: 50 px for wide, 100 for xwide and 35 for
        // normal, with six strips kept throughout.
        assertEquals(50, params(strip(Gravity.BOTTOM | Gravity.LEFT)).width);
        overlay("xwide_overlay");
        assertEquals(100, params(strip(Gravity.BOTTOM | Gravity.LEFT)).width);
        overlay("normal_overlay");
        assertEquals(35, params(strip(Gravity.BOTTOM | Gravity.LEFT)).width);

        overlay("enable_overlay");
        assertEquals(6, strips().size());
        // disable_sideswipe removes every strip and lays all six again after 2000 ms of looper
        // time.
        overlay("disable_sideswipe");
        assertEquals("SideSwipe disabled for 2 seconds", ShadowToast.getTextOfLatestToast());
        assertEquals(0, strips().size());
        idle(2000);
        assertEquals(6, strips().size());

        // After onDestroy the strips are gone, and a later enable_overlay leaves the count at
        // zero.
        service.onDestroy();
        assertEquals(0, strips().size());
        overlay("enable_overlay");
        assertEquals(0, strips().size());
    }

    /** The SideSwipe strip, the one 2500 px high, or null while it is not laid. */
    private static View sideSwipe() {
        // Takes the first strip whose height is exactly 2500 px.
        for (View strip : strips()) if (params(strip).height == 2500) return strip;
        return null;
    }

    private static int sideSwipeType() {
        View sideSwipe = sideSwipe();
        // -1 stands for no SideSwipe strip, so await keeps polling until the strip is laid with
        // the expected type.
        return sideSwipe == null ? -1 : params(sideSwipe).type;
    }

    @Test
    public void plasmaCoreSwitchesTheSideSwipeWindowTypeThroughTheLog() throws Exception {
        Phone.write("stg_m_ss", "1");
        start();
        // The reader starts after the service, so lines logged under plx from here on can reach
        // it.
        reader = Phone.startLogReader();
        Log.i("plx", "highpri_overlay");
        // The highpri line sets the strip's type to 2010 and the normalpri line sets it to 2003,
        // with the same service running.
        Phone.await(() -> sideSwipeType() == 2010);
        Log.i("plx", "normalpri_overlay");
        Phone.await(() -> sideSwipeType() == 2003);
    }

    @Test
    public void withoutPlasmaCoreABottomSwipeRunsItsZoneAndWarnsOnce() {
        PlasmaliteAccessibilityService accessibility = Phone.connectAccessibility();
        Phone.write("stg_left_action", "back");
        Phone.write("stg_right_action", "recents");
        start();
        // last_alive is still -1, so this first swipe posts notification 332 with the warning
        // title once looper time passes.
        swipeUp(1000);
        idle(800);
        assertEquals("PlasmaCore is not running!", shadowOf(notifications).getNotification(332).extras.getString(Notification.EXTRA_TITLE));
        // The notification is cancelled so the checks below can show that the remaining three
        // swipes do not post it again.
        notifications.cancel(332);
        swipeUp(700);
        idle(800);
        swipeUp(300);
        idle(800);
        swipeUp(1300);
        idle(800);
        assertNull(shadowOf(notifications).getNotification(332));
        // Four swipes at x 1000, 700, 300 and 1300 yield three global actions, in this order.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_HOME,
                AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(accessibility).getGlobalActionsPerformed());

        // A leftover notification is put back and the core marked alive just now; the next swipe
        // cancels it.
        notifications.notify(332, new Notification());
        PlasmaliteTouchService.last_alive = new Date().getTime();
        swipeUp(300);
        idle(800);
        assertNull(shadowOf(notifications).getNotification(332));
        int done = shadowOf(accessibility).getGlobalActionsPerformed().size();
        // With the core marked alive again, a further swipe adds no global action.
        PlasmaliteTouchService.last_alive = new Date().getTime();
        swipeUp(300);
        idle(800);
        assertEquals(done, shadowOf(accessibility).getGlobalActionsPerformed().size());
    }

    @Test
    public void withoutTheAccessibilityServiceASwipeEnablesItBesideTheOthersAndStopsRetrying() {
        // Another accessibility service stays enabled, and the final setting keeps it first, with
        // this one appended after a colon.
        Phone.allowAutoEnablingBesideAnotherService();
        Phone.write("stg_left_action", "back");
        start();
        swipeUp(300);
        idle(3000);
        // The toast count is taken 3 s after the swipe; 5 s more add none, so the retries have
        // stopped.
        int toasts = ShadowToast.shownToastCount();
        idle(5000);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("com.example.reader/.ReaderService:com.milevex.plasmalite/.PlasmaliteAccessibilityService",
                Phone.enabledAccessibilityServices());
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp-xxhdpi")
    public void theZonesAreScaledOnA1080WideDisplay() {
        // The xxhdpi qualifier at 360x740 dp gives a 1080x2220 px display instead of 1440x2960.
        PlasmaliteAccessibilityService accessibility = Phone.connectAccessibility();
        Phone.write("stg_right_action", "recents");
        start();
        View bottom = strip(Gravity.BOTTOM);
        // x 800 of 1080 corresponds to about 1067 of 1440, in the right zone; down lands 20 px
        // above the 2220 px bottom and up 300 px higher, and recents runs.
        touch(bottom, MotionEvent.ACTION_DOWN, 800, 2200);
        touch(bottom, MotionEvent.ACTION_UP, 800, 1900);
        idle(800);
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_RECENTS), shadowOf(accessibility).getGlobalActionsPerformed());
    }

    /** With the core alive, a first touch on the bottom strip lets the service learn so. */
    private void learnThatTheCoreIsAlive() {
        // Marks the core alive now; the tap below does not pass through itself, as the first check
        // in the tap-through test shows.
        PlasmaliteTouchService.last_alive = new Date().getTime();
        tap(strip(Gravity.BOTTOM), 720, 2950);
        idle(800);
    }

    @Test
    public void aStillTapPassesThroughWhileTheCoreIsAlive() {
        // Tap-through is switched on and .hpi under .states is written as 0.
        Phone.write("stg_app_tapthrough", "1");
        Phone.write(".states/.hpi", "0");
        start();
        learnThatTheCoreIsAlive();
        // The learning tap is not passed through.
        assertFalse(logged("Plasmalite").contains("tap:720,2950"));
        tap(strip(Gravity.BOTTOM), 720, 2950);
        idle(0);
        // The second still tap removes all strips and logs its coordinates as tap:720,2950.
        assertEquals(0, strips().size());
        assertTrue(logged("Plasmalite").contains("tap:720,2950"));
    }

    @Test
    public void aDoubleTapCancelsTheTapThroughAndNearTheRightEdgePausesSideSwipe() throws Exception {
        Phone.write("stg_app_tapthrough", "1");
        Phone.write(".states/.hpi", "0");
        Phone.write("stg_dt", "1");
        Phone.write("stg_m_ss", "1");
        start();
        learnThatTheCoreIsAlive();
        // Keeps the taps below apart, in real time, from the learning tap.
        Thread.sleep(300);
        View bottom = strip(Gravity.BOTTOM);
        tap(bottom, 720, 2950);
        // A second down right after the tap makes a double tap; after 300 ms of looper time no
        // tap-through is logged and all six strips remain.
        touch(bottom, MotionEvent.ACTION_DOWN, 720, 2950);
        idle(300);
        assertFalse(logged("Plasmalite").contains("tap:720,2950"));
        assertEquals(6, strips().size());

        Thread.sleep(300);
        // x 1350 is 90 px from the right edge of the 1440 px display; a double tap there shows the
        // toast and clears the strips for 2000 ms.
        tap(bottom, 1350, 2000);
        touch(bottom, MotionEvent.ACTION_DOWN, 1350, 2000);
        assertEquals("SideSwipe disabled for 2 seconds", ShadowToast.getTextOfLatestToast());
        assertEquals(0, strips().size());
        idle(2000);
        assertEquals(6, strips().size());
    }

    @Test
    public void holdActionsLogTheirStartWhenTheyFireAndTheirReleaseOnUp() throws Exception {
        Phone.connectAccessibility();
        Phone.write("stg_left_action", "hold_torch");
        start();
        View bottom = strip(Gravity.BOTTOM);
        // A down held for 800 ms of looper time fires the hold action, which logs plap_torch_on
        // under plx before any up arrives.
        touch(bottom, MotionEvent.ACTION_DOWN, 300, 2950);
        idle(800);
        assertEquals(Arrays.asList("plap_torch_on"), logged("plx"));
        // The up logs plap_torch_off at once, without idling.
        touch(bottom, MotionEvent.ACTION_UP, 300, 2550);
        assertEquals(Arrays.asList("plap_torch_on", "plap_torch_off"), logged("plx"));

        Phone.write("stg_left_action", "holdbar");
        // A second service is created while the first stays up, and the service field now points
        // at it.
        start();
        bottom = strip(Gravity.BOTTOM);
        touch(bottom, MotionEvent.ACTION_DOWN, 300, 2950);
        idle(800);
        Thread.sleep(300);
        // For holdbar the pair logged is plap_notificationbar_open, then
        // plap_notificationbar_close.
        touch(bottom, MotionEvent.ACTION_UP, 300, 2550);
        assertEquals(Arrays.asList("plap_torch_on", "plap_torch_off", "plap_notificationbar_open", "plap_notificationbar_close"), logged("plx"));
    }

    @Test
    public void sideSwipeStaysBehindItsGate() {
        PlasmaliteAccessibilityService accessibility = Phone.connectAccessibility();
        Phone.write("stg_m_ss", "1");
        Phone.write("stg_ss_startvib", "1");
        Phone.write("stg_ss_r_out_a", "back");
        Phone.write("stg_ss_r_out_slow_a", "back");
        start();
        View sideSwipe = sideSwipe();
        touch(sideSwipe, MotionEvent.ACTION_DOWN, 1400, 1500);
        // Seven moves, from 1380 down to 900 in 80 px steps, carry the touch 500 px inward from
        // the right edge.
        for (int x = 1380; x >= 900; x -= 80) touch(sideSwipe, MotionEvent.ACTION_MOVE, x, 1500);
        touch(sideSwipe, MotionEvent.ACTION_UP, 900, 1500);
        idle(800);
        // Even with these settings and the accessibility service connected, the swipe runs no
        // action, starts no vibration and logs no si_held_completed.
        assertTrue(shadowOf(accessibility).getGlobalActionsPerformed().isEmpty());
        assertFalse(shadowOf((Vibrator) Phone.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertFalse(logged("Plasmalite").contains("si_held_completed"));
    }

    private static void doBar(String action) {
        // The action extra travels with what=do_bar, and its pipe-separated value is passed as
        // given.
        LocalBroadcastManager.getInstance(Phone.app()).sendBroadcast(
                new Intent("control_overlay").putExtra("what", "do_bar").putExtra("action", action));
        idle(0);
    }

    @Test
    public void theRepeatBarRunsItsActionOnAStillTapAndAMovingTouchDismissesIt() {
        PlasmaliteAccessibilityService accessibility = Phone.connectAccessibility();
        Phone.write("stg_commandmode", "4");
        start();
        doBar("back|1|x");
        View bottom = strip(Gravity.BOTTOM);
        // The bar raises the bottom strip to 170 px and gives it one child view.
        assertEquals(170, params(bottom).height);
        assertEquals(1, ((ViewGroup) bottom).getChildCount());
        tap(bottom, 720, 2900);
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(accessibility).getGlobalActionsPerformed());
        // In command mode 4, a still tap runs the back action and vibrates for 5 ms.
        assertEquals(5, shadowOf((Vibrator) Phone.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        Phone.write("stg_commandmode", "1");
        // The mode is read at tap time: in mode 1 the tap logs press_back and adds no global
        // action.
        tap(bottom, 720, 2900);
        assertTrue(logged("Plasmalite").contains("press_back"));
        assertEquals(1, shadowOf(accessibility).getGlobalActionsPerformed().size());

        touch(bottom, MotionEvent.ACTION_DOWN, 720, 2900);
        // A 220 px horizontal move between down and up dismisses the bar back to 30 px, and after
        // that taps run nothing, even in mode 4.
        touch(bottom, MotionEvent.ACTION_UP, 500, 2900);
        assertEquals(30, params(bottom).height);
        Phone.write("stg_commandmode", "4");
        tap(bottom, 720, 2900);
        assertEquals(1, shadowOf(accessibility).getGlobalActionsPerformed().size());
    }

    @Test
    public void reduceBottomInTheLogShrinksTheRepeatBar() throws Exception {
        start();
        doBar("back|0|x");
        View bottom = strip(Gravity.BOTTOM);
        assertEquals(170, params(bottom).height);
        // The reader is started only after the bar is shown.
        reader = Phone.startLogReader();
        Log.i("plx", "reduce bottom");
        // The test waits for the service's reply line, then gives the height change 300 ms of
        // looper time.
        Phone.await(() -> logged("Plasmalite").contains("br: reduce_bottom_transparent"));
        idle(300);
        assertEquals(30, params(bottom).height);
    }

    @Test
    public void theRepeatBarShrinksOnUndoAndOnItsTimerWhenColoured() {
        start();
        doBar("back|0|x");
        View bottom = strip(Gravity.BOTTOM);
        assertEquals(170, params(bottom).height);
        overlay("undo_bar");
        // undo_bar shrinks the strip to 30 px and drops the bar's child within 500 ms.
        idle(500);
        assertEquals(30, params(bottom).height);
        assertEquals(0, ((ViewGroup) bottom).getChildCount());

        // With colouring on, the bar still stands after 2000 ms but is down to 30 px by 5000 ms,
        // and the strip stays attached to a window.
        Phone.write("stg_rb_colorize", "1");
        doBar("back|0|x");
        assertEquals(170, params(bottom).height);
        idle(2000);
        assertEquals(170, params(bottom).height);
        idle(3000);
        assertEquals(30, params(bottom).height);
        assertNotNull(bottom.getWindowToken());
    }
}
