/*
 * When run, calls refresh on the overlay held by its task, on whichever thread posted it.
 */
package com.solvilio.cmbsdk.mwoverlay;

class OverlayRefreshRunnable implements Runnable {

	final OverlayRefreshTask task;

	OverlayRefreshRunnable(OverlayRefreshTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.overlay.refresh();
	}
}
