/*
 * Timer task scheduled by DrawerActivity.startTimer. When the countdown ends without interaction,
 * it sets AppContext.IS_IDLE and sends the local broadcast com.solletia.USER_IDLE from the Timer's
 * background thread.
 */
package com.solletia.mmessanger;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.TimerTask;

class UserIdleTask extends TimerTask {

	final DrawerActivity activity;


	UserIdleTask(final DrawerActivity activity) {
		this.activity = activity;
	}


	/**
	 * During idle user timer set IS_IDLE = true
	 */
	@Override
	public void run() {
		AppContext.IS_IDLE = true;
		// broadcastIdleUser
		Intent i = new Intent();
		i.setAction("com.solletia.USER_IDLE");
		Log.d("DrawerActivity", "Sending Broadcast: com.solletia.USER_IDLE");
		LocalBroadcastManager.getInstance(AppContext.getAppContext())
				.sendBroadcast(i);
	}

}
