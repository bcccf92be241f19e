package host;

import static host.HostFixture.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: CUAnalyzer counts the Swing/AWT calls of a project and scales the use counts. */
public class CountTest {

	@BeforeClass
	public static void startHost() throws Exception {
		start();
	}

	@Test
	public void countsCallsPerClassAndInAllAndScalesThem() throws Exception {
		String out = gesture("count swingapp");
		assertTrue(out.contains("class Form\tjava.awt.Component\trepaint()\t2\n"));
		assertTrue(out.contains("class Form\tjavax.swing.JLabel\tsetText(java.lang.String)\t1\n"));
		assertTrue(out.contains("class Form\tjavax.swing.AbstractButton\tsetText(java.lang.String)\t1\n"));
		assertTrue(out.contains("class Margins\tjava.awt.Insets\tset(int, int, int, int)\t1\n"));
		assertTrue(out.contains("class Margins\tjavax.swing.Action\tisEnabled()\t1\n"));
		assertTrue(out.contains("class Main\tjava.awt.Component\trepaint()\t1\n"));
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
		List<String> shown = complete(form, "title.setText");
		gesture("insert " + form + " " + offset(form, "title.setText") + " " + (indexOf(shown, "getIconTextGap()") + 1));
		String out = gesture("count swingapp");
		assertFalse(out.contains("ClassCastException"));
		assertTrue(out.contains("javax.swing.JLabel\tgetIconTextGap()\t"));
		assertTrue(out.contains("java.awt.Component\trepaint()\t1.0\n"));
	}
}
