/*
 * The count gesture prints one tab-separated line per class, declaring type, method and count,
 * then per-type totals prefixed with "all", then the scaled use counts. Only Swing and AWT calls
 * are counted, each under the type that declares the method. The expected fractions are consistent
 * with dividing each total by the largest one: repaint() totals 3 and scales to 1.0, and
 * Insets.set totals 1 and scales to 1/3.
 */
package host;

import static host.HostFixture.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** CUAnalyzer counts the Swing/AWT calls of a project and scales the use counts. */
public class CountTest {

	@BeforeClass
	public static void startHost() throws Exception {
		start();
	}

	@Test
	public void countsCallsPerClassAndInAllAndScalesThem() throws Exception {
		String out = gesture("count swingapp");
		// Form calls repaint() on both ok and title, which counts twice under Component; setText
		// is counted separately for JLabel and AbstractButton.
		assertTrue(out.contains("class Form\tjava.awt.Component\trepaint()\t2\n"));
		assertTrue(out.contains("class Form\tjavax.swing.JLabel\tsetText(java.lang.String)\t1\n"));
		assertTrue(out.contains("class Form\tjavax.swing.AbstractButton\tsetText(java.lang.String)\t1\n"));
		assertTrue(out.contains("class Margins\tjava.awt.Insets\tset(int, int, int, int)\t1\n"));
		assertTrue(out.contains("class Margins\tjavax.swing.Action\tisEnabled()\t1\n"));
		assertTrue(out.contains("class Main\tjava.awt.Component\trepaint()\t1\n"));
		// Exactly six class lines, and the String.length() and Runnable.run() calls in Margins are
		// not counted at all.
		assertEquals(6, ("\n" + out).split("\nclass ", -1).length - 1);
		assertTrue(out.contains("all java.awt.Component\trepaint()\t3\n"));
		assertFalse(out.contains("length()"));
		assertFalse(out.contains("run()"));
		assertTrue(out.contains("java.awt.Component\trepaint()\t1.0\n"));
		assertTrue(out.contains("java.awt.Insets\tset(int, int, int, int)\t0.3333333333333333\n"));
	}

	@Test
	public void countAfterAnInsertion() throws Exception {
		String form = "swingapp/src/demo/Form.java";
		String kind = "swingapp/src/demo/Kind.java";
		String source = read(form);
		List<String> shown = complete(form, "title.setText");
		// The insert gesture picks a proposal by its 1-based position and changes only an
		// in-memory copy of the file, so the offset taken from the file stays valid afterwards.
		gesture("insert " + form + " " + offset(form, "title.setText") + " " + (indexOf(shown, "getIconTextGap()") + 1));
		String out;
		try {
			// Calls after a nested type, inside a call that does not resolve, and in an enum.
			write(form, source.replace("\tvoid layOut() {\n", "\tclass Inner {\n\t}\n\n\tvoid layOut() {\n\t\tmissing(title.getText());\n"));
			write(kind, "package demo;\n\nenum Kind {\n\tA;\n\n\tvoid show(javax.swing.JLabel label) {\n\t\tname();\n\t\tlabel.repaint();\n\t}\n}\n");
			gesture("refresh");
			out = gesture("count swingapp");
		} finally {
			write(form, source);
			new File(WORKSPACE, kind).delete();
			gesture("refresh");
		}
		assertFalse(out.contains("ClassCastException"));
		assertTrue(out.contains("javax.swing.JLabel\tgetIconTextGap()\t"));
		assertTrue(out.contains("java.awt.Component\trepaint()\t1.0\n"));
		assertTrue(out.contains("class Form\tjava.awt.Component\trepaint()\t2\n"));
		assertTrue(out.contains("class Form\tjavax.swing.JLabel\tgetText()\t1\n"));
		assertTrue(out.contains("class Kind\tjava.awt.Component\trepaint()\t1\n"));
		// The nested class gets no class line of its own, while the getText() inside the
		// unresolved call and Kind's repaint() are counted.
		assertFalse(out.contains("class Inner"));
	}
}
