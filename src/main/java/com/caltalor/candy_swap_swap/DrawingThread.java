/*
 * Runs a draw loop on its own thread: while the running flag is set, it locks the panel's surface
 * canvas, has the panel draw into it while holding the holder's lock, and posts the canvas.
 * setRunning(true) has to come before start(), because the loop ends as soon as it reads the flag
 * as false.
 */
package com.caltalor.candy_swap_swap;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Draws the fifteen panel on its surface for as long as it runs.
 */
public class DrawingThread extends Thread {
	/**
	 * Volatile, so that setRunning called from another thread is seen by the loop on its next
	 * check.
	 */
	private volatile boolean mRun = false;
	private Panel mPanel;
	private SurfaceHolder mHolder;

	public DrawingThread(Panel panel) {
		mPanel = panel;
		mHolder = panel.getHolder();
	}

	@Override
	public void run() {
		Canvas canvas;

		while (mRun) {
			canvas = null;
			try {
				canvas = mHolder.lockCanvas();
				synchronized (mHolder) {
					mPanel.doDraw(canvas);
				}
			} finally {
				if (canvas != null) {
					mHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	public void setRunning(boolean run) {
		mRun = run;
	}
}
