/*
 * Declares what a puzzle panel drawn on a SurfaceView must provide: random arrangements,
 * rebuilding or restarting from a picture, freeing resources, toggling drawing and reordering
 * pieces from an array.
 */
package com.caltalor.candy_swap_swap;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;

public abstract class APanel extends SurfaceView  {

    public APanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract int[] getRandomArray();

    public abstract void rebuild(Bitmap aBitmap);

    public abstract void recycle();

    public abstract void restart(Bitmap aBitmap);

    public abstract void setDraw(boolean visible);

    public abstract void sortShapes(int[] nextArray);

}
