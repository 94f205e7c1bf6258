/*
 * Menu screen where the player picks a game mode from one horizontal gallery and a picture
 * category from another, then moves on through LoadingScreen. Selecting in the mode gallery only
 * records its index in gameMode. Tapping a category opens the level list with that category as
 * TYPE and the recorded mode as MODE. clickUserLevel takes the same route to the user level list
 * with TYPE 5, but only when external storage is mounted. Both galleries use image adapters whose
 * item sizes are given in dp and scaled by the display density.
 */
package com.caltalor.candy_swap_swap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class SelectMode extends Activity {
	private Gallery gallMode;
	private Gallery gallCategory;
	/**
	 * Index of the mode gallery's current selection, 0 until the listener reports one; read
	 * whenever a category or the user levels are opened.
	 */
	private int gameMode = 0;
	private RelativeLayout relativeLayout;
	
	/**
	 * Takes a View so it can serve as a click handler. The storage state must equal the mounted
	 * value exactly, so any other state, read-only included, shows the toast.
	 */
	public void clickUserLevel(View v){
		boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(isMounted){
			Intent intent = new Intent(this, LoadingScreen.class);
			intent.putExtra("ClassActivity", SelectUserLevel.class);
			intent.putExtra("MODE", gameMode);
			intent.putExtra("TYPE", 5);
			startActivity(intent);
		} else Toast.makeText(this, "SDCard is not exist", Toast.LENGTH_SHORT).show();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_type_level);
        
        relativeLayout = (RelativeLayout) findViewById(R.id.select_type_background);
		
        // Density converts the adapters' dp sizes into pixels.
        final DisplayMetrics metrics = getResources().getDisplayMetrics(); 
        final float density = metrics.density;
        
        gallMode = (Gallery) findViewById(R.id.gallerySelectTypeGame);
		gallMode.setAdapter(new ModeImageAdapter(this.getApplicationContext(), density));
		gallMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				gameMode = position;
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		
        
        gallCategory = (Gallery) findViewById(R.id.gallerySelectTypeLevel);
		gallCategory.setAdapter(new CategoryImageAdapter(this.getApplicationContext(), density));
		gallCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The category's gallery position becomes TYPE, so the gallery order must match the
			// row order of the image tables in SelectLevel.
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				Intent intent = new Intent(SelectMode.this, LoadingScreen.class);
				intent.putExtra("ClassActivity", SelectLevel.class);
				intent.putExtra("TYPE", position);
				intent.putExtra("MODE", gameMode);
				startActivity(intent);
			}
		});
    }
	protected void onStart() {
		super.onStart();
		relativeLayout.setBackgroundResource(R.drawable.c1);
	}
	protected void onStop() {
		super.onStop();
		gallMode = null;
		// Clears the background while hidden; onStart sets it again.
		relativeLayout.setBackgroundDrawable(null);
	}
    /**
     * Gallery items for the picture categories, one per entry in the gallery_icons resource array,
     * which is kept open for the adapter's lifetime.
     */
    private static class CategoryImageAdapter extends BaseAdapter
    {
        private Context mContext;
        private TypedArray mGalleryIcons;
        private float scale;
        private int mGalleryItemBackground;

        public CategoryImageAdapter(Context c, float scale)
        {
            mContext = c;
            this.scale = scale;
			
			mGalleryIcons = mContext.getResources().obtainTypedArray(R.array.gallery_icons);
			
			// Reads the item background from the styled attribute at index 0; the array is
			// recycled at once because only the resource id is kept.
			TypedArray attr = mContext.obtainStyledAttributes(R.styleable.HelloGallery);
            mGalleryItemBackground = attr.getResourceId(0, 0);
            attr.recycle();
        }

        public int getCount() { return mGalleryIcons.length(); }

        public Object getItem(int position) { return position; }

        public long getItemId(int position) { return position; }

        public View getView(int position, View convertView, ViewGroup parent) 
        {
            // Builds a new view on every call instead of reusing convertView.
            ImageView i = new ImageView(mContext);

            i.setImageResource(mGalleryIcons.getResourceId(position, 0));
            // A 250 dp square scaled by density, so at density 1.5 each item is 375 by 375 pixels;
            // the cast drops any fraction.
            final int w = (int)(250 * scale);
            final int h = (int)(250 * scale);
            i.setLayoutParams(new Gallery.LayoutParams(w, h));
            i.setScaleType(ImageView.ScaleType.FIT_XY);
            i.setBackgroundResource(mGalleryItemBackground);
            
            return i;
        }
    }
    private static class ModeImageAdapter extends BaseAdapter
    {
        private Context mContext;
        private TypedArray titleModeIcons;
        private float scale;
        int mGalleryItemBackground;

        public ModeImageAdapter(Context c, float scale)
        {
            mContext = c;
            this.scale = scale;
			
			// One mode item per entry in the title_mode_icons resource array; the gallery position
			// of an item becomes gameMode.
			titleModeIcons = mContext.getResources().obtainTypedArray(R.array.title_mode_icons);
			
			TypedArray attr = mContext.obtainStyledAttributes(R.styleable.HelloGallery);
			mGalleryItemBackground = attr.getResourceId(0, 0);
            attr.recycle();
        }

        public int getCount() { return titleModeIcons.length(); }

        public Object getItem(int position) { return position; }

        public long getItemId(int position) { return position; }

        public View getView(int position, View convertView, ViewGroup parent) 
        {
            ImageView i = new ImageView(mContext);

            i.setImageResource(titleModeIcons.getResourceId(position, 0));
            // 180 by 60 dp, so at density 2 an item is 360 by 120 pixels.
            final int w = (int)(180 * scale);
            final int h = (int)(60 * scale);
            i.setLayoutParams(new Gallery.LayoutParams(w, h));
            i.setScaleType(ImageView.ScaleType.FIT_XY);
            
            return i;
        }
    }
}
