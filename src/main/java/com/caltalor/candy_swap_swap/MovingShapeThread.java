/*
 * Animation loop that calls Panel.doMove about every STEP_MOVING_TIME ms while running; Panel
 * starts it in surfaceCreated and stops it with setRunning(false) and join.
 */
package com.caltalor.candy_swap_swap;

public class MovingShapeThread extends Thread {
	public static int STEP_MOVING_TIME = 15;
	/**
	 * volatile, so a false written from the UI thread ends the loop on its next check.
	 */
	private volatile boolean mRun = false;
	private Panel mPanel;

	public MovingShapeThread(Panel panel) {
		mPanel = panel;
	}

	@Override
	public void run() {
		while (mRun) {

			mPanel.doMove();
			try {
				synchronized (this) {
					sleep(STEP_MOVING_TIME);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void setRunning(boolean run) {
		this.mRun = run;
	}
}
