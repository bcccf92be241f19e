/*
 * Panel that sets label and button text, adds the button, sets itself opaque through this and
 * super, then repaints both.
 */
package demo;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Form extends JPanel {
	private JButton ok = new JButton("OK");
	private JLabel title = new JLabel();

	void layOut() {
		title.setText("Form");
		ok.setText("Go");
		add(ok);
		this.setOpaque(true);
		super.setOpaque(true);
		ok.repaint();
		title.repaint();
	}
}
