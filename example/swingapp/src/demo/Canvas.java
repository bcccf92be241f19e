/*
 * Calls draw on a Circle and run on a Both.
 */
package demo;

public class Canvas {
	void paint(Circle c, Both b) {
		c.draw();
		b.run();
	}
}
