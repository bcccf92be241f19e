package host;

import static host.HostFixture.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The validation action ranks every Swing/AWT call of the workspace's Java projects. */
public class ValidationTest {

	@BeforeClass
	public static void startHost() throws Exception {
		start();
	}

	@Test
	public void validateRanksEachCallFromTheRealLists() throws Exception {
		String out = gesture("validate");
		// insets. lists 18 proposals: 4 fields (965), 12 methods (964), serialVersionUID, initIDs().
		// Alphabetically set() has 12 before it, by relevance 11; the plug-in puts the 4 fields, the
		// 7 methods of Object and clone, equals and hashCode of Insets before it.
		assertTrue(out.contains("java.awt.Insets,set(int, int, int, int)\t\n12\t11\t14\t0.0\n"));
		assertTrue(out.contains("javax.swing.JLabel,repaint()\t\n"));
		assertTrue(out.contains("swingapp Number of classes: 7"));
		assertTrue(out.contains("Out of 7 total methods."));
		// notes and internal are not Java projects, so they get no project rank.
		assertFalse(out.contains("notes Project-Level"));
		assertFalse(out.contains("internal Project-Level"));
		assertTrue(out.contains("Workspace-Level BCC Rank: "));

		String form = "swingapp/src/demo/Form.java";
		String source = read(form);
		try {
			// A call nested in the arguments of an unresolved call is still ranked.
			write(form, source.replace("\t\ttitle.repaint();\n", "\t\tmissing(title.getText());\n"));
			gesture("refresh");
			assertTrue(gesture("validate").contains("javax.swing.JLabel,getText()\t\n"));
		} finally {
			// Restore the file so later tests see the original calls.
			write(form, source);
			gesture("refresh");
		}
	}
}
