/*
 * Dialog listener base that prints Facebook and dialog errors' stack traces and ignores
 * cancellation.
 */
package com.caltalor.facebook.android;

public abstract class BaseDialogListener implements Facebook.DialogListener {
	public void onFacebookError(FacebookError e) 
	{
		e.printStackTrace();
	}
	public void onError(DialogError e) 
	{
		e.printStackTrace();
	}
	@Override
	public void onCancel() 
	{
		
	}	 
}
