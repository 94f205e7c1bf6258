/*
 * Starts the main menu the way the launcher does and checks what it shows at start. It also covers
 * the sound toggle and the clicks that lead elsewhere: how-to-play, info and its return, outside
 * pages, and the rate question that back raises until the player has answered yes. The sound pool
 * is read from SoundManager's static field, so other test classes use soundPool to check which
 * sounds played.
 */
package com.caltalor.candy_swap_swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;

/** The main menu as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	static ShadowSoundPool soundPool() throws Exception {
		// The pool is a static field, so it is read from a null instance.
		Field pool = SoundManager.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		return shadowOf((SoundPool) pool.get(null));
	}

	private MainMenu menu() {
		return Robolectric.buildActivity(MainMenu.class).setup().get();
	}

	private static int shownImage(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startShowsMenuAndLoadsSounds() throws Exception {
		MainMenu menu = menu();

		assertEquals(R.drawable.c1,
				shadowOf(menu.findViewById(R.id.entry_background).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.logo_black, shownImage((ImageView) menu.findViewById(R.id.imgvLogo)));
		assertEquals(R.drawable.selector_imgv_newgame, shownImage((ImageView) menu.findViewById(R.id.imgvNewGame)));
		assertEquals(R.drawable.selector_how_play, shownImage((ImageView) menu.findViewById(R.id.imgvHowPlay)));
		assertEquals(R.drawable.selector_sound_on, shownImage((ImageView) menu.findViewById(R.id.imgvSoundOnOff)));

		// Sound ids 1, 2 and 3 should map to the click, winner and applause resources, and all are
		// loaded by the time the menu is set up.
		SoundManager.playSound(1, 1f);
		SoundManager.playSound(2, 1f);
		SoundManager.playSound(3, 1f);
		assertTrue(soundPool().wasResourcePlayed(R.raw.click));
		assertTrue(soundPool().wasResourcePlayed(R.raw.winner));
		assertTrue(soundPool().wasResourcePlayed(R.raw.palmas));
	}

	@Test
	public void startShowsStoredSoundOff() {
		PrefsManager.setSoundMode(RuntimeEnvironment.getApplication(), false);
		MainMenu menu = menu();
		assertEquals(R.drawable.selector_sound_off, shownImage((ImageView) menu.findViewById(R.id.imgvSoundOnOff)));
	}

	@Test
	public void soundButtonFlipsStoredModeAndClicksWhenTurnedOn() throws Exception {
		MainMenu menu = menu();
		ImageView sound = (ImageView) menu.findViewById(R.id.imgvSoundOnOff);

		// Turning sound off should silence playSound. Turning it back on is expected to play a
		// click itself, which is what the final check sees.
		sound.performClick();
		assertFalse(PrefsManager.getSoundMode(menu));
		assertEquals(R.drawable.selector_sound_off, shownImage(sound));
		SoundManager.playSound(1, 1f);
		assertFalse(soundPool().wasResourcePlayed(R.raw.click));

		sound.performClick();
		assertTrue(PrefsManager.getSoundMode(menu));
		assertEquals(R.drawable.selector_sound_on, shownImage(sound));
		assertTrue(soundPool().wasResourcePlayed(R.raw.click));
	}

	@Test
	public void howToPlayOpens() {
		MainMenu menu = menu();
		menu.findViewById(R.id.imgvHowPlay).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(HowPlay.class.getName(), next.getComponent().getClassName());
		// Building the started intent's activity checks that how-to-play sets up without error.
		Robolectric.buildActivity(HowPlay.class, next).setup();
	}

	@Test
	public void infoOpensAndItsOkReturnsToMenu() {
		MainMenu menu = menu();
		menu.clickOpenInfoGame(null);
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(Info.class.getName(), next.getComponent().getClassName());

		Info info = Robolectric.buildActivity(Info.class, next).setup().get();
		// OK on the info screen starts the main menu and finishes info.
		info.findViewById(R.id.ok_info).performClick();
		assertEquals(MainMenu.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		assertTrue(info.isFinishing());
	}

	@Test
	public void linksOpenTheirAddresses() {
		MainMenu menu = menu();
		// Each click starts a VIEW intent. The shadow hands them back newest first, so the
		// expected order is the reverse of the clicks.
		menu.clickOpenZooPuzzle(null);
		menu.clickOpenSimpleRecorder(null);
		menu.clickToFacebook(null);
		// the newest start comes first
		String[] expected = { "http://page.example/studio", "market://details?id=com.caltalor.ubah_puzzle",
				"market://details?id=com.k2levin.MalaysiaElectionUbahBird" };
		for (String address : expected) {
			Intent view = shadowOf(menu).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(address, view.getDataString());
		}
	}

	@Test
	public void backAsksToRateUntilRated() {
		MainMenu menu = menu();
		// The first back press is consumed: it raises the rate question and does not finish.
		assertTrue(menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.question_rate), shadowOf(rate).getMessage().toString());
		assertFalse(menu.isFinishing());

		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Yes opens the app's store entry and clears the stored ask-again flag.
		Intent market = shadowOf(menu).getNextStartedActivity();
		assertEquals("market://details?id=com.caltalor.candy_swap_swap", market.getDataString());
		assertFalse(PrefsManager.getThnxDialog(menu));

		// The reset clears the dialog shadow's record, so that a null below means the second menu
		// raised no question and finished at once.
		ShadowAlertDialog.reset();
		MainMenu again = menu();
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(again.isFinishing());
	}

	@Test
	public void rateLaterClosesMenu() {
		MainMenu menu = menu();
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Later finishes the menu but leaves the flag set, so the question comes back next time.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.isFinishing());
		assertTrue(PrefsManager.getThnxDialog(menu));
	}
}
