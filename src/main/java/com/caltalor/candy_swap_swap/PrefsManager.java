/*
 * Stores game settings and progress as key-value pairs in a single private SharedPreferences file,
 * through static getters and setters that each take a Context. Per-level best times and open-level
 * counts use keys built from the game mode, picture type and field size. Every setter writes with
 * commit(), which saves the value to disk before returning.
 */
package com.caltalor.candy_swap_swap;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {
	/**
	 * Every method reads and writes this one file, opened with MODE_PRIVATE.
	 */
	private static final String PREFS_NAME = "Puzzle_Pref";

	private static final String PLAY_SOUND_MODE = "sound_mode";
	private static final String VISIBLE_NUMBER_MODE = "visible_number_mode";
	private static final String FIELD_SIZE = "field_size";
	private static final String THNX = "thnx_dialog";
	/**
	 * Despite its name, this key holds the running count of completed levels.
	 */
	private static final String SIMPLE_RECORDER_AD = "SR_AD";

	public static void clear(Context context) {
		// Removes every stored value, including all best times and open-level counts, so each
		// getter falls back to its default afterwards.
		getPrefs(context).edit().clear().commit();
	}
	
	public static final int getBestTime(Context context, int status_game, int mode_select_picture,
			int size_game, int levelNumber) {
		// Keys look like "mode1_type2_size4_level3" for status 1, type 2, size 4, level 3; -1
		// means no time has been saved yet.
		String levelName = "mode" + status_game + "_type" + mode_select_picture
				+ "_size" + size_game + "_level" + levelNumber;

		return getPrefs(context).getInt(levelName, -1);
	}

	public static int getCompletedLevels(Context context) {
		return getPrefs(context).getInt(SIMPLE_RECORDER_AD, 0);
	}

	public static int getFieldSize(Context context) {
		// A field size of 4 is used until one is saved.
		return getPrefs(context).getInt(FIELD_SIZE, 4);
	}

	public static int getOpenLevels(Context context, int status_game,
			int mode_select_picture, int size_game) {
		// Same key as the best time but without the level suffix, e.g. "mode1_type2_size4"; 0
		// means no level is recorded as open.
		String levelName = "mode" + status_game + "_type" + mode_select_picture
				+ "_size" + size_game;
		return getPrefs(context).getInt(levelName, 0);
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getSoundMode(Context context) {
		return getPrefs(context).getBoolean(PLAY_SOUND_MODE, true);
	}

	public static boolean getThnxDialog(Context context) {
		return getPrefs(context).getBoolean(THNX, true);
	}

	public static boolean getVisibleNumberMode(Context context) {
		return getPrefs(context).getBoolean(VISIBLE_NUMBER_MODE, true);
	}

	public static void incrementCompletedLevels(Context context) {
		int num = getCompletedLevels(context);
		// Stores one more than the value just read, so the count starts at 1 on a fresh install.
		getPrefs(context).edit().putInt(SIMPLE_RECORDER_AD, num + 1).commit();
	}

	public static void setBestTime(Context context, int status_game,
			int mode_select_picture, int size_game, int levelNumber,
			int valueForSave) {

		String levelName = "mode" + status_game + "_type" + mode_select_picture
				+ "_size" + size_game + "_level" + levelNumber;
		// Overwrites any earlier time without comparing, so the caller must decide whether the new
		// value is better.
		getPrefs(context).edit().putInt(levelName, valueForSave).commit();
	}

	public static void setFieldSize(Context context, int value) {
		getPrefs(context).edit().putInt(FIELD_SIZE, value).commit();
	}

	public static void setOpenLevels(Context context, int status_game,
			int mode_select_picture, int size_game, int currenLevel) {

		String levelName = "mode" + status_game + "_type" + mode_select_picture
				+ "_size" + size_game;
		getPrefs(context).edit().putInt(levelName, currenLevel).commit();
	}

	public static void setSoundMode(Context context, boolean value) {
		getPrefs(context).edit().putBoolean(PLAY_SOUND_MODE, value).commit();
	}

	public static void setThnxDialog(Context context, boolean value) {
		getPrefs(context).edit().putBoolean(THNX, value).commit();
	}

	public static void setVisibleNumberMode(Context context, boolean value) {
		getPrefs(context).edit().putBoolean(VISIBLE_NUMBER_MODE, value).commit();
	}
}
