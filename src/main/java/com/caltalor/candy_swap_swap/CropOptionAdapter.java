/*
 * Shows one list row per crop option, filling the row's icon view from the option's icon and its
 * name view from the option's title.
 */
package com.caltalor.candy_swap_swap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per crop app: its icon and its name.
 */
public class CropOptionAdapter extends ArrayAdapter<CropOption> {
	private LayoutInflater inflater;

	public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
		// The row layout given to the superclass is the same one getView inflates, but getView
		// fills the rows itself, so the superclass's own text binding is not used.
		super(context, R.layout.crop_selector, options);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is refilled in place, so a new row is inflated only when the list has
		// none to reuse.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.crop_selector, null);

		CropOption item = getItem(position);
		((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(item.icon);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(item.title);

		return convertView;
	}
}
