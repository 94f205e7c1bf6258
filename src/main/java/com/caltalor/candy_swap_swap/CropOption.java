/*
 * Bundles a display title and icon with an Intent, all public fields.
 */
package com.caltalor.candy_swap_swap;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
