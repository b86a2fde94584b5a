/*
 * Receives broadcasts and dispatches on the string extra named what, compared without regard to
 * case. A stop request is relayed inside the app as a local broadcast with action service_main.
 * The other recognised values may start MainActivity with a what extra of their own, either
 * directly or through sendToApp. Unrecognised values do nothing beyond the first log line.
 */
package com.milevex.plasmalite;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class plxReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("Plasmalite", "broadcast: " + intent.getAction() + "\n");

		// With no what extra there is nothing to dispatch on, so the method returns after logging.
		// This check also keeps the equalsIgnoreCase calls below from running on null.
		if (intent.getStringExtra("what") == null) {
			return;
		}

		if (intent.getStringExtra("what").equalsIgnoreCase("service_main_stop")) {
			Log.i("Plasmalite", "stopping main core...");
			// Sent through LocalBroadcastManager, so the relayed stop request reaches only
			// receivers registered with it in this process.
			Intent myIntent = new Intent("service_main");
			myIntent.putExtra("what","service_main_stop");	
			LocalBroadcastManager.getInstance(context).sendBroadcast(myIntent);

	    } else if (intent.getStringExtra("what").equalsIgnoreCase("check_log_perm")) {
			Log.i("Plasmalite", "checking log permissions");

	    	// MainActivity is started with app_restart_first only when the READ_LOGS check reports
	    	// the permission missing. Otherwise only the log line is written.
	    	if ( !Stuff.checkthisPermission(context, Manifest.permission.READ_LOGS) ) {
				Log.i("Plasmalite", "Grant WSS");

				Log.i("Plasmalite", "asking to restart first");
	            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
	    		Bundle bundle = new Bundle();
	            bundle.putString("what","app_restart_first");
	            launchIntent.putExtras(bundle);
	    		launchIntent.setComponent(new ComponentName("com.milevex.plasmalite", "com.milevex.plasmalite.MainActivity"));
	    		// resolveActivityInfo returns null when no activity matches the explicit
	    		// component, so the start is skipped instead of throwing.
	    		if (launchIntent != null && launchIntent.resolveActivityInfo(context.getPackageManager(), 0) != null) context.startActivity(launchIntent);
			}
	    } else if (intent.getStringExtra("what").equalsIgnoreCase("batt_alarm")) {
	    	// The battery alarm is forwarded to MainActivity only while Stuff.isCharging reports
	    	// false.
	    	if(!Stuff.isCharging(context)){sendToApp(context, "batt_alarm");}
	    } else if (intent.getStringExtra("what").equalsIgnoreCase("foundlicense")) {
	    	sendToApp(context, "foundlicense");
		}
	}

	/**
	 * Starts MainActivity by explicit package and class name, passing the given text in the what
	 * extra. The start is skipped when no matching activity resolves.
	 */
	private void sendToApp(Context context, String what){
		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		Bundle bundle = new Bundle();
        bundle.putString("what",what);
        launchIntent.putExtras(bundle);
        launchIntent.setComponent(new ComponentName("com.milevex.plasmalite", "com.milevex.plasmalite.MainActivity"));
        if (launchIntent != null && launchIntent.resolveActivityInfo(context.getPackageManager(), 0) != null) context.startActivity(launchIntent);
	}
}
