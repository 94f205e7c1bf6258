/*
 * Shows a spinner, then starts the activity whose Class arrives in the "ClassActivity" extra,
 * copying only the extras that target reads, and finishes itself so it leaves the back stack.
 */
package com.caltalor.candy_swap_swap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

public class LoadingScreen extends Activity {
	private final int WAIT_TIME = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_screen);
		

		findViewById(R.id.mainSpinner1).setVisibility(View.VISIBLE);
		// Posting with zero delay runs the hand-off on the main thread after onCreate returns, so
		// the spinner layout is set up first.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Intent i;
				Bundle extras = LoadingScreen.this.getIntent().getExtras();
				Class activity = (Class) extras.get("ClassActivity");

				i = new Intent(LoadingScreen.this, activity);

				// CLEAR_TOP with SINGLE_TOP returns to an existing menu instance and drops the
				// activities above it, instead of stacking a new menu.
				if (activity.equals(MainMenu.class)) {
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				} else {
					if (activity.equals(SelectLevel.class)
							||activity.equals(SelectUserLevel.class)
							) {
						i.putExtra("TYPE", extras.getInt("TYPE"));
						i.putExtra("MODE", extras.getInt("MODE"));

					} else if (activity.equals(Game.class)) {
						i.putExtra("BITMAP", extras.getIntArray("BITMAP"));
						i.putExtra("CATEGORY", extras.getInt("CATEGORY"));
						i.putExtra("POSITION", extras.getInt("POSITION"));
						i.putExtra("MODE", extras.getInt("MODE"));
						i.putExtra("PATH", extras.getStringArray("PATH"));
					}
				}

				LoadingScreen.this.startActivity(i);
				LoadingScreen.this.finish();
			}
		}, 0L);
	}

}
