/*
 * Calls repaint on a JLabel from a class in the default package.
 */
import javax.swing.JLabel;

public class Main {
	void show(JLabel label) {
		label.repaint();
	}
}
