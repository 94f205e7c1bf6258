/*
 * Runs one puzzle level. It reads the level's picture source and indexes from the launching
 * intent, loads settings from PrefsManager, and builds a ClassicPanel or Panel board sized to the
 * screen with a running mm:ss timer, score and best time. stopTimeThread and resumeTimeThread
 * share mStartTime, elapsed, isStopGame and isPauseGame, so that time spent in the help, pause,
 * restart and win dialogs is not counted. The public showWinDialog and saveResult record a
 * finished level, and startNextLevel reloads the same board with the next picture. It also loops
 * background music, shows a banner ad and offers a feed-share dialog.
 */
package com.caltalor.candy_swap_swap;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.caltalor.facebook.android.AsyncFacebookRunner;
import com.caltalor.facebook.android.BaseDialogListener;
import com.caltalor.facebook.android.BaseRequestListener;
import com.caltalor.facebook.android.DialogError;
import com.caltalor.facebook.android.Facebook;
import com.caltalor.facebook.android.FacebookError;

public class Game extends Activity implements AdListener {

	/**
	 * Mode value that makes onCreate build a ClassicPanel; any other mode gets a Panel.
	 */
	private int CLASSIC_MODE = 0;
	/**
	 * Category whose pictures are read from file paths in bitmapPath instead of resource ids in
	 * bitmaps; initBitmap and isHasNewLevel branch on it.
	 */
	private int USER_CATEGORY = 5;

	private int START_SCORE = 0;
	private boolean isShowNumber;
	private int mode;
	private int level;
	private int category;
	private int fieldSize;
	private int score;

	/**
	 * Written by the timer task as the seconds within the current minute (0 to 59), not the total.
	 */
	private int seconds;

	/**
	 * Both arrays are indexed by level, and only one is read, depending on whether category is
	 * USER_CATEGORY.
	 */
	private int[] bitmaps;
	private String[] bitmapPath;
	/**
	 * picture is the help-dialog copy scaled from mainPicture; both are recycled on level change
	 * and in onDestroy.
	 */
	private Bitmap picture, mainPicture;
	private APanel panel;
	private Dialog winDialog, pauseDialog, helpDialog, restartDialog;
	private TextView txtvTime, txtvBestTime, txtvScore;
	
	/**
	 * mStartTime is the uptime base for the displayed time, and 0 means the timer is stopped.
	 * elapsed keeps the milliseconds counted so far while stopped. Example: stopped at 12,500 ms
	 * and resumed at uptime 100,000 gives mStartTime 87,500, so the display goes on from 00:12.
	 */
	private long mStartTime = 0, elapsed = 0;

	private AdView adView;
	private ImageView adTitle;
	
	// count time progress
	private Handler mHandler = new Handler();
	/**
	 * Computes the total whole seconds since mStartTime, splits them into minutes and seconds, and
	 * reschedules itself at the next whole second measured from start, so ticks do not drift.
	 * Example: start 10,000 and now 13,400 give 3 s, shown as 00:03, with the next run at 10,000 +
	 * 4 * 1000 = 14,000.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			long start = mStartTime;
			long millis = SystemClock.uptimeMillis() - start;
			seconds = (int) (millis / 1000);
			int minutes = seconds / 60;
			seconds = seconds % 60;

			txtvTime.setText(String.format("%02d:%02d", minutes, seconds));
			mHandler.postAtTime(this, start + (((minutes * 60) + seconds + 1) * 1000));
		}
	};

	private SharedPreferences mPrefs;
	private String APP_ID = "12345";
	private Facebook facebook = new Facebook(APP_ID);
	private AsyncFacebookRunner mAsyncRunner;

	private MediaPlayer mediaPlayer;

	/**
	 * Cached copy of the sound preference, refreshed by bindSoundButtonState and
	 * clickSoundOnOrOff. onPause, onResume and the music completion listener consult it.
	 */
	private boolean isPlayingMusic; // control sound on or off

	// stop game when finish
	private boolean isStopGame = false;

	// pause game when display pause dialog
	private boolean isPauseGame = false;

	private RelativeLayout layout;

	/*
	 * best time in seconds, negative when there is no record. Example : 01:00 -> 60s;
	 * 00:30 -> 30s; 00:05 -> 5s; 00:00 -> 0s;
	 */
	private int best_time;

	/**
	 * Shows the whole picture as a square of 3/4 of the screen width, so a 480 px wide screen
	 * gives 360 x 360. It is rebuilt for each new level because the old picture is recycled.
	 */
	private void buildHelpDialog() {
		helpDialog = new Dialog(Game.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		helpDialog.setContentView(R.layout.help_picture);
		/*
		 * help bitmap file size = 3/4 devices width
		 * */
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		picture = Bitmap.createScaledBitmap(mainPicture,
				3 * metrics.widthPixels / 4, 3 * metrics.widthPixels / 4, true);
		ImageView imgvHelpDialogPicture = (ImageView) helpDialog.findViewById(R.id.help_picture);
		imgvHelpDialogPicture.setImageBitmap(picture);

		helpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// isPauseGame must be cleared first because resumeTimeThread does nothing while it
				// is set.
				isPauseGame = false;
				resumeTimeThread();
			}
		});

		LinearLayout helpDialogLayout = (LinearLayout) helpDialog
				.findViewById(R.id.layout_help_dialog);
		helpDialogLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isPauseGame = false;
				resumeTimeThread();
				// resumeTimeThread ignores calls once mStartTime is nonzero, so this call and the
				// one in the cancel listener start the timer only once.
				helpDialog.cancel();
			}
		});
	}

	private void buildPauseDialog() {
		pauseDialog = new Dialog(Game.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		pauseDialog.setContentView(R.layout.pause_dialog);

		// show title text help player easy to remember
		TextView txtvTitle = (TextView) pauseDialog.findViewById(R.id.txtvTitleLevel);
		// category and level are 0-based, so category 0 and level 3 are shown as 1-4.
		txtvTitle.setText(getString(R.string.level_title) + " " + (category + 1) + "-" + (level + 1)); // ex: level 1-4

		ImageView imgvPauseContinue = (ImageView) pauseDialog
				.findViewById(R.id.imgvContinueGame);
		imgvPauseContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pauseDialog.cancel();
				resumeTimeThread();
			}
		});

		ImageView imgvLevels = (ImageView) pauseDialog.findViewById(R.id.imgvLevelsGame);
		imgvLevels.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopTimeThread();
				pauseDialog.cancel();
				finish();
			}
		});

		ImageView imgvSoundDialog = (ImageView) pauseDialog.findViewById(R.id.imgvSoundDialog);
		bindSoundButtonState(imgvSoundDialog);
		imgvSoundDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickSoundOnOrOff();
				bindSoundButtonState((ImageView) v);
			}
		});

		ImageView imgvMainMenuDialog = (ImageView) pauseDialog.findViewById(R.id.imgvMainMenu);
		imgvMainMenuDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopTimeThread();
				Intent intent = new Intent(Game.this, LoadingScreen.class);
				intent.putExtra("ClassActivity", MainMenu.class);
				// Reuses LoadingScreen if it is already in the back stack and clears the screens
				// above it. MainMenu.class travels under "ClassActivity" for LoadingScreen to
				// read.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				pauseDialog.cancel();
				Game.this.finish();
			}
		});

		pauseDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isPauseGame = false;
				resumeTimeThread();
			}
		});
	}

	private void buildRestartDialog() {
		restartDialog = new Dialog(Game.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		restartDialog.setContentView(R.layout.restart_dialog);

		ImageView imgvOkRestart = (ImageView) restartDialog.findViewById(R.id.imgvOkRestart);
		imgvOkRestart.setOnClickListener(new View.OnClickListener() {
			// reset panel
			@Override
			public void onClick(View v) {
				restartDialog.cancel();
				setScore(START_SCORE);
				// elapsed is reset so that the next resumeTimeThread, run by the cancel listener,
				// counts from 00:00.
				elapsed = 0;

				// Asks the panel for a random array and hands it back to sortShapes to rearrange
				// the board.
				int[] array = panel.getRandomArray();
				panel.sortShapes(array);
			}
		});

		ImageView imgvCancelRestart = (ImageView) restartDialog.findViewById(R.id.imgvCancelRestart);
		imgvCancelRestart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				restartDialog.cancel();
				isPauseGame = false;
				resumeTimeThread();
			}
		});

		restartDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isPauseGame = false;
				resumeTimeThread();
			}
		});

	}

	/**
	 * The dialog is not cancelable, so the player must pick Levels, the share button or Next. When
	 * the completed-levels count is exactly 5, the share button shows another icon and opens a
	 * store page through ACTION_VIEW. Otherwise it starts a feed share.
	 */
	private void buildWinDialog() {
		winDialog = new Dialog(Game.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		winDialog.setContentView(R.layout.win_dialog);

		ImageView imgvLevelsDialog = (ImageView) winDialog.findViewById(R.id.imgvLevels);
		imgvLevelsDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				winDialog.cancel();
				finish();
			}
		});

		ImageView imgvShareFacebook = (ImageView) winDialog.findViewById(R.id.imgvShareFacebook);
		if (PrefsManager.getCompletedLevels(getApplicationContext()) == 5) {
			imgvShareFacebook.setImageResource(R.drawable.icon_svr);
			imgvShareFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.caltalor.simplerecorder"));
					startActivity(intent);
				}
			});
		} else {
			imgvShareFacebook.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Restores a token and expiry saved in this activity's private preferences. A
					// null token or a 0 expiry means nothing was saved, and the session is left as
					// it is.
					mPrefs = getPreferences(MODE_PRIVATE);
					String access_token = mPrefs.getString("access_token", null);
					long expires = mPrefs.getLong("access_expires", 0);

					if (access_token != null) {
						facebook.setAccessToken(access_token);
					}
					if (expires != 0) {
						facebook.setAccessExpires(expires);
					}

					/*
					 * Only call authorize if the access_token has expired.
					 */
					if (!facebook.isSessionValid()) {

						// Logs in with an empty permission list. On success the new token and
						// expiry are saved for next time and the feed dialog opens. Errors and
						// cancel are ignored, and the win dialog stays open.
						facebook.authorize(Game.this, new String[] {}, new Facebook.DialogListener() {
							@Override
							public void onComplete(Bundle values) {
								SharedPreferences.Editor editor = mPrefs.edit();
								editor.putString("access_token", facebook.getAccessToken());
								editor.putLong("access_expires",
										facebook.getAccessExpires());
								editor.commit();
								showFacebookDialog();
							}

							@Override
							public void onFacebookError(FacebookError error) {
							}

							@Override
							public void onError(DialogError e) {
							}

							@Override
							public void onCancel() {
							}
						});

					} else {
						showFacebookDialog();
					}
				}
			});
		}

		ImageView imgvNext = (ImageView) winDialog.findViewById(R.id.imgvNext);
		imgvNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startNextLevel();
			}
		});

		winDialog.setCancelable(false);
	}

	/**
	 * Handles the result of the feed dialog.
	 */
	public class SampleDialogListener extends BaseDialogListener {
		/**
		 * post_id is present only when a post was made. The post is then requested through the
		 * async runner, and WallPostRequestListener logs the reply.
		 */
		@Override
		public void onComplete(Bundle values) {
			final String postId = values.getString("post_id");
			if (postId != null) {
				Log.d("Faceboo", "Dialog Success! post_id=" + postId);
				mAsyncRunner.request(postId, new WallPostRequestListener());
			} else {
				Log.d("Faceboo", "No wall post made");
			}
		}
	}

	/*
	 * Logs the response of the wall post request.
	 */
	public class WallPostRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(final String response, final Object state) {
			Log.d("Faceboo", "Got response: " + response);
		}
	}

	// change seconds to string mm:ss
	private String formatTime(int secondTime) {
		String strFormatTime = "";
		if (secondTime < 0)
			strFormatTime = "--:--";
		else {
			int minutes = secondTime / 60;
			int seconds = secondTime % 60;
			strFormatTime = String.format("%02d:%02d", minutes, seconds);
		}
		return strFormatTime;
	}

	/**
	 * With no extras, the int fields keep 0.
	 */
	private void getExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			bitmaps = extras.getIntArray("BITMAP");
			bitmapPath = extras.getStringArray("PATH");
			category = extras.getInt("CATEGORY");
			level = extras.getInt("POSITION");
			mode = extras.getInt("MODE");
		}
	}

	/**
	 * Must run after getExtras, because the best time is looked up by mode, category, fieldSize
	 * and level. It must also run after txtvScore is found, because setScore writes to it.
	 */
	private void getPrefs() {
		setScore(START_SCORE);
		fieldSize = PrefsManager.getFieldSize(getApplicationContext());
		best_time = PrefsManager.getBestTime(getApplicationContext(), mode, category, fieldSize,
				level);
		isShowNumber = PrefsManager.getVisibleNumberMode(getApplicationContext());
	}

	private void initBitmap() {
		if (category == USER_CATEGORY)
			mainPicture = BitmapFactory.decodeFile(bitmapPath[level]);
		else
			mainPicture = BitmapFactory.decodeResource(getResources(), bitmaps[level]);
	}

	/**
	 * True while level is not the last index. Example: with 10 pictures, level 8 gives true and
	 * level 9 gives false.
	 */
	private boolean isHasNewLevel() {
		boolean resp = false;
		if (category == USER_CATEGORY)
			resp =  level < (bitmapPath.length - 1);
		else
			resp =  level < (bitmaps.length - 1);
		return resp;
	}

	// resume count time
	private void resumeTimeThread() {
		// Starts only when stopped, not finished and not paused. Rebasing the start time by
		// elapsed keeps the time counted before the stop, and the first tick comes after 100 ms.
		if (mStartTime == 0 && !isStopGame && !isPauseGame) {
			mStartTime = SystemClock.uptimeMillis() - elapsed;
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(mUpdateTimeTask, 100);
		}
	}

	/**
	 * The result of the feed dialog is handled by SampleDialogListener.
	 */
	private void showFacebookDialog() {
		Bundle params = new Bundle();
		params.putString("app_id", APP_ID);
		params.putString("link", "http://goo.gl/nJol2");
		params.putString(
				"picture",
				"https://lh3.ggpht.com/3sTLtKRw9PDbh5_LyVoX93TUjkQp4Dg0K_q_chH5JfNJLrFwOFH_RjFCdXPT228NGyk=w124");
		params.putString("name", "Malaysia Election Ubah Bird");
		params.putString("caption", "Malaysia Election Ubah Bird on Android Market");
		params.putString("description", "Very exiting!! Try this puzzle game..");
		params.putString("message", "nil");

		facebook.dialog(this, "feed", params, new SampleDialogListener());
	}

	// display pause dialog
	private void showPauseDialog() {
		// The timer is stopped before isPauseGame is set, because stopTimeThread skips its work
		// while the flag is true.
		stopTimeThread();
		
		isPauseGame = true;
		
		if (pauseDialog == null)
			buildPauseDialog();
		pauseDialog.show();
	}

	/**
	 * Drawing is turned off while the bitmaps are swapped. The old bitmaps are recycled before
	 * initBitmap loads the next one, and the panel restarts with it. The help dialog is rebuilt
	 * because its picture was recycled. On the last level only a toast appears, and the win dialog
	 * stays.
	 */
	private void startNextLevel() {
		if (isHasNewLevel()) { // not last level
			// Cleared so that the resumeTimeThread call at the end can start the clock again.
			isStopGame = false;

			// not draw on screen when buffering Bitmap
			panel.setDraw(false);
			winDialog.cancel();
			level++;

			best_time = PrefsManager.getBestTime(getApplicationContext(), mode, category, fieldSize,
					level);
			txtvBestTime.setText(formatTime(best_time));

			picture.recycle();

			mainPicture.recycle();

			// init, resize, set bitmap for panel
			initBitmap();
			panel.restart(mainPicture);
			
			elapsed = 0;

			// draw on screen
			panel.setDraw(true);

			setScore(START_SCORE);

			Shape.setShowingNumber(isShowNumber);

			buildHelpDialog();

			updatePauseTitle();

			resumeTimeThread();

			AdRequest request = new AdRequest();
			adView.loadAd(request);

		} else
			Toast.makeText(getApplicationContext(), R.string.message_last_level, Toast.LENGTH_SHORT)
					.show();
	}

	// stop count time
	private void stopTimeThread() {
		// Saves the running time into elapsed and marks the timer stopped by setting mStartTime to
		// 0. It is skipped when the game is paused or finished, so a second call cannot overwrite
		// elapsed. Example: mStartTime 87,500 and now 100,000 give elapsed 12,500.
		if (!isStopGame && !isPauseGame) {
			mHandler.removeCallbacks(mUpdateTimeTask);
			elapsed = SystemClock.uptimeMillis() - mStartTime;
			mStartTime = 0;
		}
	}

	// change image to on, off
	public void bindSoundButtonState(ImageView soundButton) {
		// check sound on or off
		isPlayingMusic = PrefsManager.getSoundMode(getApplicationContext());
		if (isPlayingMusic) {
			SoundManager.setPlaying(true);
			soundButton.setImageResource(R.drawable.selector_sound_on);
		} else {
			SoundManager.setPlaying(false);
			soundButton.setImageResource(R.drawable.selector_sound_off);
		}
	}

	public void checkScore() {
		// Pads to four characters, so 7 shows as "   7".
		String strScore = String.format("%4d", score);
		txtvScore.setText(strScore);
	}

	public void clickHelpGame(View v) {
		showHelpDialog();
	}

	public void clickRestartGame(View v) {
		showRestartDialog();
	}

	// change icon when user click sound button
	public void clickSoundOnOrOff() {
		// The stored preference, not the field, decides the current state. Turning sound on also
		// plays sound 1 as feedback.
		isPlayingMusic = PrefsManager.getSoundMode(getApplicationContext());
		if (isPlayingMusic) {
			isPlayingMusic = false;
			mediaPlayer.pause();
			SoundManager.setPlaying(false);
			PrefsManager.setSoundMode(getApplicationContext(), false);
		} else {
			isPlayingMusic = true;
			mediaPlayer.start();
			SoundManager.setPlaying(true);
			PrefsManager.setSoundMode(getApplicationContext(), true);
			SoundManager.playSound(1, 1f);
		}
	}

	public int getScore() {
		return score;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result on so that a login started by authorize can finish.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the volume keys adjust the music stream during play.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		getExtras();
		setContentView(R.layout.main);

		txtvTime = (TextView) findViewById(R.id.txtvGameTime);
		txtvScore = (TextView) findViewById(R.id.txtvGameScore);

		adTitle = (ImageView) findViewById(R.id.adTitle);

		mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.sound_11);
		// Loops the track by restarting it at the end while music is enabled.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if(isPlayingMusic)
					mp.start();
			}
		});
		if (isPlayingMusic)
			mediaPlayer.start();

		initBitmap();
		getPrefs();

		// The panel width is clamped: over 800 px becomes 800, 241 to 800 is used as is, and 240
		// or less becomes 160. So 1080 gives 800, 480 gives 480 and 240 gives 160.
		if (mode == CLASSIC_MODE) {

			if (metrics.widthPixels <= 800) {
				if (metrics.widthPixels > 240)
					panel = new ClassicPanel(this, null, fieldSize, mainPicture,
							metrics.widthPixels);
				else
					panel = new ClassicPanel(this, null, fieldSize, mainPicture, 160);
			} else
				panel = new ClassicPanel(this, null, fieldSize, mainPicture, 800);
		} else
			panel = new Panel(this, null, fieldSize, isShowNumber, mainPicture);

		// A fixed id lets the restart button and the best-time title be placed BELOW the panel.
		panel.setId(100);

		// The board's layout size uses the same clamps and is square, so 1080 gives 800 x 800.
		int width = metrics.widthPixels > 800 ? 800 : metrics.widthPixels;
		width = metrics.widthPixels > 240 ? width : 160;
		int height = metrics.widthPixels > 800 ? 800 : metrics.widthPixels;
		height = metrics.widthPixels > 240 ? height : 160;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);

		RelativeLayout layout_panel = (RelativeLayout) findViewById(R.id.layout_panel);
		lp.addRule(RelativeLayout.BELOW, layout_panel.getId());
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		layout = (RelativeLayout) findViewById(R.id.gameLayout);
		layout.addView(panel, lp);

		/* Reposition restart button, board size, best time */
		ImageView imgvRestart = (ImageView) findViewById(R.id.imgvRestart);
		RelativeLayout.LayoutParams llImgvRestart = (RelativeLayout.LayoutParams) imgvRestart
				.getLayoutParams();
		llImgvRestart.addRule(RelativeLayout.BELOW, panel.getId());
		imgvRestart.setLayoutParams(llImgvRestart);

		TextView txtvRecordTitle = (TextView) findViewById(R.id.title_best_time);
		RelativeLayout.LayoutParams llTxtvRcdTitle = (RelativeLayout.LayoutParams) txtvRecordTitle
				.getLayoutParams();
		llTxtvRcdTitle.addRule(RelativeLayout.BELOW, panel.getId());
		txtvRecordTitle.setLayoutParams(llTxtvRcdTitle);

		txtvBestTime = (TextView) findViewById(R.id.best_time);
		RelativeLayout.LayoutParams llTxtvBestTime = (RelativeLayout.LayoutParams) txtvBestTime
				.getLayoutParams();
		llTxtvBestTime.addRule(RelativeLayout.BELOW, txtvRecordTitle.getId());
		txtvBestTime.setLayoutParams(llTxtvBestTime);

		txtvBestTime.setText(formatTime(best_time));

		adView = (AdView) findViewById(R.id.adView);
		adView.setAdListener(this);

		// request advertisement
		AdRequest request = new AdRequest();
		adView.loadAd(request);

		// Hidden until onReceiveAd shows it together with the ad.
		adTitle.setVisibility(View.GONE);

		mAsyncRunner = new AsyncFacebookRunner(facebook);

		// Built last because the help dialog needs mainPicture and the pause title needs category
		// and level.
		buildPauseDialog();
		buildHelpDialog();
		buildRestartDialog();
	}

	@Override
	protected void onDestroy() {

		// Detaches and destroys the ad, frees the panel and both bitmaps, and releases the player.
		layout.removeView(adView);

		adView.destroyDrawingCache();
		adView.destroy();

		panel.recycle();

		picture.recycle();

		mainPicture.recycle();

		mediaPlayer.release();
		mediaPlayer = null;

		super.onDestroy();
	}

	@Override
	public void onDismissScreen(Ad ad) {
		// A dismissed or failed ad hides both the ad view and its title.
		adView.stopLoading();
		adView.setVisibility(View.GONE);
		adTitle.setVisibility(View.GONE);
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		adView.stopLoading();
		adView.setVisibility(View.GONE);
		adTitle.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back key opens the pause dialog
			
			showPauseDialog();
			// Returning true consumes the back key, so the activity does not close.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

	@Override
	public void onPause() {
		super.onPause();

		adView.stopLoading();

		// onResume restarts the timer unless the game is paused or finished.
		stopTimeThread();

		if (isPlayingMusic)
			mediaPlayer.pause();
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onReceiveAd(Ad ad) {
		adView.setVisibility(View.VISIBLE);
		adTitle.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();

		facebook.extendAccessTokenIfNeeded(this, null);
		resumeTimeThread();

		if (isPlayingMusic)
			mediaPlayer.start();
	}

	// compare prefs time and elapsed_time
	public void saveResult() {

		// This local best_time hides the field, so the field and its label are not updated here.
		int best_time = PrefsManager.getBestTime(getApplicationContext(), mode, category,
				fieldSize, level);

		// Reads mStartTime, so it needs the running timer and must come before stopTimeThread sets
		// mStartTime to 0.
		elapsed = SystemClock.uptimeMillis() - mStartTime;
		int time = (int) (elapsed / 1000);
		/* If selected time is less than prefs best time */
		if ((best_time > time) || (best_time < 0)) {
			PrefsManager
					.setBestTime(getApplicationContext(), mode, category, fieldSize, level, time);
		}

		int levelOpen = PrefsManager.getOpenLevels(getApplicationContext(), mode, category,
				fieldSize);
		/* If condition "level < prefs levelOpen" we will not increase level open */
		if (levelOpen == level)
			PrefsManager.setOpenLevels(getApplicationContext(), mode, category, fieldSize, levelOpen + 1);
	}

	/* set score for player */
	public void setScore(int sc) {
		score = sc;
		checkScore();
	}

	/* show help dialog */
	public void showHelpDialog() {
		stopTimeThread();
		isPauseGame = true;
		helpDialog.show();
	}

	/* show restart dialog */
	public void showRestartDialog() {
		stopTimeThread();
		isPauseGame = true;
		restartDialog.show();
	}

	/*
	 * display dialog when user win; the dialog is rebuilt when the completed
	 * levels count reaches 5 or 6
	 */
	public void showWinDialog() {
		stopTimeThread();
		// Set after stopping the clock, so that later stop and resume calls do nothing until
		// startNextLevel clears it.
		isStopGame = true;

		PrefsManager.incrementCompletedLevels(getApplicationContext());

		int completedLevels = PrefsManager.getCompletedLevels(getApplicationContext());
		// The count is incremented before it is read, and the dialog is rebuilt at 5 and 6, so the
		// share button switches on at 5 and back at 6.
		if (winDialog == null || completedLevels == 5 || completedLevels == 6)
			buildWinDialog();
		winDialog.show();

		// play sound win
		SoundManager.playSound(3, 1f);
	}

	// set title text for pauseDialog
	public void updatePauseTitle() {
		// Needed because the pause dialog is built once, while level changes in startNextLevel.
		TextView txtvTitle = (TextView) pauseDialog.findViewById(R.id.txtvTitleLevel);
		if (txtvTitle != null)
			txtvTitle.setText(getString(R.string.level_title) + " " + (category + 1) + "-"
					+ (level + 1));
	}

}
