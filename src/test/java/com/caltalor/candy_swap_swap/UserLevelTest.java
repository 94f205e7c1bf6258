/*
 * Covers levels built from the player's own pictures. These live in a folder that SelectUserLevel
 * holds in a static field, with 70-pixel thumbnails under sml/ on external storage. Pictures come
 * from the camera or the gallery and then pass through a crop app found by its intent filter. Each
 * external app is played by answer, which writes a picture where asked and returns OK. Best times
 * for this category are kept by list position, so adding or deleting a picture shifts them. Each
 * test starts with storage mounted and the folder emptied.
 */
package com.caltalor.candy_swap_swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** The user's own pictures, from SelectMode's user-levels button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserLevelTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private SelectUserLevel levels;

	@Before
	public void setUp() {
		// SelectMode refuses user levels unless external storage reads as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
				"android.resource://com.caltalor.candy_swap_swap/" + R.raw.sound_11),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		folder().mkdirs();
		// Robolectric resets preferences between tests but not files, so old pictures are removed
		// here.
		for (File old : folder().listFiles())
			old.delete();
	}

	/** The folder SelectUserLevel keeps its pictures in. */
	private static File folder() {
		try {
			Field path = SelectUserLevel.class.getDeclaredField("absolutePathToBigImages");
			path.setAccessible(true);
			return new File((String) path.get(null));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The thumbnail of a picture, in sml/ below the folder in this test's external storage. */
	private static File thumbnail(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.caltalor.games.puzzle/sml/" + name);
	}

	private static void jpeg(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		// A solid 120 by 90 picture, wider than it is tall, so a square thumbnail has to scale it
		// both ways.
		Bitmap picture = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private SelectUserLevel open() {
		SelectMode select = SelectLevelTest.selectMode();
		select.clickUserLevel(null);
		Intent next = SelectLevelTest.throughLoadingScreen(select);
		assertEquals(SelectUserLevel.class.getName(), next.getComponent().getClassName());
		levels = Robolectric.buildActivity(SelectUserLevel.class, next).setup().get();
		return levels;
	}

	private GridView grid() {
		return (GridView) levels.findViewById(R.id.gridLevels);
	}

	private static ComponentName cropApp(String name) {
		// Registers an activity that matches the crop action for any image type in the default
		// category, so a query for crop apps finds it. The returned name lets tests check which
		// app was started.
		ComponentName app = new ComponentName("org.example." + name, "org.example." + name + ".Crop");
		IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filter.addDataType("image/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
		return app;
	}

	/** Plays the app that levels started for a result: writes a picture to its output, answers OK. */
	private Intent answer(Intent data) throws Exception {
		Intent started = shadowOf(levels).getNextStartedActivity();
		// Where the started intent asks for output, a blue JPEG is written there, the way a camera
		// or crop app would. The result is then delivered, and the looper is idled so that
		// SelectUserLevel handles it before the test reads anything.
		Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (output != null)
			jpeg(new File(output.getPath()), Color.BLUE);
		shadowOf(levels).receiveResult(started, Activity.RESULT_OK, data);
		idle();
		return started;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String[] pathsOfTap(int position) {
		// Tapping a cell goes through the loading screen. The PATH extra carries every user
		// picture in grid order.
		grid().performItemClick(null, position, position);
		return SelectLevelTest.throughLoadingScreen(levels).getStringArrayExtra("PATH");
	}

	@Test
	public void listsPicturesNewestNameFirstWithThumbnails() throws Exception {
		jpeg(new File(folder(), "level2_100.jpg"), Color.RED);
		jpeg(new File(folder(), "level2_300.jpeg"), Color.GREEN);
		jpeg(new File(folder(), "level2_200.jpg"), Color.YELLOW);
		// Only .jpg and .jpeg files should be listed, so the text file is left out.
		new File(folder(), "notes.txt").createNewFile();
		open();

		assertEquals(3, grid().getAdapter().getCount());
		assertEquals(View.INVISIBLE, levels.findViewById(R.id.txtvBackGrid).getVisibility());
		// Grid order is by name, descending: level2_300, level2_200, level2_100. Each thumbnail is
		// 70 by 70 whatever the picture's shape.
		String[] names = { "level2_300.jpeg", "level2_200.jpg", "level2_100.jpg" };
		String[] paths = pathsOfTap(0);
		for (int i = 0; i < names.length; i++) {
			assertEquals(new File(folder(), names[i]).getPath(), new File(paths[i]).getPath());
			Bitmap small = BitmapFactory.decodeFile(thumbnail(names[i]).getPath());
			assertEquals(70, small.getWidth());
			assertEquals(70, small.getHeight());
		}
	}

	@Test
	public void emptyFolderShowsTapToAddWhichOpensTheAddDialog() {
		open();
		assertEquals(0, grid().getAdapter().getCount());
		TextView tapToAdd = (TextView) levels.findViewById(R.id.txtvBackGrid);
		assertEquals(View.VISIBLE, tapToAdd.getVisibility());
		tapToAdd.performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void storageNotMountedToastsAndStays() {
		SelectMode select = SelectLevelTest.selectMode();
		// Storage is unmounted only after SelectMode is built, so the refusal happens at the
		// click: a toast and no started activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select.clickUserLevel(null);
		assertNull(shadowOf(select).getNextStartedActivity());
		assertEquals("SDCard is not exist", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraAndOneCropAppAddLevelAndShiftBestTimes() throws Exception {
		jpeg(new File(folder(), "a.jpg"), Color.RED);
		// Best times are set at cell 0 for two sizes, in category 5, the category user levels use.
		PrefsManager.setBestTime(context, 0, 5, 4, 0, 42);
		PrefsManager.setBestTime(context, 1, 5, 8, 0, 7);
		ComponentName crop = cropApp("crop");
		open();

		levels.findViewById(R.id.imgvLevelsAdd).performClick();
		// Item 0 of the add dialog is the camera. Its photo goes to the EXTRA_OUTPUT path.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = answer(new Intent());
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());

		// With one crop app it is started directly by component, with no choice shown. Afterwards
		// the camera photo is deleted and the new picture takes position 0. Every best time moves
		// up one cell, leaving cell 0 at -1.
		Intent cropped = answer(new Intent());
		assertEquals(crop, cropped.getComponent());
		assertEquals("Level added", ShadowToast.getTextOfLatestToast());
		assertFalse(photo.exists());
		assertEquals(2, grid().getAdapter().getCount());
		assertEquals(-1, PrefsManager.getBestTime(context, 0, 5, 4, 0));
		assertEquals(42, PrefsManager.getBestTime(context, 0, 5, 4, 1));
		assertEquals(7, PrefsManager.getBestTime(context, 1, 5, 8, 1));
		assertTrue(new File(pathsOfTap(0)[0]).getName().startsWith("level2_"));
	}

	@Test
	public void galleryAndAChoiceOfCropApps() throws Exception {
		cropApp("first");
		ComponentName second = cropApp("second");
		open();
		File picked = new File(context.getCacheDir(), "picked.jpg");
		jpeg(picked, Color.GREEN);

		levels.findViewById(R.id.imgvLevelsAdd).performClick();
		// Item 1 is the gallery, reached through a chooser. The picked file comes back as the
		// result's data.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = answer(new Intent().setData(Uri.fromFile(picked)));
		assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());

		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter apps = choice.getListView().getAdapter();
		// Two crop apps bring up a choice list with one CropOptionAdapter row per app. Row 1
		// should name the second app's package, and picking it starts that app.
		assertEquals(2, apps.getCount());
		TextView name = (TextView) apps.getView(1, null, choice.getListView()).findViewById(R.id.tv_name);
		assertEquals("org.example.second", name.getText().toString());
		shadowOf(choice).clickOnItem(1);
		Intent cropped = answer(new Intent());
		assertEquals(second, cropped.getComponent());
		assertEquals(1, grid().getAdapter().getCount());
		// A picture picked from the gallery is kept, unlike the camera's photo.
		assertTrue(picked.exists());
		assertEquals("Level added", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noCropAppToasts() throws Exception {
		open();
		levels.findViewById(R.id.imgvLevelsAdd).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The camera answers, but with no crop app registered the flow stops with a toast and
		// starts nothing more.
		answer(new Intent());
		assertEquals("Can not find image crop app", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(levels).getNextStartedActivity());
	}

	@Test
	public void longPressDeletesPictureAndShiftsBestTimesBack() throws Exception {
		jpeg(new File(folder(), "c.jpg"), Color.RED);
		jpeg(new File(folder(), "b.jpg"), Color.GREEN);
		jpeg(new File(folder(), "a.jpg"), Color.YELLOW);
		PrefsManager.setBestTime(context, 0, 5, 4, 0, 10);
		PrefsManager.setBestTime(context, 0, 5, 4, 1, 20);
		PrefsManager.setBestTime(context, 0, 5, 4, 2, 30);
		open();

		// In descending order the grid holds c, b, a, so position 1 is b.jpg. The best times after
		// it move down one cell: 30 goes from cell 2 to cell 1, and cell 2 becomes -1.
		grid().getOnItemLongClickListener().onItemLongClick(grid(), null, 1, 1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertFalse(new File(folder(), "b.jpg").exists());
		assertTrue(thumbnail("a.jpg").exists());
		assertFalse(thumbnail("b.jpg").exists());
		assertEquals(2, grid().getAdapter().getCount());
		assertEquals(10, PrefsManager.getBestTime(context, 0, 5, 4, 0));
		assertEquals(30, PrefsManager.getBestTime(context, 0, 5, 4, 1));
		assertEquals(-1, PrefsManager.getBestTime(context, 0, 5, 4, 2));
	}

	@Test
	public void tapPlaysPictureAndNextWalksTheUserPictures() throws Exception {
		jpeg(new File(folder(), "b.jpg"), Color.RED);
		jpeg(new File(folder(), "a.jpg"), Color.GREEN);
		open();
		grid().performItemClick(null, 0, 0);
		Intent start = SelectLevelTest.throughLoadingScreen(levels);
		assertEquals(Game.class.getName(), start.getComponent().getClassName());
		// Both pictures are passed along. Next walks through them by position, so the pause title
		// after the first win is Level 6-2, category 5 shown 1-based. The second Next runs past
		// the last picture and toasts.
		assertEquals(5, start.getIntExtra("CATEGORY", -1));
		assertEquals(0, start.getIntExtra("POSITION", -1));
		assertEquals(2, start.getStringArrayExtra("PATH").length);

		Game game = Robolectric.buildActivity(Game.class, start).setup().get();
		winThenNext(game);
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog pause = ShadowDialog.getLatestDialog();
		assertEquals("Level 6-2", ((TextView) pause.findViewById(R.id.txtvTitleLevel)).getText().toString());
		pause.findViewById(R.id.imgvContinueGame).performClick();
		idle();

		winThenNext(game);
		assertEquals(game.getString(R.string.message_last_level), ShadowToast.getTextOfLatestToast());
	}

	/** Puts every piece home, lets go, then taps Next on the win dialog. */
	private static void winThenNext(Game game) {
		APanel panel = (APanel) game.findViewById(100);
		// The solved board is every piece in its own cell, 0 to 15.
		int[] solved = new int[16];
		for (int i = 0; i < solved.length; i++)
			solved[i] = i;
		panel.sortShapes(solved);
		// Only the lift is sent. The test expects that to be enough for the win check to run and
		// the win dialog to show.
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.imgvNext).performClick();
		idle();
	}
}
