package com.caltalor.candy_swap_swap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/******************************************************
 * Square piece of the picture that can move on the field.
 *
 */

public class Shape {

    /**
     *  Square side length (synchronize size with cell).
     */
    public static int width;

    /**
     * Step of movement
     * The time when the object goes from edge to edge
     */
    private static int STEP_MOVING = 4, ALL_MOVING_TIME = 200;



    private static boolean isShowNumber=false;

    /**
     * Property: the state of motion,
     * the color of frame, the number color,
     * the paints, the number,
     * flag whether to draw the frame.
     */
    public boolean isMoving = false;

    private int color, numberColor;

    private Paint squarePaint, numberPaint;

    public int number;//0 for the empty cell
    
    private boolean isShowPath;

    public Bitmap bitmap;

    private Path path;

    public Square square, endSquare;


    /**
     * Class constructor
     * @param n - The picture number, which is the object
     * @param x - Coordinate x in the cellular organization
     * @param y - Coordinate y in the cellular organization
     * @param b - Pattern
     */
    public Shape( int n, int x, int y, Bitmap b) {
        int tx=x*width;
        int ty=y*width;

        square=new Square(tx,ty);
        endSquare=new Square(tx,ty);

        number=n;
        isShowPath = true;

        initPaint();

        bitmap=b;

        // Step size is the cell width divided by the number of frames in ALL_MOVING_TIME; for
        // example, width 120 with a 20 ms frame gives 10 frames and 12 px per frame. It is static,
        // so every Shape shares the value set by the newest one.
        STEP_MOVING = width / (ALL_MOVING_TIME / MovingShapeThread.STEP_MOVING_TIME);
        path = new Path();
    }


    /**
     * Check x
     * @return False - if the object has reached its x-coordinate
     */
    private boolean checkX() {
        int distance = endSquare.x - square.x;

        // When the remaining distance is less than one step, the shape snaps to the target so it
        // never overshoots or moves back and forth.
        if ( Math.abs(distance) - STEP_MOVING < 0) {
            square.x = endSquare.x;

            return false;
        }

        if ( distance > 0 ) {
            square.x += STEP_MOVING;
            return true;
        }
        else
            if ( distance < 0 ) {
                square.x -= STEP_MOVING;
                return true;
            }

        return false;
    }


    /**
     * Check y
     * @return False - if the object has reached the coordinates of y
     */
    private boolean checkY() {
        int distance = endSquare.y - square.y;

        if ( Math.abs(distance) - STEP_MOVING < 0) {
            square.y = endSquare.y;

            return false;
        }


        if ( distance > 0 ) {
            square.y += STEP_MOVING;
            return true;
        } 
        else
            if ( distance < 0 ) {
                square.y -= STEP_MOVING;
                return true;
            }

        return false;
    }


    /**
     * Initial drawing tools
     */
    private void initPaint() {
        squarePaint = new Paint();

        // Number 0 is the empty cell, so its frame, number and shadow are made invisible.
        color = number != 0 ? Color.BLACK : Color.TRANSPARENT;

        squarePaint.setColor(color);
        squarePaint.setStyle(Paint.Style.STROKE);
        squarePaint.setStrokeWidth(1);

        numberPaint = new Paint();

        numberColor = number != 0 ? Color.WHITE : Color.TRANSPARENT;

        numberPaint.setColor(numberColor);
        numberPaint.setTextSize(2 * width / 5);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setAntiAlias(true);

        numberPaint.setShadowLayer(number != 0 ? 2 : 0, 0, 0, Color.BLACK);
    }
    
    
    public static void setShowingNumber( boolean show ) {
        isShowNumber = show;
    }


    public void destroyed() {
        bitmap.recycle();

        numberPaint = null;
        squarePaint = null;
    }
    
   
    /**
     * Drawing method
     * @param canvas - Canvas to draw on
     */
    public void doDraw( Canvas canvas ) {
        if ( !bitmap.isRecycled() && squarePaint != null)
            canvas.drawBitmap(bitmap, square.x, square.y, squarePaint);
        
        if ( isShowNumber && numberPaint != null)
            canvas.drawText(Integer.toString(number), square.x + width / 2, square.y + 5 * width / 8, numberPaint);
            
        if ( isShowPath && squarePaint != null) {
            path.reset();
            path.addRect(square.x, square.y, square.x + width, square.y + width, Path.Direction.CCW);
            canvas.drawPath(path, squarePaint);
        }
    }
    
    
    /**
     * Move the object to a known endpoint
     */
    public void doMove() {
        // checkY() runs only after checkX() returns false, so motion is along x first and then
        // along y, never diagonal.
        if ( !checkX() &&  !checkY() ) {
            isMoving = false;
        }
    }


    /**
     * Hide the picture and the frame.
     */
    public void hideBitmap() {
        // Only the frame paint's color is changed, and the same paint draws the bitmap, so the
        // frame is hidden while the bitmap is still drawn.
        squarePaint.setColor(Color.TRANSPARENT);
    }
    
    
    /**
     * Rebind the object to another, using all the same resources.
     */
    public void rebind( int n, int x, int y, Bitmap b) {
        int tx = x * width;
        int ty = y * width;

        // Setting square and endSquare together places the shape with no animation.
        endSquare.x = square.x = tx;
        endSquare.y = square.y = ty;

        isShowPath = true;

        number=n;

        initPaint();

        bitmap = b;
    }
    

    /**
     * Restart the object for another pattern.
     * Use for a new game.
     */
    public void restart( int n, Bitmap b) {
        isShowPath = true;

        number = n;

        // restart recycles the old bitmap, so the caller must not use it again; rebind leaves the
        // old bitmap alone.
        bitmap.recycle();

        initPaint();

        bitmap = b;
    }
    
    
    public void setShowPath( boolean show ) {
        isShowPath = show;
    }
    

    public void showBitmap() {
        squarePaint.setColor(Color.BLACK);
    }
}
