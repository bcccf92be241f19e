/*
 * Superclass of Circle with two empty void methods.
 */
package demo;

public class Shape {
	public void area() {
	}

	public void move() {
	}
}
