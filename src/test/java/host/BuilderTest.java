package host;

import static host.HostFixture.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The builder marks each call that the filter hides in its context. */
public class BuilderTest {
	private static final String FORM = "swingapp/src/demo/Form.java";

	@BeforeClass
	public static void startHost() throws Exception {
		start();
	}

	@Test
	public void buildMarksHiddenCallsAndDropsTheMarkerOnceTheCallIsGone() throws Exception {
		String source = read(FORM);
		String out = gesture("build");
		assertTrue(out.contains("/swingapp/src/demo/Form.java:18: FILTERED METHOD CALL"));
		assertTrue(out.contains("/swingapp/src/demo/Margins.java:14: FILTERED METHOD CALL"));
		assertTrue(out.contains("/swingapp/src/Main.java:5: FILTERED METHOD CALL"));
		// Limit -1 keeps a trailing empty piece, so pieces minus one counts every marker, even one
		// at the very end.
		assertEquals(3, out.split("FILTERED METHOD CALL", -1).length - 1);
		try {
			write(FORM, source.replace("\t\ttitle.repaint();\n", ""));
			gesture("refresh");
			out = gesture("build");
			assertFalse(out.contains("Form.java:"));
			assertTrue(out.contains("/swingapp/src/Main.java:5: FILTERED METHOD CALL"));

			// A call that does not resolve, and a call after a nested type, are checked in the outer type.
			write(FORM, source.replace("\t\ttitle.repaint();\n", "\t\tmissing();\n\t\ttitle.repaint();\n\t}\n\n"
					+ "\tclass Inner extends JButton {\n\t}\n\n\tvoid after() {\n\t\trepaint();\n"));
			gesture("refresh");
			out = gesture("build");
			// missing() does not resolve, yet the repaint() after it is still marked, as is
			// repaint() in after(), which follows the nested class.
			assertTrue(out.contains("/swingapp/src/demo/Form.java:19: FILTERED METHOD CALL"));
			assertTrue(out.contains("/swingapp/src/demo/Form.java:26: FILTERED METHOD CALL"));
		} finally {
			// Restore, refresh and rebuild so later tests see the original file and its markers.
			write(FORM, source);
			gesture("refresh");
			gesture("build");
		}
	}
}
