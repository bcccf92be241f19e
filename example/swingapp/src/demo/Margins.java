/*
 * Sets the insets, takes the length of the top inset as text, runs a Runnable and checks an
 * Action.
 */
package demo;

import java.awt.Insets;

import javax.swing.Action;

public class Margins {
	private Insets insets = new Insets(0, 0, 0, 0);

	void widen(Runnable done, Action action) {
		insets.set(1, 2, 3, 4);
		String.valueOf(insets.top).length();
		done.run();
		action.isEnabled();
	}
}
