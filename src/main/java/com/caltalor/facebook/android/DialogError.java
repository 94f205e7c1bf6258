/*
 * Throwable for a failed dialog, carrying a numeric error code and the failing URL, both readable
 * only inside this package.
 */
package com.caltalor.facebook.android;

	public class DialogError extends Throwable
	{
		private static final long serialVersionUID = 1L;
	private int mErrorCode;
	private String mFailingUrl;
	public DialogError(String message, int errorCode, String failingUrl) 
	{
		super(message);
		mErrorCode = errorCode;
		mFailingUrl = failingUrl;
	}
	int getErrorCode() 
	{
		return this.mErrorCode;
	}
	String getFailingUrl() 
	{
		return this.mFailingUrl;
	}
}
