/*
 * Sliding-tile puzzle surface: a picture is cut into FIELD_SIZE×FIELD_SIZE pieces held as Shapes
 * in shapesMatrix[x][y], where flat index x + y*FIELD_SIZE carries tile numbers and 0 marks the
 * empty cell. Touching a tile in the empty cell's row or column slides the tiles between them one
 * cell toward the gap, adds the distance to the score and may end the game. DrawingThread calls
 * doDraw and MovingShapeThread calls doMove; both lock shapesMatrix, as moveShapes does.
 * surfaceChanged must run before the field is built, since it sets Shape.width and shapesCount.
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
import java.util.Random;

public class Panel extends APanel implements SurfaceHolder.Callback {
	private Bitmap picture, bitmaps[];
	private Shape shapesMatrix[][], nothingShape;
	/**
	 * The constructor replaces FIELD_SIZE; after surfaceChanged, width and height both hold the
	 * square board side.
	 */
	private int FIELD_SIZE = 4, shapesCount, width, height;
	private DrawingThread drawingThread;
	private MovingShapeThread movingThread;
	private Game pntTheFifteenGame;
	private boolean isStopMoving = false, isDraw = true;

	public Panel(Game tFGame, AttributeSet attrs, int sizeOfField,
			boolean isShowingNumber, Bitmap bm) {
		super(tFGame.getApplicationContext(), attrs);

		this.pntTheFifteenGame = tFGame;
		this.FIELD_SIZE = sizeOfField;
		this.picture = bm;

		Shape.setShowingNumber(isShowingNumber);
		shapesMatrix = new Shape[FIELD_SIZE][FIELD_SIZE];
		getHolder().addCallback(this);
		drawingThread = new DrawingThread(this);
		movingThread = new MovingShapeThread(this);
	}

	private void bindBitmaps(int[] numbers) {
		// Number n uses bitmaps[n-1], the piece from the cell where n belongs when solved, and 0
		// uses the last piece.
		bitmaps = cutBitmap(picture);

		for (int i = 0; i < FIELD_SIZE; i++) {
			for (int j = 0; j < FIELD_SIZE; j++) {
				// Example with FIELD_SIZE 4: numbers[6] = 3 puts a Shape numbered 3 with piece
				// bitmaps[2] at cell [2][1].
				shapesMatrix[i][j] = new Shape(numbers[i + j * FIELD_SIZE], i,
						j, bitmaps[(numbers[i + j * FIELD_SIZE] != 0 ? numbers[i
								+ j * FIELD_SIZE] - 1 : shapesCount - 1)]);

				// nothingShape tracks the empty tile's Shape so its picture can be hidden or
				// revealed.
				if (numbers[i + j * FIELD_SIZE] == 0)
					nothingShape = shapesMatrix[i][j];
			}
		}
	}

	private int[] changeElements(int[] array, int index1, int index2) {
		int x = array[index1];
		array[index1] = array[index2];
		array[index2] = x;

		return array;
	}

	/**
	 * Counts inversions among the non-zero numbers and, for even FIELD_SIZE, adds the empty cell's
	 * row plus one. If the total is odd, it swaps one pair of non-zero values among the last three
	 * positions. Swapping two tiles changes the inversion count by an odd amount while the empty
	 * cell stays put, so the total becomes even.
	 */
	private int[] checkArray(int[] array) {

		int length = array.length;
		int counter = 0;

		for (int i = 0; i < length; i++) {
			if (array[i] == 0) {
				if (FIELD_SIZE % 2 == 0)
					counter += 1 + (i / FIELD_SIZE);
			} else {
				for (int k = i + 1; k < length; k++) {
					if (array[k] != 0 && array[i] > array[k])
						counter++;
				}
			}
		}

		// Example with FIELD_SIZE 3 (blank row ignored): [1,2,3,4,5,6,8,7,0] has one inversion, so
		// 8 and 7 are swapped.
		if (counter % 2 != 0) {
			// Pairs are tried as (last, second last), (last, third last), (second last, third
			// last); break loop1 stops after the first swap.
			loop1: for (int i = length - 1; i >= length - 2; i--) {
				for (int j = i - 1; j >= length - 3; j--) {
					if (array[i] != 0 && array[j] != 0) {
						array = changeElements(array, i, j);
						break loop1;
					}
				}
			}
		}

		return array;
	}

	/**
	 * Same sliding as checkRow but along column x; it runs only when checkRow found no empty cell
	 * in the row.
	 */
	private void checkColumn(int x, int y) {
		boolean isCheckEnded = false;
		for (int i = 0; i < FIELD_SIZE && !isCheckEnded; i++) {
			if (shapesMatrix[x][i].number == 0) {

				SoundManager.playSound(1, 1);

				isCheckEnded = true;
				pntTheFifteenGame.setScore(pntTheFifteenGame.getScore()
						+ Math.abs(y - i));
				Shape d;
				Square[] sq = new Square[Math.abs(y - i) + 1];

				if (i < y) {
					d = shapesMatrix[x][i];
					for (int m = 0; m < y - i + 1; m++) {
						sq[m] = shapesMatrix[x][i + m].endSquare;
					}
					for (int m = 0; m < y - i; m++) {
						shapesMatrix[x][i + m] = shapesMatrix[x][i + m + 1];
						shapesMatrix[x][i + m + 1].isMoving = true;
					}
					exchangeTouchAndNullSquares(x, y, d);
					for (int m = 0; m < y - i + 1; m++) {
						shapesMatrix[x][i + m].endSquare = sq[m];
					}
				} else {
					d = shapesMatrix[x][i];
					for (int m = 0; m < i - y + 1; m++) {
						sq[m] = shapesMatrix[x][y + m].endSquare;
					}
					for (int m = 0; m < i - y; m++) {
						shapesMatrix[x][i - m] = shapesMatrix[x][i - m - 1];
						shapesMatrix[x][i - m - 1].isMoving = true;
					}
					exchangeTouchAndNullSquares(x, y, d);

					for (int m = 0; m < i - y + 1; m++) {
						shapesMatrix[x][y + m].endSquare = sq[m];
					}
				}
			}
		}
	}

	private boolean checkNull(Shape d) {
		boolean result = false;
		if (d.number == 0) {
			result = true;
		}
		return result;
	}

	/**
	 * Looks for the empty cell in row y. If it is at column i, the tiles between i and x slide one
	 * step toward it and true is returned. Example with FIELD_SIZE 4, blank at i=0 and touch at
	 * x=2: score +2, the tiles at columns 1 and 2 move to 0 and 1, and the blank lands at 2.
	 */
	private boolean checkRow(int x, int y) {
		boolean isCheckEnded = false;
		for (int i = 0; i < FIELD_SIZE && !isCheckEnded; i++) {
			if (shapesMatrix[i][y].number == 0) {
				isCheckEnded = true;
				SoundManager.playSound(1, 1);
				pntTheFifteenGame.setScore(pntTheFifteenGame.getScore()
						+ Math.abs(x - i));
				pntTheFifteenGame.checkScore();

				Shape d;
				// Holds each cell's target square before the shift; writing these back by cell
				// position afterwards makes each moved Shape animate toward its new cell.
				Square[] sq = new Square[Math.abs(x - i) + 1];

				if (i < x) {
					d = shapesMatrix[i][y];
					for (int m = 0; m < x - i + 1; m++) {
						sq[m] = shapesMatrix[i + m][y].endSquare;
					}
					for (int m = 0; m < x - i; m++) {
						shapesMatrix[i + m][y] = shapesMatrix[i + m + 1][y];
						// isMoving makes doMove animate this Shape and blocks further touches in
						// onTouchEvent until it settles.
						shapesMatrix[i + m + 1][y].isMoving = true;
					}
					// After the shift, [x][y] still references the touched Shape, so its current
					// drawing position is copied to the empty Shape placed there.
					exchangeTouchAndNullSquares(x, y, d);

					for (int m = 0; m < x - i + 1; m++) {
						shapesMatrix[i + m][y].endSquare = sq[m];
					}
				} else {
					d = shapesMatrix[i][y];
					for (int m = 0; m < i - x + 1; m++) {
						sq[m] = shapesMatrix[x + m][y].endSquare;
					}
					for (int m = 0; m < i - x; m++) {
						shapesMatrix[i - m][y] = shapesMatrix[i - m - 1][y];
						shapesMatrix[i - m - 1][y].isMoving = true;
					}
					exchangeTouchAndNullSquares(x, y, d);

					for (int m = 0; m < i - x + 1; m++) {
						shapesMatrix[x + m][y].endSquare = sq[m];
					}
				}
			}
		}

		return isCheckEnded;
	}

	/**
	 * True only when every cell [m][n] except the last holds m + n*FIELD_SIZE + 1 and the
	 * bottom-right cell holds 0; it returns false at the first mismatch. With FIELD_SIZE 4, cell
	 * [1][2] must hold 10.
	 */
	private boolean checkSuccessGame() {
		boolean flag = false;
		for (int i = 0; i < shapesCount - 1; i++) {
			int m = i / FIELD_SIZE;
			int n = i % (FIELD_SIZE);
			if (shapesMatrix[m][n].number != (m + n * (FIELD_SIZE) + 1))
				return flag;
		}

		if (shapesMatrix[FIELD_SIZE - 1][FIELD_SIZE - 1].number == 0) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Portrait pictures are scaled by width/w with the source starting at y=(h-w)/2; landscape
	 * ones are scaled by height/h starting at x=(w-h)/2. Square pieces of Shape.width are then cut
	 * from the top-left of the result, with piece i + j*FIELD_SIZE taken from column i, row j.
	 * This relies on the sizes set in surfaceChanged.
	 */
	private Bitmap[] cutBitmap(Bitmap b) {
		int w = b.getWidth();
		int h = b.getHeight();
		Bitmap bmp = null;
		Matrix matrix = new Matrix();
		matrix.setScale((float) width / w, (float) height / h);

		if (w < h) {
			matrix.setScale((float) width / w, (float) width / w);
			bmp = Bitmap.createBitmap(b, 0, (h - w) / 2, w, w + (h - w) / 2,
					matrix, true);

		} else {
			matrix.setScale((float) height / h, (float) height / h);
			bmp = Bitmap.createBitmap(b, (w - h) / 2, 0, h + (w - h) / 2, h,
					matrix, true);
		}

		Bitmap[] bitmap = new Bitmap[shapesCount];
		int k;

		for (int i = 0; i < FIELD_SIZE; i++)
			for (int j = 0; j < FIELD_SIZE; j++) {
				k = i + j * FIELD_SIZE;
				bitmap[k] = Bitmap.createBitmap(bmp, i * Shape.width, j
						* Shape.width, Shape.width, Shape.width);
			}
		return bitmap;
	}

	/**
	 * Places d at [x][y] and moves its square to the position the Shape there was drawn at, so the
	 * empty tile jumps straight to the touched spot.
	 */
	private void exchangeTouchAndNullSquares(int x, int y, Shape d) {
		int currentX = shapesMatrix[x][y].square.x;
		int currentY = shapesMatrix[x][y].square.y;

		shapesMatrix[x][y] = d;
		shapesMatrix[x][y].square.x = currentX;
		shapesMatrix[x][y].square.y = currentY;
	}

	/**
	 * Pixels become cells by integer division by Shape.width, clamped to the last index; with
	 * Shape.width 120, x=470 gives column 3. The lock keeps both threads from seeing a
	 * half-shifted matrix. Touching the empty cell does nothing.
	 */
	private void moveShapes(float x, float y) {
		synchronized (shapesMatrix) {

			int a = (int) x / Shape.width;
			if (a >= FIELD_SIZE)
				a = FIELD_SIZE - 1;
			int b = (int) y / Shape.width;
			if (b >= FIELD_SIZE)
				b = FIELD_SIZE - 1;
			// don't move holding square
			if (!checkNull(shapesMatrix[a][b])) {
				if (!checkRow(a, b))
					checkColumn(a, b);
			}
		}
	}

	/**
	 * Cells are null until the first field is built, hence the null check.
	 */
	public void doDraw(Canvas canvas) {
		if (isDraw && canvas != null) {
			canvas.drawColor(Color.WHITE);
			synchronized (shapesMatrix) {
				for (int i = 0; i < FIELD_SIZE; i++)
					for (int j = 0; j < FIELD_SIZE; j++) {
						if (shapesMatrix[i][j] != null) {
							shapesMatrix[i][j].doDraw(canvas);
						}
					}
			}
		}
	}

	public void doMove() {
		synchronized (shapesMatrix) {
			for (int i = 0; i < FIELD_SIZE; i++) {
				for (int j = 0; j < FIELD_SIZE; j++) {
					if (shapesMatrix[i][j] != null && shapesMatrix[i][j].isMoving) {
						shapesMatrix[i][j].doMove();
					}
				}
			}
		}
	}

	/**
	 * Draws without replacement from 0..shapesCount-1 to get a permutation, which checkArray may
	 * then adjust by one swap; it needs shapesCount from surfaceChanged.
	 */
	public int[] getRandomArray() {
		Random random = new Random();
		int n = shapesCount;
		int index;
		ArrayList<Integer> arrayRandom = new ArrayList<Integer>();
		int field[] = new int[shapesCount];

		for (int i = 0; i < shapesCount; i++) {
			arrayRandom.add(i);
		}

		for (int i = 0; i < shapesCount; i++) {
			index = random.nextInt(n);
			field[i] = arrayRandom.get(index);
			arrayRandom.remove(index);
			n--;
		}

		return checkArray(field);
	}

	public void hideNothingShape() {
		nothingShape.hideBitmap();
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Passing the width spec for both dimensions makes the view square.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Touches below the board (y beyond width) are ignored, as are all touches after a win
		// until rebuild, restart or sortShapes clears isStopMoving.
		if (!isStopMoving && event.getY() <= width) {
			boolean isMoving = false;

			loop1: for (int k = 0; k < FIELD_SIZE; k++) {
				for (int h = 0; h < FIELD_SIZE; h++) {
					if (shapesMatrix[k][h].isMoving) {
						isMoving = true;
						break loop1;
					}
				}
			}

			// Input waits until no tile is animating.
			if (!isMoving) {
				moveShapes(event.getX(), event.getY());

				// On a win it saves the result, hides numbers and paths, shows the dialog, locks
				// input and reveals the empty tile's piece, so the full picture appears.
				if (checkSuccessGame()) {
					pntTheFifteenGame.saveResult();
					Shape.setShowingNumber(false);
					for (int k = 0; k < FIELD_SIZE; k++) {
						for (int h = 0; h < FIELD_SIZE; h++) {
							shapesMatrix[k][h].setShowPath(false);
						}
					}
					pntTheFifteenGame.showWinDialog();

					isStopMoving = true;
					showNothingShape();
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Creates new Shape objects from a fresh layout, whereas restart reuses the existing Shapes.
	 */
	public void rebuild(Bitmap bm) {
		this.picture = bm;
		bindBitmaps(getRandomArray());
		isStopMoving = false;
	}

	/**
	 * The picture can't be used after recycle, so rebuild or restart must be given a new bitmap.
	 */
	public void recycle() {
		for (int i = 0; i < FIELD_SIZE; i++)
			for (int j = 0; j < FIELD_SIZE; j++) {
				shapesMatrix[i][j].destroyed();
			}
		picture.recycle();
	}

	/**
	 * Keeps the Shape objects and calls Shape.restart on each with a new number and piece.
	 */
	public void restart(Bitmap bm) {
		int[] rs = getRandomArray();
		this.picture = bm;
		bitmaps = cutBitmap(picture);

		for (int i = 0; i < FIELD_SIZE; i++) {
			for (int j = 0; j < FIELD_SIZE; j++) {
				shapesMatrix[i][j].restart(
						rs[i + j * FIELD_SIZE],
						bitmaps[(rs[i + j * FIELD_SIZE] != 0 ? rs[i + j
								* FIELD_SIZE] - 1 : shapesCount - 1)]);
				if (rs[i + j * FIELD_SIZE] == 0)
					nothingShape = shapesMatrix[i][j];
			}
		}

		isStopMoving = false;
	}

	public void restartField() {
		bindBitmaps(getRandomArray());
	}

	public void setDraw(boolean isDraw) {
		this.isDraw = isDraw;
	}

	public void showNothingShape() {
		nothingShape.showBitmap();
	}

	/**
	 * fields uses the same x + y*FIELD_SIZE layout; no new cut is made, so bitmaps must already
	 * exist from an earlier build.
	 */
	public void sortShapes(int[] fields) {
		for (int i = 0; i < FIELD_SIZE; i++) {
			for (int j = 0; j < FIELD_SIZE; j++) {
				shapesMatrix[i][j].rebind(
						fields[i + j * FIELD_SIZE],
						i,
						j,
						bitmaps[(fields[i + j * FIELD_SIZE] != 0 ? fields[i + j
								* FIELD_SIZE] - 1 : shapesCount - 1)]);
				if (fields[i + j * FIELD_SIZE] == 0)
					nothingShape = shapesMatrix[i][j];
			}
		}
		isStopMoving = false;
	}

	// -----implement methods--------------------------------

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		// The board side is rounded down to a multiple of the tile size and forced square: width
		// 481 with FIELD_SIZE 4 gives Shape.width 120 and a 480×480 board. The callback's height
		// is not used.
		this.width = width;
		this.height = height;
		Shape.width = this.width / FIELD_SIZE;
		shapesCount = FIELD_SIZE * FIELD_SIZE;
		this.width = Shape.width * FIELD_SIZE;
		this.height = Shape.width * FIELD_SIZE;
		holder.setFixedSize(this.width, this.height);

		// The field is built only on the first change; later changes keep the current layout.
		if (shapesMatrix[0][0] == null) {
			synchronized (shapesMatrix) {
				restartField();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// A finished Thread can't be started again, so a new one is created whenever the old one
		// is not alive.
		if (!drawingThread.isAlive()) {
			drawingThread = new DrawingThread(this);
			drawingThread.setRunning(true);
			drawingThread.start();
		}

		if (!movingThread.isAlive()) {
			movingThread = new MovingShapeThread(this);
			movingThread.setRunning(true);
			movingThread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Each thread is stopped and joined, retrying on interrupt, so both have ended before this
		// returns.
		boolean retry = true;

		if (drawingThread.isAlive()) {
			drawingThread.setRunning(false);
			while (retry) {
				try {
					drawingThread.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (movingThread.isAlive()) {
			retry = true;
			movingThread.setRunning(false);
			while (retry) {
				try {
					movingThread.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
