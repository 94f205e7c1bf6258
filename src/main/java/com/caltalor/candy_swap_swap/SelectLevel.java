/*
 * Shows the levels of one picture category as a grid of thumbnails, puts a lock on those past the
 * unlocked count, and starts a game for an unlocked level. The category and game mode arrive as
 * TYPE and MODE extras, while field size, unlocked count and number visibility come from
 * PrefsManager. The category indexes both static image tables: the small ones fill the grid and
 * the full-size row is handed to the game. The spinner handler and onStart both re-read the
 * unlocked count, push it into the shared ImageAdapter and rebind the grid so the locks redraw.
 */
package com.caltalor.candy_swap_swap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class SelectLevel extends Activity {
	private GridView gridView;
	private ImageAdapter imageAdapter;
	private TextView txtvTapLevelAdd;
	private Spinner spnFieldSize;
	private CheckBox chkNumbers;
	private RelativeLayout relativeLayout;
	
	/**
	 * Category index into the rows of both image tables, so it must be 0, 1 or 2; it stays 0 when
	 * the intent carries no extras, and the same holds for mode.
	 */
	private int type;
	private int mode;
	private int sizeField;
	private boolean displayNumber;
	
	/**
	 * Highest zero-based position that is playable; positions 0 through openLevels are open, so a
	 * value of 2 unlocks three levels.
	 */
	private int openLevels;
	/**
	 * Grid thumbnails per category, with rows of 36, 16 and 24 entries that must match the lengths
	 * in mThumbIds, because the adapter counts from mThumbIds but draws from this table; boxed
	 * Integer lets getView test an entry for null.
	 */
	private static Integer[][] mThumbLittleIds = {{
		R.drawable.zoo_1_l,	R.drawable.zoo_2_l,	R.drawable.zoo_3_l,	R.drawable.zoo_4_l,
		R.drawable.zoo_5_l,	R.drawable.zoo_6_l,	R.drawable.zoo_7_l,	R.drawable.zoo_8_l, 
		R.drawable.zoo_9_l,	R.drawable.zoo_10_l, R.drawable.zoo_11_l, R.drawable.zoo_12_l,
		R.drawable.zoo_13_l, R.drawable.zoo_14_l, R.drawable.zoo_15_l, R.drawable.zoo_16_l,
		R.drawable.zoo_17_l, R.drawable.zoo_18_l, R.drawable.zoo_19_l, R.drawable.zoo_20_l,
		R.drawable.zoo_21_l, R.drawable.zoo_22_l, R.drawable.zoo_23_l, R.drawable.zoo_24_l,
		R.drawable.zoo_25_l, R.drawable.zoo_26_l, R.drawable.zoo_27_l, R.drawable.zoo_28_l,
		R.drawable.zoo_29_l, R.drawable.zoo_30_l, R.drawable.zoo_31_l, R.drawable.zoo_32_l,
		R.drawable.zoo_33_l, R.drawable.zoo_34_l, R.drawable.zoo_35_l, R.drawable.zoo_36_l
	},{
		R.drawable.mult1_l,
		R.drawable.mult2_l,
		R.drawable.mult3_l,
		R.drawable.mult4_l,
		R.drawable.mult5_l,
		R.drawable.mult6_l,
		R.drawable.mult7_l,
		R.drawable.mult8_l,
		R.drawable.mult9_l,
		R.drawable.mult10_l,
		R.drawable.mult11_l,
		R.drawable.mult12_l,
		R.drawable.mult13_l,
		R.drawable.mult14_l,
		R.drawable.mult15_l,
		R.drawable.mult16_l
	},{//Nature
		
		R.drawable.nature_1_l,
		R.drawable.nature_2_l,
		R.drawable.nature_3_l,
		R.drawable.nature_4_l,
		R.drawable.nature_5_l,
		R.drawable.nature_6_l,
		R.drawable.nature_7_l,
		R.drawable.nature_8_l,
		R.drawable.nature_9_l,
		R.drawable.nature_10_l,
		R.drawable.nature_11_l,
		R.drawable.nature_12_l,
		R.drawable.nature_13_l,
		R.drawable.nature_14_l,
		R.drawable.nature_15_l,
		R.drawable.nature_16_l,
		R.drawable.nature_17_l,
		R.drawable.nature_18_l,
		R.drawable.nature_19_l,
		R.drawable.nature_20_l,
		R.drawable.nature_21_l,
		R.drawable.nature_22_l,
		R.drawable.nature_23_l,
		R.drawable.nature_24_l
	}};
	/**
	 * Full-size pictures per category; the whole row for the chosen category is sent with the
	 * tapped position when a game starts.
	 */
	private static int[][] mThumbIds = {{
		R.drawable.zoo_1,	R.drawable.zoo_2,	R.drawable.zoo_3,	R.drawable.zoo_4,
		R.drawable.zoo_5,	R.drawable.zoo_6,	R.drawable.zoo_7,	R.drawable.zoo_8, 
		R.drawable.zoo_9,	R.drawable.zoo_10, R.drawable.zoo_11, R.drawable.zoo_12,
		R.drawable.zoo_13, R.drawable.zoo_14, R.drawable.zoo_15, R.drawable.zoo_16,
		R.drawable.zoo_17, R.drawable.zoo_18, R.drawable.zoo_19, R.drawable.zoo_20,
		R.drawable.zoo_21, R.drawable.zoo_22, R.drawable.zoo_23, R.drawable.zoo_24,
		R.drawable.zoo_25, R.drawable.zoo_26, R.drawable.zoo_27, R.drawable.zoo_28,
		R.drawable.zoo_29, R.drawable.zoo_30, R.drawable.zoo_31, R.drawable.zoo_32,
		R.drawable.zoo_33, R.drawable.zoo_34, R.drawable.zoo_35, R.drawable.zoo_36
	},{
		R.drawable.mult1,
		R.drawable.mult2,
		R.drawable.mult3,
		R.drawable.mult4,
		R.drawable.mult5,
		R.drawable.mult6,
		R.drawable.mult7,
		R.drawable.mult8,
		R.drawable.mult9,
		R.drawable.mult10,
		R.drawable.mult11,
		R.drawable.mult12,
		R.drawable.mult13,
		R.drawable.mult14,
		R.drawable.mult15,
		R.drawable.mult16
	},{//Nature
		
		R.drawable.nature_1,
		R.drawable.nature_2,
		R.drawable.nature_3,
		R.drawable.nature_4,
		R.drawable.nature_5,
		R.drawable.nature_6,
		R.drawable.nature_7,
		R.drawable.nature_8,		
		R.drawable.nature_9,
		R.drawable.nature_10,
		R.drawable.nature_11,
		R.drawable.nature_12,
		R.drawable.nature_13,
		R.drawable.nature_14,
		R.drawable.nature_15,
		R.drawable.nature_16,
		R.drawable.nature_17,
		R.drawable.nature_18,
		R.drawable.nature_19,
		R.drawable.nature_20,
		R.drawable.nature_21,
		R.drawable.nature_22,
		R.drawable.nature_23,
		R.drawable.nature_24
	}};


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_level);
		
		relativeLayout = (RelativeLayout)findViewById(R.id.select_level_background);
		
		Bundle extra = getIntent().getExtras();
		if (extra != null){
			type = extra.getInt("TYPE");
			mode = extra.getInt("MODE");
		}
		
		// Field size is read first because the unlocked count is looked up by mode, category and
		// size together.
		sizeField = PrefsManager.getFieldSize(getApplicationContext());
		openLevels = PrefsManager.getOpenLevels(getApplicationContext(), mode, type, sizeField);
		displayNumber = PrefsManager.getVisibleNumberMode(getApplicationContext());
		
		ImageView imgvLevelsAdd = (ImageView)findViewById(R.id.imgvLevelsAdd);
		imgvLevelsAdd.setVisibility(View.INVISIBLE);
		txtvTapLevelAdd = (TextView)findViewById(R.id.txtvBackGrid);
		txtvTapLevelAdd.setVisibility(View.INVISIBLE);
		
		imageAdapter = new ImageAdapter(getApplicationContext(), openLevels, type);
		gridView = (GridView) findViewById(R.id.gridLevels);
		gridView.setAdapter(imageAdapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Same bound as the lock in getView: with openLevels 2, positions 0 to 2 start a
				// game and position 3 shows the closed-level toast.
				if(position <= openLevels){
					// Goes through LoadingScreen, which gets the activity to open under
					// ClassActivity plus the picture row, category, tapped position and mode.
					Intent intent = new Intent(SelectLevel.this, LoadingScreen.class);
					intent.putExtra("ClassActivity",Game.class);
					intent.putExtra("BITMAP",mThumbIds[type]);
					intent.putExtra("CATEGORY",type);
					intent.putExtra("POSITION",position);
					intent.putExtra("MODE",mode);
					startActivity(intent);
				}else Toast.makeText(getApplicationContext(), R.string.level_closed, Toast.LENGTH_SHORT).show();
			}
		});
		
		// Select Field Size
		spnFieldSize = (Spinner)findViewById(R.id.spnFieldSize);
		spnFieldSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Spinner entries start at field size 3, so index 0 stores 3 and index 2 stores 5.
				// The size is then re-read, and the unlocked count for that size is pushed into
				// the adapter before the grid is rebound.
				PrefsManager.setFieldSize(getApplicationContext(), spnFieldSize.getSelectedItemPosition()+3);
				sizeField = PrefsManager.getFieldSize(getApplicationContext());
				openLevels = PrefsManager.getOpenLevels(getApplicationContext(), mode, type, sizeField);
				imageAdapter.setOpenLevels(openLevels);
				imageAdapter.notifyDataSetChanged();
				gridView.setAdapter(imageAdapter);
			}
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		// Check Box Numbers
		TextView title_show_number = (TextView)findViewById(R.id.title_show_number);
		chkNumbers = (CheckBox)findViewById(R.id.checkNumbers);
		chkNumbers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only saved to preferences here; displayNumber is used just to set the box's
				// initial state.
				PrefsManager.setVisibleNumberMode(getApplicationContext(), chkNumbers.isChecked());
			}
		});

		// Reverse of the +3 mapping, so a stored size of 4 selects index 1.
		spnFieldSize.setSelection(sizeField-3);
		
		// Mode 0 hides the number option and its title; any other mode shows it with the saved
		// state.
		if(mode == 0){
			chkNumbers.setVisibility(View.INVISIBLE);
			title_show_number.setVisibility(View.INVISIBLE);
		}else {
			chkNumbers.setVisibility(View.VISIBLE);
			chkNumbers.setChecked(displayNumber);
			title_show_number.setVisibility(View.VISIBLE);
		}
		
		
	}

	/**
	 * Re-read every time the screen becomes visible, so a changed unlocked count shows on return
	 * without recreating the activity; this also restores the background removed in onStop.
	 */
	protected void onStart() {
		super.onStart();
		relativeLayout.setBackgroundResource(R.drawable.c1);
		openLevels = PrefsManager.getOpenLevels(getApplicationContext(), mode, type, sizeField);
		imageAdapter.setOpenLevels(openLevels);
		imageAdapter.notifyDataSetChanged();
		gridView.setAdapter(imageAdapter);
	}
	
	protected void onStop() {
		super.onStop();
		// Drops the background drawable while the screen is hidden; onStart sets it again.
		relativeLayout.setBackgroundDrawable(null);
	}

	/**
	 * One cell per entry in the category's full-size row. openLevels here is the adapter's own
	 * copy, so a change must go through setOpenLevels followed by notifyDataSetChanged.
	 */
	public static class ImageAdapter extends BaseAdapter {
		private Context context;
		private int type;
		private int openLevels;
		private LayoutInflater inflater;
		public ImageAdapter(Context context, int openLevels, int type) {
			this.openLevels = openLevels;
			this.type = type;
			this.context = context;
			inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mThumbIds[type].length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		
		/**
		 * Reuses a recycled cell when one is given, so the lock must be set or cleared on every
		 * call; otherwise a reused cell could keep a lock from another position. The label is
		 * one-based, so position 0 shows 1.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {					
				v = inflater.inflate(R.layout.level_item, null);             
			}
			
			if (mThumbLittleIds[type][position] != null){
				ImageView imgvLevelPicture = (ImageView)v.findViewById(R.id.imgvLevelPicture);
				imgvLevelPicture.setBackgroundResource(mThumbLittleIds[type][position]);
				ImageView imgvLockPicture = (ImageView)v.findViewById(R.id.imgvLockPicture);
				if(position > openLevels){
					imgvLockPicture.setBackgroundResource(R.drawable.lock);
				}else{
					imgvLockPicture.setBackgroundDrawable(null);
				}
				TextView txtvLevelNumber = (TextView)v.findViewById(R.id.txtvLevelNumber);
				txtvLevelNumber.setText(Integer.toString(position+1));
			}			
            return v;
		}
		public void setOpenLevels(int openLevels){
			this.openLevels = openLevels;			
		}
	}
}
