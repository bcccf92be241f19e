/*
 * Each test asks content assist at the offset just after the dot of a marker in the example
 * workspace, lets the plug-in's sorter and filters order and prune the list, then checks positions
 * by display-string prefix, where -1 means the proposal was hidden. The host is shared by every
 * test class, so any test that edits a workspace file, the filter file or a setting puts it back
 * in a finally block and refreshes before the next test runs.
 */
package host;

import static host.HostFixture.*;
import static org.junit.Assert.*;

import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.fenrarex.serl.bcc.BCCCompletionProposalComparator;
import edu.fenrarex.serl.bcc.BCCPlugin;
import edu.fenrarex.serl.bcc.group.GroupMember;
import edu.fenrarex.serl.bcc.group.PersistentGroupDefinitions;

/** The sorter and the three filters on real content assist. */
public class CompleteTest {
	private static final String CANVAS = "swingapp/src/demo/Canvas.java";
	private static final String FORM = "swingapp/src/demo/Form.java";

	@BeforeClass
	public static void startHost() throws Exception {
		start();
	}

	@Test
	public void sorterPutsSuperclassesFirstGroupsTogetherAndUsedFirst() throws Exception {
		// The receiver c is a Circle, so the list mixes members of Object, Shape and Circle;
		// Object's clone() must precede Shape's area(), which must precede Circle's draw().
		List<String> shown = complete(CANVAS, "c.draw");
		assertTrue(indexOf(shown, "clone()") < indexOf(shown, "area()"));
		assertTrue(indexOf(shown, "area()") < indexOf(shown, "draw()"));
		// Shape's move() must sit directly after draw() and directly before fill(), so grouped
		// members are kept together even across the superclass order.
		assertEquals(indexOf(shown, "draw()") + 1, indexOf(shown, "move() : void - Shape"));
		assertEquals(indexOf(shown, "move()") + 1, indexOf(shown, "fill()"));
		assertTrue(indexOf(shown, "fill()") < indexOf(shown, "radius()"));

		// Adding zoom() to the persistent group definitions and giving it a use count of 2 must
		// lift it to the top of the list; the finally resets the count to 0 so later tests see the
		// default order.
		GroupMember zoom = ((PersistentGroupDefinitions) BCCPlugin.getDefault().getPersistentGroupDefinitions())
				.addGroupMember("demo.Circle", "zoom()");
		try {
			zoom.setUseCount(2);
			assertEquals(0, indexOf(complete(CANVAS, "c.draw"), "zoom()"));
		} finally {
			zoom.setUseCount(0);
		}
	}

	@Test
	public void relevanceCountsOnlyAboveTheBaseline() throws Exception {
		String margins = "swingapp/src/demo/Margins.java";
		// The receiver insets is an Insets; with the baseline at 600 the field top ranks before
		// Object's clone() and initIDs() comes last.
		List<String> shown = complete(margins, "insets.set");
		assertTrue(indexOf(shown, "top : int") < indexOf(shown, "clone()"));
		assertEquals(shown.size() - 1, indexOf(shown, "initIDs()"));
		// Raising the baseline to 1000 puts clone() and initIDs() before top, so relevance only
		// counts above the baseline; 600 is set back because that is the value the first half of
		// this test expects.
		BCCCompletionProposalComparator.getInstance().setBaselineRelevance(1000);
		try {
			shown = complete(margins, "insets.set");
		} finally {
			BCCCompletionProposalComparator.getInstance().setBaselineRelevance(600);
		}
		assertTrue(indexOf(shown, "clone()") < indexOf(shown, "top : int"));
		assertTrue(indexOf(shown, "initIDs()") < indexOf(shown, "top : int"));
	}

	@Test
	public void unrelatedFieldsCompareTheSameBothWays() throws Exception {
		// The Proposal objects are needed here, not display strings; CENTER and ABORT come from
		// two interfaces that JLabel inherits and share no group, so compare must give opposite
		// signs when its arguments swap.
		List<ICompletionProposal> proposals = EclipseHost.complete(FORM, offset(FORM, "title.setText"));
		ICompletionProposal center = null, abort = null;
		for (ICompletionProposal p : proposals) {
			center = p.getDisplayString().equals("CENTER : int - SwingConstants") ? p : center;
			abort = p.getDisplayString().equals("ABORT : int - ImageObserver") ? p : abort;
		}
		BCCCompletionProposalComparator comparator = BCCCompletionProposalComparator.getInstance();
		assertEquals(-Integer.signum(comparator.compare(center, abort)), Integer.signum(comparator.compare(abort, center)));
	}

	@Test
	public void contextFilterHidesByCallContextAndReceiver() throws Exception {
		// title is a JLabel used from outside: setOpaque and the no-argument repaint() are hidden,
		// but repaint(long tm) stays.
		List<String> external = complete(FORM, "title.setText");
		assertEquals(-1, indexOf(external, "setOpaque(boolean"));
		assertEquals(-1, indexOf(external, "repaint() :"));
		assertTrue(indexOf(external, "repaint(long tm)") >= 0);
		// With the receiver ok, a JButton, repaint() is allowed while setOpaque stays hidden;
		// through this and super, setOpaque is shown.
		List<String> allowedReceiver = complete(FORM, "ok.setText");
		assertTrue(indexOf(allowedReceiver, "repaint() :") >= 0);
		assertEquals(-1, indexOf(allowedReceiver, "setOpaque(boolean"));
		assertTrue(indexOf(complete(FORM, "this.setOpaque"), "setOpaque(boolean") >= 0);
		assertTrue(indexOf(complete(FORM, "super.setOpaque"), "setOpaque(boolean") >= 0);
		// Main lives in the default package, and there too repaint() is hidden while repaint(long
		// tm) is kept.
		List<String> defaultPackage = complete("swingapp/src/Main.java", "label.repaint");
		assertTrue(indexOf(defaultPackage, "repaint(long tm)") >= 0);
		assertEquals(-1, indexOf(defaultPackage, "repaint() :"));

		String filter = read("internal/master_filter.fgf");
		try {
			// Runnable has no superinterface, so its own rules are the only ones to check.
			write("internal/master_filter.fgf", filter + "java.lang.Runnable;run();any;false;[]\n");
			gesture("refresh");
			// After the refresh reloads the appended Runnable rule, run() must vanish from the
			// list for done.
			assertEquals(-1, indexOf(complete("swingapp/src/demo/Margins.java", "done.run"), "run()"));
		} finally {
			write("internal/master_filter.fgf", filter);
			gesture("refresh");
		}
	}

	@Test
	public void filterLeavesTheListWhereNoReceiverTypeIsFound() throws Exception {
		String margins = "swingapp/src/demo/Margins.java";
		// The receiver is a call followed by a call, a node the filter does not resolve.
		assertTrue(indexOf(complete(margins, ").length"), "length()") >= 0);
		String source = read(margins);
		try {
			write(margins, source.replace("\tprivate Insets", "\tprivate int[] widths = {};\n\tprivate Insets").replace("\t\tdone.run();\n",
					"\t\tint[] sizes = {};\n\t\tsizes.clone();\n\t\twidths.clone();\n\t\tObject o = int[].class;\n\t\tdone.run();\n"));
			gesture("refresh");
			// Each marker puts the caret after an array receiver or a class literal; the printed
			// list must still begin with a numbered first line despite the invalid-context
			// message.
			for (String marker : new String[] { "sizes.clone", "widths.clone", "int[].class" }) {
				String out = gesture("complete " + margins + " " + offset(margins, marker));
				assertTrue(out.contains("invalid completion context."));
				assertTrue(out.contains("\n1. "));
			}
		} finally {
			write(margins, source);
			gesture("refresh");
		}
	}

	@Test
	public void duplicateFromASecondComputerIsRemoved() throws Exception {
		int offset = offset(CANVAS, "c.draw");
		// The same proposals are computed twice and joined, so every entry has an exact copy;
		// after presenting, the list must shrink back to the size of a single run.
		List<ICompletionProposal> once = EclipseHost.complete(CANVAS, offset);
		List<ICompletionProposal> twice = EclipseHost.proposals(CANVAS, offset);
		twice.addAll(EclipseHost.proposals(CANVAS, offset));
		EclipseHost.present(twice);
		assertEquals(once.size(), twice.size());
	}

	@Test
	public void coloursRunsOfGroups() throws Exception {
		List<String> shown = complete(CANVAS, "c.draw");
		// describe ends a line with blue or purple only when the first style range has a group
		// colour; otherwise it ends with the relevance, so fill() and area() are uncoloured at
		// 964.
		assertTrue(shown.get(indexOf(shown, "draw()")).endsWith("\tpurple"));
		assertTrue(shown.get(indexOf(shown, "move()")).endsWith("\tpurple"));
		assertTrue(shown.get(indexOf(shown, "fill()")).endsWith("\t964"));
		assertTrue(shown.get(indexOf(shown, "radius()")).endsWith("\tpurple"));
		assertTrue(shown.get(indexOf(shown, "scale()")).endsWith("\tblue"));
		assertTrue(shown.get(indexOf(shown, "area()")).endsWith("\t964"));
	}
}
