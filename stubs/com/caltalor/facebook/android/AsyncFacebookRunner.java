// Stand-in for the Facebook request runner: there is no Facebook server here, so every
// request answers with an error.
package com.caltalor.facebook.android;

import java.io.IOException;

public class AsyncFacebookRunner {
	private Facebook facebook;

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);
	}

	/**
	 * Fails at once on this thread; the SDK's request runs in the background.
	 */
	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(String graphPath, RequestListener listener) {
		listener.onIOException(new IOException("no Facebook server to ask for " + graphPath), null);
	}
}
