package com.caltalor.candy_swap_swap;

/**
 * Top-left corner of a piece on the board, in pixels.
 */
public class Square {
	public int x, y;

	public Square(int x, int y) {
		init(x, y);
	}

	/**
	 * Lets a piece move without making a new Square.
	 */
	public void init(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
