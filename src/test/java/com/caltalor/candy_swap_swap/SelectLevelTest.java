/*
 * Walks the screens from New game to the level grid: main menu, loading screen, SelectMode with
 * its mode and category galleries, loading screen again, then SelectLevel. Each step is checked by
 * the class of the intent it starts. Game, user-level and this file's own tests reuse the static
 * helpers to reach a given screen. The grid tests read lock state from each cell's view and check
 * that open levels, field size and the numbers choice are stored per mode and category.
 */
package com.caltalor.candy_swap_swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** From New game through SelectMode to the level grid. */
@RunWith(RobolectricTestRunner.class)
public class SelectLevelTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Runs the loading screen that from started and gives what it starts in turn. */
	static Intent throughLoadingScreen(Activity from) {
		// The screen that was left must have started a loading screen. Idling the looper runs its
		// posted work, after which it has finished and started the real target.
		Intent loading = shadowOf(from).getNextStartedActivity();
		assertEquals(LoadingScreen.class.getName(), loading.getComponent().getClassName());
		LoadingScreen screen = Robolectric.buildActivity(LoadingScreen.class, loading).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		return shadowOf(screen).getNextStartedActivity();
	}

	static SelectMode selectMode() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.imgvNewGame).performClick();
		Intent next = throughLoadingScreen(menu);
		assertEquals(SelectMode.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SelectMode.class, next).setup().get();
	}

	/** Picks mode and category in SelectMode and opens the level grid they lead to. */
	static SelectLevel selectLevel(int mode, int category) {
		SelectMode select = selectMode();
		Gallery modes = (Gallery) select.findViewById(R.id.gallerySelectTypeGame);
		// Selecting an item in the gallery posts the selection callback, so the looper is idled
		// before the category click reads the chosen mode.
		modes.setSelection(mode);
		shadowOf(Looper.getMainLooper()).idle();
		Gallery categories = (Gallery) select.findViewById(R.id.gallerySelectTypeLevel);
		categories.performItemClick(null, category, category);
		Intent next = throughLoadingScreen(select);
		assertEquals(SelectLevel.class.getName(), next.getComponent().getClassName());
		// The chosen category and mode travel to the grid as the TYPE and MODE extras.
		assertEquals(category, next.getIntExtra("TYPE", -1));
		assertEquals(mode, next.getIntExtra("MODE", -1));
		return Robolectric.buildActivity(SelectLevel.class, next).setup().get();
	}

	private static boolean locked(GridView grid, int position) {
		// Builds a fresh cell view from the adapter, so the result follows the adapter's current
		// data rather than any view on screen.
		View cell = grid.getAdapter().getView(position, null, grid);
		View lock = cell.findViewById(R.id.imgvLockPicture);
		// A cell counts as locked only when its lock view has a background made from the lock
		// drawable. A missing background means open.
		return lock.getBackground() != null
				&& shadowOf(lock.getBackground()).getCreatedFromResId() == R.drawable.lock;
	}

	@Test
	public void newGameShowsModesAndCategories() {
		SelectMode select = selectMode();
		assertEquals(2, ((Gallery) select.findViewById(R.id.gallerySelectTypeGame)).getAdapter().getCount());
		assertEquals(3, ((Gallery) select.findViewById(R.id.gallerySelectTypeLevel)).getAdapter().getCount());
	}

	@Test
	public void categoryOpensItsGridWithLocksPastOpenLevels() {
		// A count of 2 leaves cells 0 to 2 open, so cell 2 is the last open cell and cell 3 is the
		// first locked one.
		PrefsManager.setOpenLevels(context, 1, 2, 4, 2);
		SelectLevel level = selectLevel(1, 2);
		GridView grid = (GridView) level.findViewById(R.id.gridLevels);
		assertEquals(24, grid.getAdapter().getCount());
		assertEquals(false, locked(grid, 2));
		assertEquals(true, locked(grid, 3));
	}

	@Test
	public void openLevelStartsGameAndLockedOneToasts() {
		SelectLevel level = selectLevel(0, 1);
		GridView grid = (GridView) level.findViewById(R.id.gridLevels);
		assertEquals(16, grid.getAdapter().getCount());

		// Tapping a locked cell only toasts and starts nothing.
		grid.performItemClick(null, 1, 1);
		assertEquals(level.getString(R.string.level_closed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(level).getNextStartedActivity());

		grid.performItemClick(null, 0, 0);
		Intent game = throughLoadingScreen(level);
		assertEquals(Game.class.getName(), game.getComponent().getClassName());
		// The game gets the level's 16 piece images as resource ids, plus its category, cell and
		// mode.
		assertEquals(R.drawable.mult1, game.getIntArrayExtra("BITMAP")[0]);
		assertEquals(16, game.getIntArrayExtra("BITMAP").length);
		assertEquals(1, game.getIntExtra("CATEGORY", -1));
		assertEquals(0, game.getIntExtra("POSITION", -1));
		assertEquals(0, game.getIntExtra("MODE", -1));
	}

	@Test
	public void fieldSizeAndNumbersAreStored() {
		PrefsManager.setOpenLevels(context, 1, 0, 6, 5);
		SelectLevel level = selectLevel(1, 0);
		GridView grid = (GridView) level.findViewById(R.id.gridLevels);
		assertTrue(locked(grid, 1));

		Spinner size = (Spinner) level.findViewById(R.id.spnFieldSize);
		// Spinner position 3 stores a field size of 6. The grid is looked up again, and its locks
		// now follow the open count stored for size 6, which is 5.
		size.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, PrefsManager.getFieldSize(context));
		grid = (GridView) level.findViewById(R.id.gridLevels);
		assertEquals(false, locked(grid, 5));
		assertTrue(locked(grid, 6));

		CheckBox numbers = (CheckBox) level.findViewById(R.id.checkNumbers);
		assertEquals(View.VISIBLE, numbers.getVisibility());
		// The numbers box starts checked here, and each click flips the stored numbers mode.
		numbers.performClick();
		assertEquals(false, PrefsManager.getVisibleNumberMode(context));
		numbers.performClick();
		assertEquals(true, PrefsManager.getVisibleNumberMode(context));
	}

	@Test
	public void numbersAreHiddenInClassicMode() {
		SelectLevel level = selectLevel(0, 0);
		assertEquals(View.INVISIBLE, level.findViewById(R.id.checkNumbers).getVisibility());
	}
}
