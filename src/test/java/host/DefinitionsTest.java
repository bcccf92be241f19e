/*
 * Checks what the plug-in prints and registers when it starts, stops and reloads its two
 * definitions files. The start-up text is whatever the host printed on its first start, even when
 * an earlier test class started it, because HostFixture caches that output. Tests that rename or
 * edit the files restore them and refresh, or restart, in a finally block, so the shared host goes
 * on with the files as the example shipped them.
 */
package host;

import static host.HostFixture.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.internal.ui.text.java.ResearchValidation2;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.fenrarex.serl.bcc.BCCPlugin;
import edu.fenrarex.serl.bcc.ResearchValidation;
import edu.fenrarex.serl.bcc.util.MyUtilityThread;

/** Start-up loads both definitions files, and a refresh loads a changed one again. */
public class DefinitionsTest {
	private static String startup;

	@BeforeClass
	public static void startHost() throws Exception {
		// A later start returns the same cached text, so these messages always come from the
		// host's first start.
		startup = start();
	}

	@Test
	public void startUpLoadsBothFilesAndRegistersListeners() {
		assertTrue(startup.contains("created master filter definitions from file [" + WORKSPACE + "/internal/master_filter.fgf]"));
		// The shipped master filter names three distinct classes and three distinct methods.
		assertTrue(startup.contains("Filtering...distinct classes: 3"));
		assertTrue(startup.contains("Filtering...distinct methods: 3"));
		assertTrue(startup.contains("Loading filter definitions took"));
		assertTrue(startup.contains("created group definitions from file: " + WORKSPACE + "/internal/internal_grouping.fgf"));
		assertTrue(startup.contains("Loading group definitions took"));
		// After start-up the utility thread runs, an insertion listener exists, and the
		// list-change listener slot holds a ResearchValidation.
		assertTrue(BCCPlugin.getDefault().getMyUtilityThread().isAlive());
		assertNotNull(BCCPlugin.getDefault().getInsertionListener());
		assertTrue(ResearchValidation2.getInstance().getListener() instanceof ResearchValidation);
	}

	@Test
	public void stopEndsTheThreadAndAMissingFileIsOnlyReported() throws Exception {
		// This is the thread from before the restart, so the join checks that stopping the plug-in
		// ended it.
		MyUtilityThread thread = BCCPlugin.getDefault().getMyUtilityThread();
		File grouping = new File(WORKSPACE, "internal/internal_grouping.fgf");
		File aside = new File(WORKSPACE, "internal_grouping.aside");
		String restarted;
		try {
			assertTrue(grouping.renameTo(aside));
			restarted = restart();
			// With the grouping file renamed away, start-up leaves the group definitions null but
			// still loads the master filter.
			assertNull(BCCPlugin.getDefault().getPersistentGroupDefinitions());
			thread.join(10000);
			assertFalse(thread.isAlive());
		} finally {
			aside.renameTo(grouping);
			// The grouping file is renamed back and the plug-in restarted again, so later tests
			// have both definitions files.
			restart();
		}
		assertTrue(restarted.contains("neglected to create group definitions, file not found: " + grouping));
		assertTrue(restarted.contains("created master filter definitions from file"));
	}

	@Test
	public void refreshLoadsAChangedFileAgainAndReportsABadLine() throws Exception {
		String filter = read("internal/master_filter.fgf");
		String grouping = read("internal/internal_grouping.fgf");
		try {
			// One more JLabel rule raises both counts to four, and the unchanged grouping file is
			// not loaded again.
			write("internal/master_filter.fgf", filter + "javax.swing.JLabel;getText();any;false;[]\n");
			String out = gesture("refresh");
			assertTrue(out.contains("Filtering...distinct classes: 4"));
			assertTrue(out.contains("Filtering...distinct methods: 4"));
			assertFalse(out.contains("Loading group definitions took"));

			// The unknown context "elsewhere" makes the appended line, the file's fifth, fail to
			// parse, and both problems are reported.
			write("internal/master_filter.fgf", filter + "a.B;m();elsewhere;true;[]\n");
			out = gesture("refresh");
			assertTrue(out.contains("Problem parsing definitions file on line: 5"));
			assertTrue(out.contains("Unknown context found when parsing master filter definitions: elsewhere"));

			// A changed grouping file is loaded again on refresh.
			write("internal/internal_grouping.fgf", grouping + "more;\"demo.Circle\";zoom()\n");
			assertTrue(gesture("refresh").contains("Loading group definitions took"));
		} finally {
			write("internal/master_filter.fgf", filter);
			write("internal/internal_grouping.fgf", grouping);
			gesture("refresh");
		}
		// Reporting a bad line must not stop the utility thread.
		assertTrue(BCCPlugin.getDefault().getMyUtilityThread().isAlive());
	}

	@Test
	public void closingAProjectIsNoChangeToReport() throws Exception {
		List<IStatus> logged = new ArrayList<>();
		// Closing the notes project must log no status at all; the project is reopened and the
		// listener removed even when closing fails.
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		IProject notes = ResourcesPlugin.getWorkspace().getRoot().getProject("notes");
		try {
			notes.close(null);
		} finally {
			notes.open(null);
			Platform.removeLogListener(listener);
		}
		assertEquals(new ArrayList<>(), logged);
	}

	/** Stops and starts the plug-in. */
	private static String restart() throws Exception {
		// The plug-in is stopped without capturing output, and only the start's output is
		// returned.
		EclipseHost.stopPlugin();
		return capture(EclipseHost::startPlugin);
	}
}
