/*
 * Adds five empty void methods to those Circle inherits from Shape.
 */
package demo;

public class Circle extends Shape {
	public void draw() {
	}

	public void fill() {
	}

	public void radius() {
	}

	public void scale() {
	}

	public void zoom() {
	}
}
