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

/** Jobs 3 to 6: the sorter and the three filters on real content assist. */
public class CompleteTest {
	private static final String CANVAS = "swingapp/src/demo/Canvas.java";
	private static final String FORM = "swingapp/src/demo/Form.java";

	@BeforeClass
	public static void startHost() throws Exception {
		start();
	}

	@Test
	public void sorterPutsSuperclassesFirstGroupsTogetherAndUsedFirst() throws Exception {
		List<String> shown = complete(CANVAS, "c.draw");
		assertTrue(indexOf(shown, "clone()") < indexOf(shown, "area()"));
		assertTrue(indexOf(shown, "area()") < indexOf(shown, "draw()"));
		assertEquals(indexOf(shown, "draw()") + 1, indexOf(shown, "move() : void - Shape"));
		assertEquals(indexOf(shown, "move()") + 1, indexOf(shown, "fill()"));
		assertTrue(indexOf(shown, "fill()") < indexOf(shown, "radius()"));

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
		List<String> shown = complete(margins, "insets.set");
		assertTrue(indexOf(shown, "top : int") < indexOf(shown, "clone()"));
		assertEquals(shown.size() - 1, indexOf(shown, "initIDs()"));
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
	public void contextFilterHidesByCallContextAndReceiver() throws Exception {
		List<String> external = complete(FORM, "title.setText");
		assertEquals(-1, indexOf(external, "setOpaque(boolean"));
		assertEquals(-1, indexOf(external, "repaint() :"));
		assertTrue(indexOf(external, "repaint(long tm)") >= 0);
		List<String> allowedReceiver = complete(FORM, "ok.setText");
		assertTrue(indexOf(allowedReceiver, "repaint() :") >= 0);
		assertEquals(-1, indexOf(allowedReceiver, "setOpaque(boolean"));
		assertTrue(indexOf(complete(FORM, "this.setOpaque"), "setOpaque(boolean") >= 0);
		assertTrue(indexOf(complete(FORM, "super.setOpaque"), "setOpaque(boolean") >= 0);
		List<String> defaultPackage = complete("swingapp/src/Main.java", "label.repaint");
		assertTrue(indexOf(defaultPackage, "repaint(long tm)") >= 0);
		assertEquals(-1, indexOf(defaultPackage, "repaint() :"));
	}

	@Test
	public void duplicateFromASecondComputerIsRemoved() throws Exception {
		int offset = offset(CANVAS, "c.draw");
		List<ICompletionProposal> once = EclipseHost.complete(CANVAS, offset);
		List<ICompletionProposal> twice = EclipseHost.proposals(CANVAS, offset);
		twice.addAll(EclipseHost.proposals(CANVAS, offset));
		EclipseHost.present(twice);
		assertEquals(once.size(), twice.size());
	}

	@Test
	public void coloursRunsOfGroups() throws Exception {
		List<String> shown = complete(CANVAS, "c.draw");
		assertTrue(shown.get(indexOf(shown, "draw()")).endsWith("\tpurple"));
		assertTrue(shown.get(indexOf(shown, "move()")).endsWith("\tpurple"));
		assertTrue(shown.get(indexOf(shown, "fill()")).endsWith("\t964"));
		assertTrue(shown.get(indexOf(shown, "radius()")).endsWith("\tpurple"));
		assertTrue(shown.get(indexOf(shown, "scale()")).endsWith("\tblue"));
		assertTrue(shown.get(indexOf(shown, "area()")).endsWith("\t964"));
	}
}
