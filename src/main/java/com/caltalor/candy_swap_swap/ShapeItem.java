/*
 * Represents one board cell as a bitmap drawn at a pixel position, with an optional black
 * one-pixel outline, and tests whether touch points fall inside it. The constructor and rebind
 * take grid indices and multiply them by the shared static width, so width must be set before
 * either runs. square is the position that doDraw and the hit tests read. squareConst gets the
 * same start on construction and rebind and is not moved here.
 */
package com.caltalor.candy_swap_swap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public class ShapeItem
{
	private int color;
	public Bitmap bitmap;
	public Square square ,squareConst;
	public int number;
	/**
	 * Side length of one cell in pixels, shared by every item, used for scaling, outline size and
	 * hit bounds.
	 */
	public static int width;
	private Paint squarePaint;
	private Path path;
	private boolean isShowPath;



	public ShapeItem(int number,int x,int y,Bitmap b)
	{
		// Example: with width 80, cell (2,3) starts at pixel (160,240).
		x*=width;
		y*=width;
		this.number = number;
		square = new Square(x,y);
		squareConst = new Square(x,y);
		squarePaint = new Paint();
		initPaint();
		bitmap = b;
		isShowPath = true;
		path = new Path();

	}

	public void restart(int number,Bitmap b)
	{
		this.number = number;
		// The old bitmap is recycled, so callers must not draw it again; position is unchanged.
		bitmap.recycle();
		isShowPath = true;
		bitmap = b;
	}
	private void initPaint()
	{
		color=Color.BLACK;
		squarePaint.setColor(color);
		squarePaint.setStyle(Paint.Style.STROKE);
		squarePaint.setStrokeWidth(1);
	}

	public void setShowPath(boolean b)
	{
		isShowPath = b;
	}

	public void rebind(int number,int x,int y,Bitmap bitmap)
	{
		this.number = number;
		x*=width;
		y*=width;
		isShowPath = true;
		square.init(x,y);
		squareConst.init(x,y);
		initPaint();
		this.bitmap = bitmap;
	}
	public void destroy()
	{
		synchronized (bitmap)
		{
			bitmap.recycle();
		}
		// Nulling the paint makes doDraw skip the outline after destroy.
		squarePaint=null;
	}
	public void doDraw(Canvas canvas)
	{
		if(!bitmap.isRecycled())
			canvas.drawBitmap(bitmap,square.x,square.y,null);
		if (isShowPath)
		{
			if(squarePaint!=null)
			{
				path.reset();
				path.addRect(square.x,square.y,square.x+width,square.y+width, Path.Direction.CCW);
				canvas.drawPath(path,squarePaint);
			}
		}
	}
	public boolean isItemSelected(int x, int y)
	{
		// Strict bounds, so a point exactly on any edge is not inside.
		return x > square.x && y > square.y && x < square.x + width && y < square.y + width;
	}
	public void initCoordinates(int x, int y)
	{
		this.square.x = x;
		this.square.y = y;
	}
	/**
	 * Like isItemSelected, but the right and bottom edges count. Points at or below zero become 1,
	 * and points past ClassicPanel.realWidth become realWidth-1. A drag off the board still lands
	 * in an edge cell: x=-5 becomes 1, which is inside a cell at x=0.
	 */
	public boolean isItemChanged(int posx,int posy)
	{
		if(posx<=0)
			posx=1;
		if(posy<=0)
			posy=1;
		if(posx>ClassicPanel.realWidth)
			posx=ClassicPanel.realWidth-1;
		if(posy>ClassicPanel.realWidth)
			posy=ClassicPanel.realWidth-1;

		return posx > square.x && posy > square.y && posx <= square.x + width && posy <= square.y + width;
	}

	 

}
