/*
 * Shows a square picture puzzle: the picture is cropped, scaled and cut into FIELD_SIZE by
 * FIELD_SIZE pieces dealt in random order, and the player drags one piece onto another to swap
 * their numbers and bitmaps. A DrawThread, started in surfaceCreated and joined in
 * surfaceDestroyed, redraws the board in a loop through onDraw. Touch handling on the UI thread
 * changes movingShape and isItemSelected, which that loop reads. Each release checks whether the
 * numbers are in order and, if so, ends the game through Game.
 */
package com.caltalor.candy_swap_swap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Random;

public class ClassicPanel extends APanel implements SurfaceHolder.Callback {
	private int FIELD_SIZE = 4;

	public static int width;
	public static int height;
	/**
	 * Tile width times FIELD_SIZE, which can fall short of width after integer division: width
	 * 1000 and size 3 give tiles of 333 and 999 here.
	 */
	public static int realWidth;

	private boolean isItemSelected = false;

	private ArrayList<ShapeItem> shapeList;

	private Bitmap picture;
	private Bitmap[] bitmaps;

	private Game pntGame;
	private DrawThread drawThread;

	private ShapeItem movingShape;

	private int shapesCount;

	private boolean isDraw = true;

	public ClassicPanel(Game game, AttributeSet attrs, int size, Bitmap bitmap,
			int screenWidth) {
		super(game.getApplicationContext(), attrs);

		height = screenWidth;
		width = height;
		pntGame = game;
		FIELD_SIZE = size;
		picture = bitmap;

		ShapeItem.width = width / FIELD_SIZE;
		realWidth = FIELD_SIZE * ShapeItem.width;
		shapesCount = FIELD_SIZE * FIELD_SIZE;

		// The sizes above must be set first, because initPanel already cuts the picture and deals
		// the pieces; the thread made below is never started and is replaced in surfaceCreated.
		getHolder().addCallback(this);
		initPanel();
		drawThread = new DrawThread();
	}

	/**
	 * Appends one item per cell without clearing the list, in row-major order: with size 4, row 1,
	 * column 2 takes randList[6] as its number and the matching piece.
	 */
	private void bindBitmaps(int randList[]) {
		bitmaps = cutBitmap(picture);

		for (int i = 0; i < FIELD_SIZE; i++) {
			for (int j = 0; j < FIELD_SIZE; j++) {
				// чтобы присваивались случайные битмапы
				shapeList.add(new ShapeItem(randList[j + FIELD_SIZE * i], j, i,
						bitmaps[randList[j + FIELD_SIZE * i]]));
			}
		}
	}

	/**
	 * Crops along the longer side and scales to the board: a 1200 by 800 picture is cropped from x
	 * 200 with width 1000, then scaled by height / 800, and the tiles are read from its left part
	 * only.
	 */
	private Bitmap[] cutBitmap(Bitmap source) {

		int wd = source.getWidth();
		int ht = source.getHeight();

		Matrix matrix = new Matrix();
		matrix.setScale((float) width / wd, (float) height / ht);

		Bitmap scaledPicture;

		// Cut picture if it is not square
		if (wd >= ht) {
			matrix.setScale((float) height / ht, (float) height / ht);

			scaledPicture = Bitmap.createBitmap(source, (wd - ht) / 2, 0,
					ht + (wd - ht) / 2, ht, matrix, true);

		} else {

			matrix.setScale((float) width / wd, (float) width / wd);
			scaledPicture = Bitmap.createBitmap(source, 0, (ht - wd) / 2, wd,
					wd + (ht - wd) / 2, matrix, true);
		}

		// create bitmap array
		Bitmap[] cuttedArray = new Bitmap[shapesCount];

		for (int i = 0; i < FIELD_SIZE; i++) {
			for (int j = 0; j < FIELD_SIZE; j++) {
				// i is the column and j the row, so piece n comes from row n / FIELD_SIZE, column
				// n % FIELD_SIZE; with size 4, piece 9 starts one tile across and two down.
				cuttedArray[i + FIELD_SIZE * j] = Bitmap.createBitmap(
						scaledPicture, ShapeItem.width * i, ShapeItem.width * j,
						ShapeItem.width, ShapeItem.width);
			}

		}

		return cuttedArray;
	}

	private void initPanel() {

		shapeList = new ArrayList<ShapeItem>();

		restartField();

	}

	/**
	 * Counts items whose number matches their list position and stops at the first miss, so the
	 * result is true only when the list reads 0, 1, 2 and so on; an empty list also counts as
	 * solved.
	 */
	public boolean checkSuccessGame() {
		boolean result = false;
		int counter = 0;

		for (ShapeItem item : shapeList) {
			if (item.number == counter) {
				counter++;
			} else {
				break;
			}
		}

		if (counter == shapeList.size()) {
			result = true;
		}

		return result;
	}

	/**
	 * Draws each value from a shrinking pool of 0 to shapesCount - 1, so the result is a
	 * permutation holding every piece exactly once.
	 */
	@Override
	public int[] getRandomArray() {

		Random random = new Random();
		int remaining = shapesCount;
		ArrayList<Integer> nums = new ArrayList<Integer>();
		int randList[] = new int[shapesCount];

		for (int i = 0; i < shapesCount; i++) {
			nums.add(i);
		}

		for (int i = 0; i < shapesCount; i++) {
			int index = random.nextInt(remaining);
			randList[i] = nums.get(index);
			nums.remove(index);
			remaining--;
		}

		return randList;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (isDraw && canvas != null) {
			canvas.drawColor(Color.WHITE);

			try {

				// Skips the dragged piece here and draws it last so it stays above the others. It is
				// read once, as the UI thread clears it when the piece is let go.
				ShapeItem moving = movingShape;
				for (ShapeItem item : shapeList) {
					if (item != moving) {
						item.doDraw(canvas);
					}
				}

				if (moving != null) {
					moving.doDraw(canvas);
				}

			} catch (ConcurrentModificationException e) {
				// recycle can clear the list while this loop runs; the frame is dropped instead of
				// ending the thread.
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The width spec is passed for both axes, so the view is measured square.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int eventAction = event.getAction();
		int xCoordinate = (int) event.getX();
		int yCoordinate = (int) event.getY();

		switch (eventAction) {

		case MotionEvent.ACTION_DOWN:

			// Takes the first item that reports the touch; if none does, the flag ends false and
			// movingShape keeps its old value.
			for (final ShapeItem item : shapeList) {
				isItemSelected = item.isItemSelected(xCoordinate, yCoordinate);
				if (isItemSelected) {
					movingShape = item;
					break;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:

			// move is a plain method call, so it runs on the UI thread and only updates the item
			// the draw thread reads.
			drawThread.move(xCoordinate, yCoordinate);

			break;
		case MotionEvent.ACTION_UP:

			isItemSelected = false;

			if (movingShape != null) {
				boolean isChanged = false;
				// Pieces never change place: on a drop over another item, the dragged one snaps
				// home and the two swap number and bitmap, adding one to the score.
				for (final ShapeItem item : shapeList) {

					if (item.isItemChanged(xCoordinate, yCoordinate)) {
						if (item != movingShape) {

							SoundManager.playSound(1, 1f);

							pntGame.setScore(pntGame.getScore() + 1);

							movingShape.square.x = movingShape.squareConst.x;
							movingShape.square.y = movingShape.squareConst.y;
							
							int numTmp = item.number;
							Bitmap bitTmp = item.bitmap;

							item.number = movingShape.number;
							item.bitmap = movingShape.bitmap;

							movingShape.number = numTmp;
							movingShape.bitmap = bitTmp;
							
							isChanged = true;
							break;
						}
					}
				}
				if (!isChanged) {
					movingShape.square.x = movingShape.squareConst.x;
					movingShape.square.y = movingShape.squareConst.y;
				}

				movingShape = null;
			}

			if (checkSuccessGame()) {

				for (ShapeItem item : shapeList) {
					item.setShowPath(false);
				}

				pntGame.saveResult();
				pntGame.showWinDialog();
			}

			break;

		default:
			break;
		}

		return true;
	}

	@Override
	public void rebuild(Bitmap aBitmap) {
		picture = aBitmap;
		bindBitmaps(getRandomArray());
	}

	@Override
	public void recycle() {

		for (ShapeItem item : shapeList) {
			item.destroy();
		}

		synchronized (shapeList) {
			shapeList.clear();
		}

		picture.recycle();
	}

	@Override
	public void restart(Bitmap aBitmap) {
		int[] randList = getRandomArray();
		picture = aBitmap;
		bitmaps = cutBitmap(picture);

		int index = 0;
		for (ShapeItem item : shapeList) {
			// Reuses the existing items in list order; the list may hold at most shapesCount
			// items, or randList runs out.
			item.restart(randList[index], bitmaps[randList[index]]);
			index++;
		}

	}

	public void restartField() {
		bindBitmaps(getRandomArray());
	}

	@Override
	public void setDraw(boolean isDraw) {
		this.isDraw = isDraw;
	}

	@Override
	public void sortShapes(int[] randArray) {

		for (int i = 0; i < FIELD_SIZE; i++) {
			for (int j = 0; j < FIELD_SIZE; j++) {

				int index = j + FIELD_SIZE * i;

				// Uses the pieces from the last cut, so the picture must already be cut; passing
				// 0, 1, 2 and so on lays out the solved board.
				shapeList.get(index).rebind(randArray[index], j, i, bitmaps[randArray[index]]);

			}
		}

		invalidate();

	}

	public class DrawThread extends Thread {

		private volatile boolean mRun = false;
		private SurfaceHolder mHolder;

		public DrawThread() {

			mHolder = getHolder();
			setPriority(Thread.MAX_PRIORITY);

		}

		public void move(int xCoordinate, int yCoordinate) {

			if (isItemSelected && movingShape != null) {
				// Shifts by half a tile so the piece is centred under the finger: with tiles of
				// 100, a touch at 250, 130 places it at 200, 80.
				synchronized (movingShape) {

					// reset coordinates
					movingShape.initCoordinates(xCoordinate - ShapeItem.width
							/ 2, yCoordinate - ShapeItem.width / 2);
				}

			}
		}

		@Override
		public void run() {
			Canvas canvas;

			while (mRun) {
				canvas = null;
				try {
					// получаем объект Canvas и выполняем отрисовку
					canvas = mHolder.lockCanvas();
					synchronized (mHolder) {
						onDraw(canvas);
					}
				} finally {
					if (canvas != null) {
						// отрисовка выполнена. выводим результат на экран
						mHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}

		public void setRunning(boolean run) {
			mRun = run;
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Fixes the buffer to the whole-tile board size.
		holder.setFixedSize(realWidth, realWidth);
	}

	// Если создан
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A Thread cannot be started twice, so a fresh one is made each time the surface comes
		// back.
		if (!drawThread.isAlive()) {
			drawThread = new DrawThread();
			drawThread.setRunning(true);
			drawThread.start();
		}

	}

	// Если уничтожен
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (drawThread.isAlive()) {
			drawThread.setRunning(false);

			boolean retry = true;
			// Waits until the loop really ends, retrying on interrupts, so no frame is drawn after
			// the surface is gone.
			while (retry) {
				try {
					drawThread.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
