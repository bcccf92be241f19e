/*
 * Each insert gesture counts a Swing or AWT method as used, and a used method ranks higher the
 * next time completion runs at the same place. CUAnalyzer's distinct-method count is read before
 * and after every insertion to see whether it was counted. Toggling is done twice so that the test
 * ends with counting turned back on.
 */
package host;

import static host.HostFixture.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import edu.fenrarex.serl.bcc.method_counter.CUAnalyzer;

/** Inserting a Swing or AWT method counts a use and ranks it higher, until toggled off. */
public class DynamicRankingTest {
	private static final String FORM = "swingapp/src/demo/Form.java";

	@BeforeClass
	public static void startHost() throws Exception {
		start();
	}

	@Test
	public void insertionRanksTheMethodHigherUnlessToggledOff() throws Exception {
		List<String> before = complete(FORM, "title.setText");
		int oldPlace = indexOf(before, "updateUI()");
		// Before any insertion, updateUI() follows an uncoloured proposal with relevance 964.
		assertTrue(before.get(oldPlace - 1).endsWith("\t964"));
		int methods = CUAnalyzer.getDistinctMethodCalls();

		// The printed line ends mid-call because the editor line is trimmed right after the
		// inserted name and opening parenthesis.
		String out = insert(before, "updateUI()");
		assertTrue(out.contains("inserted updateUI() : void - JLabel: title.updateUI("));
		assertEquals(methods + 1, CUAnalyzer.getDistinctMethodCalls());
		List<String> after = complete(FORM, "title.setText");
		// Once counted, updateUI() must move up, even ahead of Object's clone().
		assertTrue(indexOf(after, "updateUI()") < oldPlace);
		assertTrue(indexOf(after, "updateUI()") < indexOf(after, "clone()"));

		// getClass() belongs to Object, not to a Swing or AWT type, so inserting it counts
		// nothing.
		insert(after, "getClass()");
		assertEquals(methods + 1, CUAnalyzer.getDistinctMethodCalls());

		gesture("toggle");
		try {
			// With ranking toggled off, the insertion neither reaches the plug-in's inserted
			// handler nor counts.
			assertFalse(insert(after, "revalidate()").contains("In inserted()"));
			assertEquals(methods + 1, CUAnalyzer.getDistinctMethodCalls());
		} finally {
			gesture("toggle");
		}
		assertTrue(insert(after, "revalidate()").contains("In inserted()"));
		// Toggled back on, inserting revalidate() counts as a second distinct method.
		assertEquals(methods + 2, CUAnalyzer.getDistinctMethodCalls());
	}

	private static String insert(List<String> shown, String method) throws Exception {
		// Positions come from the list passed in and are 1-based; the insertion leaves the file
		// unchanged, so the offset stays the same on every call.
		return gesture("insert " + FORM + " " + offset(FORM, "title.setText") + " " + (indexOf(shown, method) + 1));
	}
}
