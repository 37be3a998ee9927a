/*
 * Runs the search task from ZoneList on a new minimum-priority thread, so the calling thread is
 * not blocked. Each run starts a fresh thread.
 */
package com.galmelix;

import android.app.Activity;
import android.app.ProgressDialog;

class SearchThreadStarter implements Runnable {
	final ZoneList zoneList;
	final String query;
	final Activity activity;
	final ProgressDialog dialog;
	
	SearchThreadStarter(final ZoneList zoneList, final String query, final Activity activity, final ProgressDialog dialog) {
		this.zoneList = zoneList;
		this.query = query;
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void run() {
		final Thread t = new Thread(zoneList.createSearchTask(query, activity, dialog));
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
}
