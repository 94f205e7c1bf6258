// Stand-in for the ad service's request: there is no ad network here, so nothing is asked for.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		/**
		 * Only NO_FILL, unlike the SDK's wider set.
		 */
		NO_FILL
	}
}
