/*
 * Entry menu whose click handlers open other screens or external store and web pages; New Game
 * goes through LoadingScreen with SelectMode as its target. The sound on/off state lives in
 * PrefsManager, and bindSoundBtn mirrors it into SoundManager and the toggle icon. onStart sets
 * the menu images and onStop clears them, so they exist only while the activity is visible. The
 * back key shows a rating dialog until the user chooses to rate, which stores a flag so that later
 * back presses simply leave.
 */
package com.caltalor.candy_swap_swap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class MainMenu extends Activity {
	private ImageView imgvNewGame, imgvHowPlay, imgvLogo, imgvSound;
	private RelativeLayout ll;

	private boolean isShowThnxDialog;
	private Intent gameIntent;
	private String GAME_MARKET_URL = "market://details?id=com.caltalor.candy_swap_swap";
	private String FACEBOOK_PAGE_URL = "http://page.example/studio";

	// ========= functions for sound btn ==============

	private boolean isPlaySound() {

		// Read from preferences on every call, so it always reflects the last toggle.
		return PrefsManager.getSoundMode(this.getApplicationContext());

	}

	/**
	 * Called from onCreate, from onStart and after each toggle, so SoundManager's playing flag and
	 * the icon stay in step with the stored preference.
	 */
	public void bindSoundBtn() {
		// Looked up again on each call, so imgvSound is set before onStop clears its drawable.
		imgvSound = (ImageView) findViewById(R.id.imgvSoundOnOff);

		if (isPlaySound()) {
			SoundManager.setPlaying(true);
			imgvSound.setImageResource(R.drawable.selector_sound_on);
		} else {
			SoundManager.setPlaying(false);
			imgvSound.setImageResource(R.drawable.selector_sound_off);
		}

	}

	public void clickHowPlay(View v) {
		gameIntent = new Intent(this, HowPlay.class);
		startActivity(gameIntent);
	}

	public void clickNewGame(View v) {

		// LoadingScreen reads "ClassActivity", starts SelectMode and then finishes itself.
		gameIntent = new Intent(this.getApplicationContext(),
				LoadingScreen.class);
		gameIntent.putExtra("ClassActivity", SelectMode.class);
		startActivity(gameIntent);

	}

	public void clickOpenInfoGame(View v) {
		gameIntent = new Intent(this, Info.class);
		startActivity(gameIntent);
	}

	public void clickOpenZooPuzzle(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri
				.parse("market://details?id=com.k2levin.MalaysiaElectionUbahBird"));
		startActivity(i);
	}

	public void clickOpenSimpleRecorder(View v){
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri
				.parse("market://details?id=com.caltalor.ubah_puzzle"));
		startActivity(i);
	}
	/**
	 * Flips the stored mode. Sound 1 plays only when turning sound on, and only after
	 * setPlaying(true), so the click is heard. bindSoundBtn then swaps the icon.
	 */
	public void clickSoundOnOrOff(View v) {
		if (isPlaySound()) {
			SoundManager.setPlaying(false);

			PrefsManager.setSoundMode(this.getApplicationContext(), false);
		}

		else {
			SoundManager.setPlaying(true);

			PrefsManager.setSoundMode(this.getApplicationContext(), true);
			SoundManager.playSound(1, 1);
		}
		bindSoundBtn();
	}

	public void clickToFacebook(View v) {

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(FACEBOOK_PAGE_URL));
		startActivity(i);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.entry);

		// bind background
		ll = (RelativeLayout) findViewById(R.id.entry_background);

		// bind button
		imgvNewGame = (ImageView) findViewById(R.id.imgvNewGame);
		imgvHowPlay = (ImageView) findViewById(R.id.imgvHowPlay);
		imgvLogo = (ImageView) findViewById(R.id.imgvLogo);

		// Read once here. After "rate now", both this field and the stored preference are cleared.
		isShowThnxDialog = PrefsManager.getThnxDialog(this
				.getApplicationContext());

		bindSoundBtn();

		// load and init sounds
		SoundManager.getInstance();
		// The SoundManager instance and its context are set up before loadSounds runs.
		SoundManager.initSounds(getApplicationContext());
		SoundManager.loadSounds();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = false;

		switch (keyCode) {

		// Back is always consumed. While the flag is set, the dialog replaces the default back
		// action.
		case KeyEvent.KEYCODE_BACK:

			if (isShowThnxDialog)
				showThnxDialog();

			else
				super.onBackPressed();
			consume = true;
			break;

		default:

			consume = super.onKeyDown(keyCode, event);
			break;
		}

		return consume;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStart() {
		super.onStart();

		// set image resources
		imgvNewGame.setImageResource(R.drawable.selector_imgv_newgame);
		// These images are set on every start because onStop clears them.
		imgvHowPlay.setImageResource(R.drawable.selector_how_play);

		imgvLogo.setImageResource(R.drawable.logo_black);
		ll.setBackgroundResource(R.drawable.c1);

		bindSoundBtn();

	}

	@Override
	protected void onStop() {
		super.onStop();

		gameIntent = null;

		// Dropping the drawables while hidden lets their bitmaps be released; onStart restores
		// them.
		imgvNewGame.setImageDrawable(null);
		imgvHowPlay.setImageDrawable(null);
		imgvLogo.setImageDrawable(null);
		imgvSound.setImageDrawable(null);
		ll.setBackgroundDrawable(null);
	}

	public void showThnxDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog closes only through one of its two buttons.
		builder.setMessage(R.string.question_rate)
				.setCancelable(false)
				.setPositiveButton(R.string.rate_now,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Opens the game's store page and stores the flag as false, so
								// later back presses leave the menu directly.
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(GAME_MARKET_URL));
								startActivity(i);
								isShowThnxDialog = false;
								PrefsManager.setThnxDialog(
										MainMenu.this.getApplicationContext(),
										false);
								dialog.cancel();
							}
						})
				.setNegativeButton(R.string.rate_later,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Finishes the menu without changing the flag, so the dialog
								// appears again on the next back press from a new menu.
								MainMenu.this.finish();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
