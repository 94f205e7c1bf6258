/*
 * Drives whole levels through Robolectric. Each test reaches a Game by the same clicks a player
 * makes, from the main menu through mode, category and level grid. It then moves pieces with
 * synthetic touches and checks score, clock, dialogs, sounds and stored progress. Time passes only
 * when the paused main looper is advanced, so the clock, dialog results and posted work are all
 * stepped by hand. The touch helpers assume 80-pixel cells: a four-by-four board on the 320-pixel
 * surface that play gives fifteen panels.
 */
package com.caltalor.candy_swap_swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

/** Playing a level, started from the level grid as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<Game> controller;
	private Game game;
	/**
	 * The game's board view, found by id 100. Tests reach the fifteen behaviour by casting it to
	 * Panel.
	 */
	private APanel panel;

	@Before
	public void setUp() {
		// Robolectric's media player shadow rejects data sources it has no info for, so the game's
		// music resource is registered here with a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
				"android.resource://com.caltalor.candy_swap_swap/" + R.raw.sound_11),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Taps level cell in the grid of mode and category, then runs the game it starts. */
	private Game play(int mode, int category, int cell) {
		// The PrefsManager calls in these tests take mode, category and field size (4 here) before
		// the cell. Mode 0 is classic and mode 1 is fifteen.
		SelectLevel select = SelectLevelTest.selectLevel(mode, category);
		((GridView) select.findViewById(R.id.gridLevels)).performItemClick(null, cell, cell);
		Intent start = SelectLevelTest.throughLoadingScreen(select);
		controller = Robolectric.buildActivity(Game.class, start).setup();
		game = controller.get();
		panel = (APanel) game.findViewById(100);
		// A Panel is a SurfaceView, so it gets its size only from a surface change. Emitting one
		// at 320 by 320 gives the 80-pixel cells that the touch helpers aim at.
		if (panel instanceof Panel)
			shadowOf(panel).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 320);
		return game;
	}

	/** The board in reading order; 0 is the blank in fifteen. */
	private static int[] board(int... numbers) {
		return numbers;
	}

	/** A classic board in order but for the pieces of cells a and b, which are swapped. */
	private static int[] solvedBut(int a, int b) {
		// Example: solvedBut(0, 1) gives 1, 0, 2, 3 … 15, where one swap of the first two cells
		// restores order.
		int[] board = new int[16];
		for (int i = 0; i < 16; i++)
			board[i] = i;
		int swap = board[a];
		board[a] = board[b];
		board[b] = swap;
		return board;
	}

	private void touch(int action, float x, float y) {
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Classic: drags the piece of cell (fromX, fromY) onto cell (toX, toY); cells are 80 px. */
	private void drag(int fromX, int fromY, int toX, int toY) {
		// Touches land on cell centres. For example, cell (1, 0) becomes pixel (120, 40).
		touch(MotionEvent.ACTION_DOWN, fromX * 80 + 40, fromY * 80 + 40);
		touch(MotionEvent.ACTION_MOVE, toX * 80 + 40, toY * 80 + 40);
		touch(MotionEvent.ACTION_UP, toX * 80 + 40, toY * 80 + 40);
		idle();
	}

	/** Classic: sets the first two pieces swapped and swaps them back. */
	private void winClassic() {
		panel.sortShapes(solvedBut(0, 1));
		drag(0, 0, 1, 0);
	}

	/** Fifteen: taps cell (x, y) and lets the slide finish. */
	private void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x * 80 + 40, y * 80 + 40);
		// Each doMove call steps the slide animation. Calling it directly finishes a slide without
		// a drawing thread, and 100 steps is taken as enough for any slide.
		for (int i = 0; i < 100; i++)
			((Panel) panel).doMove();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void wait(int seconds) {
		// Advances the looper's fake clock by whole seconds, which is what makes the game clock
		// tick in these tests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	private static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null unless the newest dialog is still showing, so a dialog that has already closed
		// reads as no dialog.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	private MediaPlayer music() throws Exception {
		// The player is a private field, read by reflection.
		Field player = Game.class.getDeclaredField("mediaPlayer");
		player.setAccessible(true);
		return (MediaPlayer) player.get(game);
	}

	@Test
	public void classicDragSwapsAndSolvedBoardWins() throws Exception {
		play(0, 0, 0);
		// solvedBut(0, 1) needs a single swap to be solved, so after one drag the score is 1 move.
		// The win should store one open level and a best time of 0 seconds, because no time has
		// passed.
		winClassic();

		assertEquals(1, game.getScore());
		assertTrue(MainMenuTest.soundPool().wasResourcePlayed(R.raw.click));
		assertNotNull(dialog().findViewById(R.id.imgvNext));
		assertTrue(MainMenuTest.soundPool().wasResourcePlayed(R.raw.palmas));
		assertEquals(1, PrefsManager.getOpenLevels(context, 0, 0, 4));
		assertEquals(0, PrefsManager.getBestTime(context, 0, 0, 4, 0));
	}

	@Test
	public void classicWinsOnlyWhenEveryPieceIsHome() {
		play(0, 0, 0);
		// Pieces 3 and 12 are swapped. The next two drags swap cells 0 and 1 and then swap them
		// back, leaving the board unsolved. Only the drag from cell (3, 0), index 3, onto cell (0,
		// 3), index 12, puts every piece home.
		panel.sortShapes(solvedBut(3, 12));
		drag(0, 0, 1, 0);
		drag(1, 0, 0, 0);
		assertNull(dialog());
		drag(3, 0, 0, 3);
		assertNotNull(dialog());
	}

	@Test
	public void fifteenSlidesTilesIntoBlankAndWins() {
		PrefsManager.setVisibleNumberMode(context, true);
		play(1, 1, 0);
		panel.sortShapes(board(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0, 13, 14, 15));
		// The canvas is drawn only to count its text calls; the test expects 16 with numbers on.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
		((Panel) panel).doDraw(canvas);
		assertEquals(16, shadowOf(canvas).getTextHistoryCount());

		// The blank is at (0, 3), and (1, 1) shares neither its row nor its column, so nothing
		// moves and the score stays 0. Tapping (3, 3) is in the blank's row: tiles 13, 14 and 15
		// each slide one cell left, giving a score of 3 and a solved board.
		tap(1, 1);
		assertEquals(0, game.getScore());
		tap(3, 3);
		assertEquals(3, game.getScore());
		assertNotNull(dialog().findViewById(R.id.imgvNext));
		assertEquals(1, PrefsManager.getOpenLevels(context, 1, 1, 4));
	}

	@Test
	public void fifteenMovesAlongColumnsAndHidesNumbersWhenNotChosen() {
		PrefsManager.setVisibleNumberMode(context, false);
		play(1, 0, 0);
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
		((Panel) panel).doDraw(canvas);
		assertEquals(0, shadowOf(canvas).getTextHistoryCount());

		// blank at the top of the last column
		panel.sortShapes(board(1, 2, 3, 0, 5, 6, 7, 4, 9, 10, 11, 8, 13, 14, 15, 12));
		// The blank is at (3, 0). Tapping (3, 2) moves 4 and 8 up one cell each, for a score of 2,
		// and leaves the blank at (3, 2) above 12. The next tap at (3, 3) moves 12 up, making a
		// score of 3 and a solved board.
		tap(3, 2);
		assertEquals(2, game.getScore());
		// The score text is padded on the left to four characters.
		assertEquals("   2", text(R.id.txtvGameScore));
		assertNull(dialog());
		tap(3, 3);
		assertEquals(3, game.getScore());
		assertNotNull(dialog());
	}

	@Test
	public void fifteenShuffleIsAlwaysSolvable() {
		for (int size = 3; size <= 4; size++) {
			PrefsManager.setFieldSize(context, size);
			play(1, 0, 0);
			for (int round = 0; round < 200; round++) {
				// Checks 200 shuffles for each of sides 3 and 4 against the solvability rule.
				// Inversions count pairs in reading order where the larger piece comes first,
				// leaving the blank out.
				int[] board = panel.getRandomArray();
				int inversions = 0, blankRow = 0;
				for (int i = 0; i < board.length; i++) {
					if (board[i] == 0)
						blankRow = i / size;
					for (int k = i + 1; k < board.length; k++)
						if (board[i] != 0 && board[k] != 0 && board[i] > board[k])
							inversions++;
				}
				// odd sides: even inversions; even sides: the blank's row from the bottom decides
				int parity = size % 2 == 1 ? inversions : inversions + (size - 1 - blankRow);
				assertEquals("size " + size, 0, parity % 2);
			}
		}
	}

	@Test
	public void clockRunsStopsForDialogsAndShowsBestTime() {
		// A best time of 65 seconds is shown as minutes and seconds, 01:05.
		PrefsManager.setBestTime(context, 0, 0, 4, 0, 65);
		play(0, 0, 0);
		assertEquals("01:05", text(R.id.best_time));
		wait(65);
		assertEquals("01:05", text(R.id.txtvGameTime));

		// Back opens the pause dialog. While it shows, 10 seconds pass with no change to the
		// clock, and one second after Continue the clock reads 01:06.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		wait(10);
		assertEquals("01:05", text(R.id.txtvGameTime));
		click(dialog(), R.id.imgvContinueGame);
		wait(1);
		assertEquals("01:06", text(R.id.txtvGameTime));

		// Ends the first game's lifecycle before a second one is built. A category with no stored
		// best time shows --:--.
		controller.pause().stop().destroy();
		play(0, 1, 0);
		assertEquals("--:--", text(R.id.best_time));
	}

	@Test
	public void finishSavesWholeTimeOnlyWhenFaster() {
		PrefsManager.setBestTime(context, 0, 0, 4, 0, 100);
		play(0, 0, 0);
		panel.sortShapes(solvedBut(0, 1));
		wait(65);
		drag(0, 0, 1, 0);
		// 65 seconds beats the stored 100, so it is saved. The second game's 70 seconds is slower
		// and leaves 65 in place.
		assertEquals(65, PrefsManager.getBestTime(context, 0, 0, 4, 0));

		controller.pause().stop().destroy();
		play(0, 0, 0);
		panel.sortShapes(solvedBut(0, 1));
		wait(70);
		drag(0, 0, 1, 0);
		assertEquals(65, PrefsManager.getBestTime(context, 0, 0, 4, 0));
	}

	@Test
	public void winOpensNextLevelOnlyFromTheNewestOpenOne() {
		// A stored count n leaves cells 0 through n open, as the level grid test shows, so here
		// cells 0 to 3 are open. Winning cell 1 keeps the count at 3. Winning cell 3, the newest
		// open one, raises it to 4.
		PrefsManager.setOpenLevels(context, 0, 2, 4, 3);
		play(0, 2, 1);
		winClassic();
		assertEquals(3, PrefsManager.getOpenLevels(context, 0, 2, 4));

		controller.pause().stop().destroy();
		play(0, 2, 3);
		winClassic();
		assertEquals(4, PrefsManager.getOpenLevels(context, 0, 2, 4));
	}

	@Test
	public void pauseDialogContinuesLeavesAndSwitchesSound() throws Exception {
		PrefsManager.setOpenLevels(context, 0, 1, 4, 3);
		play(0, 1, 3);
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog pause = dialog();
		// The title is 1-based: category 1, cell 3 reads Level 2-4.
		assertEquals("Level 2-4", ((TextView) pause.findViewById(R.id.txtvTitleLevel)).getText().toString());

		// Each click flips the stored sound mode, the music and the button's image together.
		click(pause, R.id.imgvSoundDialog);
		assertFalse(PrefsManager.getSoundMode(context));
		assertFalse(music().isPlaying());
		assertEquals(R.drawable.selector_sound_off,
				shadowOf(((ImageView) pause.findViewById(R.id.imgvSoundDialog)).getDrawable()).getCreatedFromResId());
		click(pause, R.id.imgvSoundDialog);
		assertTrue(PrefsManager.getSoundMode(context));
		assertTrue(music().isPlaying());

		click(pause, R.id.imgvContinueGame);
		assertFalse(pause.isShowing());

		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(dialog(), R.id.imgvMainMenu);
		// Leaving for the main menu names the target class in the ClassActivity extra of the
		// started intent and finishes the game.
		Intent menu = shadowOf(game).getNextStartedActivity();
		assertEquals(MainMenu.class, menu.getSerializableExtra("ClassActivity"));
		assertTrue(game.isFinishing());

		controller.pause().stop().destroy();
		play(0, 1, 3);
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(dialog(), R.id.imgvLevelsGame);
		assertTrue(game.isFinishing());
	}

	@Test
	public void helpShowsPictureAndTapGoesOn() {
		play(0, 0, 0);
		game.clickHelpGame(null);
		Dialog help = dialog();
		assertNotNull(((ImageView) help.findViewById(R.id.help_picture)).getDrawable());
		// While the help dialog shows, the clock stays at 00:00 through 30 seconds. It counts
		// again once a tap on the dialog's layout closes it.
		wait(30);
		assertEquals("00:00", text(R.id.txtvGameTime));
		click(help, R.id.layout_help_dialog);
		assertFalse(help.isShowing());
		wait(2);
		assertEquals("00:02", text(R.id.txtvGameTime));
	}

	@Test
	public void restartResetsScoreAndClockOrGoesOn() {
		play(0, 0, 0);
		// Cells 0 and 5 are swapped, so the drag of cell 0 onto cell 1 counts one move without
		// solving. Cancelling the restart keeps the score and the running clock: 10 seconds plus 1
		// gives 00:11. Confirming it zeroes both.
		panel.sortShapes(solvedBut(0, 5));
		drag(0, 0, 1, 0);
		wait(10);
		game.clickRestartGame(null);
		click(dialog(), R.id.imgvCancelRestart);
		wait(1);
		assertEquals("00:11", text(R.id.txtvGameTime));
		assertEquals(1, game.getScore());

		game.clickRestartGame(null);
		click(dialog(), R.id.imgvOkRestart);
		assertEquals(0, game.getScore());
		wait(1);
		assertEquals("00:01", text(R.id.txtvGameTime));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fifteenRestartKeepsTheBlankForTheSolvedPicture() {
		play(1, 0, 0);
		// The board is set twice. The second board leaves 14 and 15 apart from home only by the
		// blank at index 14, so tapping (3, 3) slides 15 left and solves it.
		panel.sortShapes(board(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0));
		panel.sortShapes(board(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 0, 15));
		tap(3, 3);
		assertNotNull(dialog());
		Bitmap screen = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		((Panel) panel).doDraw(new Canvas(screen));
		// the last piece shows on the solved picture instead of the white ground
		assertNotEquals(Color.WHITE, screen.getPixel(300, 300));
	}

	@Test
	public void afterWinLevelsNextAndLastLevel() {
		// Cells 0 to 15 are open, so cell 14's Next leads to cell 15 with the score reset. Winning
		// cell 15 stores 16, and its Next has no level left, so it toasts instead.
		PrefsManager.setOpenLevels(context, 0, 1, 4, 15);
		play(0, 1, 14);
		winClassic();
		click(dialog(), R.id.imgvNext);
		assertNull(dialog());
		assertEquals(0, game.getScore());
		winClassic();
		assertEquals(16, PrefsManager.getOpenLevels(context, 0, 1, 4));
		click(dialog(), R.id.imgvNext);
		assertEquals(game.getString(R.string.message_last_level), ShadowToast.getTextOfLatestToast());

		click(dialog(), R.id.imgvLevels);
		assertTrue(game.isFinishing());
	}

	@Test
	public void shareGoesThroughFacebookAndFifthWinLinksStore() {
		play(0, 0, 0);
		winClassic();
		// The first share stores an access token and starts no activity.
		click(dialog(), R.id.imgvShareFacebook);
		assertNotNull(game.getPreferences(Activity.MODE_PRIVATE).getString("access_token", null));
		assertNull(shadowOf(game).getNextStartedActivity());

		controller.pause().stop().destroy();
		// Brings the completed-level count up to 4 so that the next win is the fifth. The win
		// dialog's share button then shows another icon and opens a store page instead.
		for (int i = PrefsManager.getCompletedLevels(context); i < 4; i++)
			PrefsManager.incrementCompletedLevels(context);
		play(0, 0, 0);
		winClassic();
		ImageView share = (ImageView) dialog().findViewById(R.id.imgvShareFacebook);
		assertEquals(R.drawable.icon_svr, shadowOf(share.getDrawable()).getCreatedFromResId());
		share.performClick();
		Intent store = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://play.google.com/store/apps/details?id=com.caltalor.simplerecorder", store.getDataString());
	}

	@Test
	public void musicPlaysWhileSoundIsOnAndPausesWithScreen() throws Exception {
		play(0, 0, 0);
		assertTrue(music().isPlaying());
		wait(5);
		assertTrue(music().isPlaying());
		// The music follows the screen: it stops on pause and plays again on resume. With sound
		// off it does not start at all.
		controller.pause();
		assertFalse(music().isPlaying());
		controller.resume();
		assertTrue(music().isPlaying());

		controller.pause().stop().destroy();
		PrefsManager.setSoundMode(context, false);
		play(0, 0, 0);
		assertFalse(music().isPlaying());
	}

	@Test
	public void adStandInHasNoAdSoAdIsHidden() {
		play(0, 0, 0);
		// Expects both the ad view and its title to be GONE after setup.
		assertEquals(View.GONE, game.findViewById(R.id.adView).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.adTitle).getVisibility());
	}
}
