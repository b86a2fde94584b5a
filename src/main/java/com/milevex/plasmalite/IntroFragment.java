/*
 * Shows the running state of the core and the license or trial status, refreshed about once a
 * second while the fragment is resumed. onResume starts a Timer whose task sleeps half a second on
 * the timer thread and then posts a Runnable through the static Handler, so that all view work
 * happens on that handler's looper. onPause cancels the timer. Each pass reads flag files through
 * Stuff, reads the modification time of the .pid file, picks an active, expired, offline or
 * permission layout, and sets the visibility of the same set of views to match. The static
 * flg_lasttext carries the last chosen layout from one pass to the next.
 */
package com.milevex.plasmalite;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Date;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class IntroFragment extends Fragment {

    /**
     * Shared by all instances. onResume stores a new timer here, and onPause cancels whichever
     * timer the latest onResume stored.
     */
    static Timer myTimer;
    /**
     * Created when the class loads and bound to that thread's looper. runOnUiThread posts every
     * refresh through it, so view updates run on that looper.
     */
    static Handler handler = new Handler();
    /**
     * Last status layout shown: 0 is active, 1 is expired and 2 is offline. The starting value 9
     * matches none of them, so the first refresh always counts as a change.
     */
    static Integer flg_lasttext = 9;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public IntroFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro, container, false);

        TextView textview = (TextView) rootView.findViewById(R.id.intro_label_pplink);
        // Makes links in this label respond to taps. Without a movement method they render but do
        // nothing when tapped.
        textview.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }

    /**
     * Ends the refresh loop when the fragment leaves the foreground. cancel stops the scheduled
     * task, and purge drops it from the timer's queue.
     */
    public void onPause() {
        super.onPause();
        myTimer.cancel();
        myTimer.purge();
    }

    /**
     * Asks the user for screen overlay permission. Ok opens the system overlay settings for this
     * package with request code 1234, so the result comes back to this fragment's
     * onActivityResult. Disable writes "0" to stg_app_useoverlay. Because the dialog is
     * cancelable, it can also be dismissed with neither choice, which leaves the setting
     * unchanged.
     */
    public void showDialog_appoverlay() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    	builder.setTitle("Required Permission");
    	builder.setMessage("In order for the setting [Prevent unwanted input from swiping] to function, screen overlay permissions must be enabled.");
    	builder.setCancelable(true);
    	builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
    				Uri.parse("package:com.milevex.plasmalite"));
    			startActivityForResult(intent, 1234);

    		}
    	});
    	builder.setNegativeButton("Disable",new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			Stuff.writeToFile("stg_app_useoverlay", "0");
    		}
    	});

    	builder.show();
	}

    /**
     * A fresh Timer is made on every resume because a cancelled Timer cannot be scheduled again.
     * The first run is immediate and later runs come every 1000 ms. Each run sleeps 500 ms before
     * posting, so the views change about half a second after each tick.
     */
    public void onResume() {
        myTimer = new Timer();
        myTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                Log.i("Plasmalite", "Refresh PID");

                SystemClock.sleep(500);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Expiry is assumed until a file says otherwise. flg_showtime turns on
                        // only when a running trial has a countdown to show.
                        Boolean flg_expired = true, flg_showtime = false;

                        // Only an exact "0" in .states/.expired clears the expired flag, and any
                        // other content keeps it set. The license check below can still override
                        // this result.
                        if (Objects.equals("0", Stuff.readFromFile(".states" + File.separator + ".expired"))) {
                            flg_expired = false;
                        }

                        // The core touches .pid regularly while it is running
                        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "plasma" + File.separator + ".states");
                        File file = new File(folder, ".pid");
                        Date nowDate = new Date();
                        // Milliseconds since the core last touched .pid. File.lastModified returns
                        // 0 for a missing file, which makes this the whole epoch time, so a
                        // missing file counts as offline.
                        Long timesince_lastModeDate = nowDate.getTime() - file.lastModified();

                        // getView is null once the view has been destroyed, so a refresh that
                        // arrives after that does nothing.
                        if (getView() != null) {
                            final TextView textview_label_pcorestatus = (TextView) getView().findViewById(R.id.intro_label_pcorestatus);
                            final TextView textview_label_pplink = (TextView) getView().findViewById(R.id.intro_label_pplink);
                            final TextView textview_label_trialtime = (TextView) getView().findViewById(R.id.intro_label_trialtime);
                            final TextView textview_label_blurb = (TextView) getView().findViewById(R.id.intro_label_blurb);
                            final TextView textview_label_command_instructions = (TextView) getView().findViewById(R.id.intro_label_command_instructions);
                            final TextView textview_label_command = (TextView) getView().findViewById(R.id.intro_label_command);
                            final ImageView imageview_iv_checkmark = (ImageView) getView().findViewById(R.id.intro_iv_checkmark);
                            final ProgressBar pb_intro = (ProgressBar) getView().findViewById(R.id.intro_pb);
                            final RelativeLayout rl_main = (RelativeLayout) getView().findViewById(R.id.intro_rl_main);

                            // Storage write permission gates the whole display, because every
                            // state shown is read from files on external storage.
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                if (Stuff.isExternalStorageAvailable() && !Stuff.isExternalStorageReadOnly()) {
                                    textview_label_pcorestatus.setVisibility(View.VISIBLE);
                                    pb_intro.setVisibility(View.GONE);

                                    // Both the license file and the trial file must exist. If
                                    // either is missing, the flag from .expired stands and no
                                    // countdown is shown.
                                    if (Stuff.checkFile(".states/.licensed") && Stuff.checkFile(".states/.time_trialexpires")) {
                                        if (Stuff.convertToBoolean(Stuff.readFromFile(".states/.licensed"))) {
                                            // User has paid
                                            textview_label_trialtime.setVisibility(View.GONE);
                                            flg_expired = false;
                                        } else {
                                            // The file holds seconds since the epoch, matched
                                            // against currentTimeMillis divided by 1000. It must
                                            // contain a plain integer, because parseLong throws on
                                            // anything else.
                                            long timeExpires = Long.parseLong(Stuff.readFromFile(".states/.time_trialexpires"));
                                            // Zero marks a trial that has already ended.
                                            if (timeExpires == 0L) {
                                                // User has not paid and is currently expired
                                                flg_expired = true;
                                            } else {
                                                // User has not paid and the trial is still running
                                                long currentTime = System.currentTimeMillis() / 1000;
                                                long timeRemaining = timeExpires - currentTime;
                                                // Days are rounded up. For example, 200000 s is 2.31
                                                // days and shows as 3 days. 86400 s or less gives 1,
                                                // which falls through to the hour display. 0 s or
                                                // less gives 0 or below and marks the trial expired.
                                                int daysRemaining = (int) Math.ceil(timeRemaining / 86400.0);

                                                if (daysRemaining > 1) {
                                                    flg_showtime = true;
                                                    textview_label_trialtime.setText("Full trial expires in " + daysRemaining + " days");

                                                } else if (daysRemaining <= 0) {
                                                    flg_expired = true;
                                                } else {
                                                    flg_showtime = true;
                                                    // Hours are rounded down. For example, 50000 s is
                                                    // 13.9 hours and shows as 13 hours. Under 7200 s the
                                                    // value is 1 or 0, which shows the
                                                    // less-than-one-hour text.
                                                    int hoursRemaining = (int) Math.floor(timeRemaining / 3600.0);

                                                    if (hoursRemaining > 1) {
                                                        textview_label_trialtime.setText("Full trial expires in " + hoursRemaining + " hours");
                                                    } else {
                                                        textview_label_trialtime.setText("Full trial expires in less than 1 hour!");
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // A .pid touched within the last 3000 ms means the core is
                                    // running, and then the expiry flag chooses the active or
                                    // expired layout. An older or missing .pid chooses the offline
                                    // layout.
                                    if (textview_label_pcorestatus != null) {
                                        if (timesince_lastModeDate < 3000) {
                                            if (!flg_expired) {
                                                NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

                                                // On a switch from a different layout, the label is
                                                // hidden before its text, padding and colour change,
                                                // then made visible again at the end of this branch.
                                                if (textview_label_pcorestatus.getVisibility() == View.VISIBLE && flg_lasttext != 0) {
                                                    textview_label_pcorestatus.setVisibility(View.INVISIBLE);
                                                }

                                                flg_lasttext = 0;
                                                if (flg_showtime) {
                                                    textview_label_trialtime.setVisibility(View.VISIBLE);

                                                } else {
                                                    textview_label_trialtime.setVisibility(View.GONE);
                                                }
                                                // The active layout uses a green background and
                                                // check mark, and hides the blurb, command and link
                                                // labels.
                                                rl_main.setBackgroundResource(R.drawable.circlegradient_green);
                                                textview_label_pcorestatus.setText("PlasmaCore\nis active!");
                                                textview_label_pcorestatus.setPadding(0, 100, 0, 0);
                                                textview_label_pcorestatus.setTextColor(getResources().getColor(R.color.intro_green));
                                                textview_label_pcorestatus.setVisibility(View.VISIBLE);
                                                textview_label_blurb.setVisibility(View.GONE);
                                                textview_label_command_instructions.setVisibility(View.GONE);
                                                textview_label_command.setVisibility(View.GONE);
                                                imageview_iv_checkmark.setVisibility(View.VISIBLE);
                                                textview_label_pplink.setVisibility(View.GONE);
                                                // Removes any notification posted under id 332 once
                                                // the core is seen running.
                                                nm.cancel(332);

                                            } else {
                                                // Same hide-then-show step for a switch into the
                                                // expired layout. This layout shows the link label
                                                // and hides the check mark.
                                                if (textview_label_pcorestatus.getVisibility() == View.VISIBLE && flg_lasttext != 1) {
                                                    textview_label_pcorestatus.setVisibility(View.INVISIBLE);
                                                }

                                                flg_lasttext = 1;
                                                textview_label_trialtime.setVisibility(View.GONE);
                                                rl_main.setBackgroundResource(R.drawable.circlegradient_red);
                                                textview_label_pcorestatus.setText("Trial has expired!");
                                                textview_label_pcorestatus.setPadding(0, 100, 0, 0);
                                                textview_label_pcorestatus.setTextColor(getResources().getColor(R.color.intro_red));
                                                textview_label_pcorestatus.setVisibility(View.VISIBLE);
                                                textview_label_blurb.setVisibility(View.GONE);
                                                textview_label_command_instructions.setVisibility(View.GONE);
                                                textview_label_command.setVisibility(View.GONE);
                                                imageview_iv_checkmark.setVisibility(View.GONE);
                                                textview_label_pplink.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            textview_label_pplink.setVisibility(View.GONE);
                                            // Same hide-then-show step for a switch into the
                                            // offline layout.
                                            if (textview_label_pcorestatus.getVisibility() == View.VISIBLE && flg_lasttext != 2) {
                                                textview_label_pcorestatus.setVisibility(View.INVISIBLE);
                                            }

                                            flg_lasttext = 2;
                                            textview_label_trialtime.setVisibility(View.GONE);
                                            rl_main.setBackgroundResource(R.drawable.circlegradient_red);

                                            // The offline text is chosen by flag files. "1" in
                                            // .updating takes priority over "1" in .restarting,
                                            // and if neither holds "1" the generic offline message
                                            // is shown.
                                            if (Objects.equals("1", Stuff.readFromFile(".states" + File.separator + ".updating"))) {
                                                textview_label_pcorestatus.setText("PlasmaCore\nis updating");
                                            } else if (Objects.equals("1", Stuff.readFromFile(".states" + File.separator + ".restarting"))) {
                                                textview_label_pcorestatus.setText("PlasmaCore\nis restarting");
                                            } else {
                                                textview_label_pcorestatus.setText("PlasmaCore\nis offline, restarting,\nor not installed");
                                            }

                                            // Padding is cleared here, while the other layouts set
                                            // a 100 px top padding. The blurb and command labels
                                            // are shown only in this layout.
                                            textview_label_pcorestatus.setPadding(0, 0, 0, 0);
                                            textview_label_pcorestatus.setTextColor(Color.parseColor("#ff3700"));
                                            textview_label_pcorestatus.setVisibility(View.VISIBLE);
                                            textview_label_blurb.setVisibility(View.VISIBLE);
                                            textview_label_command_instructions.setVisibility(View.VISIBLE);
                                            textview_label_command.setVisibility(View.VISIBLE);
                                            imageview_iv_checkmark.setVisibility(View.GONE);
                                        }
                                    }

                                } else {
                                    // Reached when permission is granted but external storage is
                                    // unmounted or read-only. It shows the same message as the
                                    // permission-denied case below.
                                    pb_intro.setVisibility(View.GONE);
                                    rl_main.setBackgroundResource(R.drawable.circlegradient_red);
                                    textview_label_pcorestatus.setText("Storage Permission Required");
                                    textview_label_pcorestatus.setPadding(0, 100, 0, 0);
                                    textview_label_pcorestatus.setTextColor(getResources().getColor(R.color.intro_green));
                                    textview_label_pcorestatus.setVisibility(View.VISIBLE);
                                    textview_label_blurb.setVisibility(View.GONE);
                                    textview_label_command_instructions.setVisibility(View.GONE);
                                    textview_label_command.setVisibility(View.GONE);
                                    imageview_iv_checkmark.setVisibility(View.GONE);
                                }
                            } else {
                                // Without permission, no trial or core state is read, and the
                                // permission message is shown instead.
                                pb_intro.setVisibility(View.GONE);
                                rl_main.setBackgroundResource(R.drawable.circlegradient_red);
                                textview_label_pcorestatus.setText("Storage Permission Required");
                                textview_label_pcorestatus.setPadding(0, 100, 0, 0);
                                textview_label_pcorestatus.setTextColor(getResources().getColor(R.color.intro_green));
                                textview_label_pcorestatus.setVisibility(View.VISIBLE);
                                textview_label_blurb.setVisibility(View.GONE);
                                textview_label_command_instructions.setVisibility(View.GONE);
                                textview_label_command.setVisibility(View.GONE);
                                imageview_iv_checkmark.setVisibility(View.GONE);
                            }

                        }

                    }
                });
            }
        }, 0, 1000);
        super.onResume();
    }

    /**
     * Stands in for Activity.runOnUiThread by posting to the static handler. Unlike that method,
     * it always queues the runnable and never runs it inline.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }
}
