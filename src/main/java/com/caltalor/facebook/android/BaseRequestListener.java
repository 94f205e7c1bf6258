package com.caltalor.facebook.android;

import java.io.IOException;

/**
 * Errors are only printed; subclasses supply onComplete.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
	/**
	 * Failures reach no caller; they are only printed.
	 */
	public void onIOException(IOException e, final Object state) {
		e.printStackTrace();
	}
}
