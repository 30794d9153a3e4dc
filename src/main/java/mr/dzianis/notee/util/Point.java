/*
 * Mutable integer x/y pair, zeroed by default or reset, exportable as a two-element array.
 */
package mr.dzianis.notee.util;

public class Point {
	public int x, y;
	
	public Point() {
		reset();
	}
	
	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	public void reset() {
		x = y = 0;
	}
	
	public int[] toArray() {
		return new int[] { x, y };
	}
}
