/*
 * Shows the how-to-play screen: an activity that only sets the how_play layout.
 */
package com.caltalor.candy_swap_swap;

import android.app.Activity;
import android.os.Bundle;

public class HowPlay extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.how_play);
	}
}
