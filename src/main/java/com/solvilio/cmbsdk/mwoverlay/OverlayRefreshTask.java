/*
 * MWOverlay.addOverlay schedules this task every 200 ms; each tick posts the refresh to the main
 * thread instead of running it on the timer thread.
 */
package com.solvilio.cmbsdk.mwoverlay;

import app.decoding.MainThreadRunner;

import java.util.TimerTask;

class OverlayRefreshTask extends TimerTask {

	final MWOverlay overlay;

	OverlayRefreshTask(MWOverlay overlay) {
		this.overlay = overlay;
	}

	@Override
	public void run() {
		MainThreadRunner.post(new OverlayRefreshRunnable(this));
	}
}
