/*
 * Throwable for an error reported by Facebook, holding a message, an error type and a numeric
 * code. The message-only constructor leaves the type null and the code 0.
 */
package com.caltalor.facebook.android;

public class FacebookError extends Throwable
{
	private static final long serialVersionUID = 1L;
		private int mErrorCode = 0;
    private String mErrorType;

    public FacebookError(String message,String errorType ,int errorCode) 
    {
        super(message);
        this.mErrorType = errorType;
        this.mErrorCode = errorCode;
    }

    public FacebookError(String message) 
    {
        super(message);
    }
    public int getErrorCode() 
    {
        return this.mErrorCode;
    }
    public String getErrorType() 
    {
        return this.mErrorType;
    }

}
