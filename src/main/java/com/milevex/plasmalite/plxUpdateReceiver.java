/*
 * For any broadcast it receives, it shows an "Updating now..." toast through Stuff.makeToast and
 * logs the request, without reading the intent.
 */
package com.milevex.plasmalite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class plxUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String messageStr = "Updating now...";
		Stuff.makeToast(context, messageStr);
		Log.i("Plasmalite", "Core update requested");
	}
}
