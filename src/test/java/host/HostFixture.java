package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/** One host for all test classes, started on a fresh copy of the README's example workspace. */
class HostFixture {
	static final File WORKSPACE = new File("target/test-workspace").getAbsoluteFile();
	private static String startup;

	interface Step {
		void run() throws Exception;
	}

	/** Starts the host once; returns what its start printed. */
	static synchronized String start() throws Exception {
		// The host starts once per JVM; later calls only return the first start's output.
		if (startup == null) {
			if (WORKSPACE.exists())
				try (Stream<Path> files = Files.walk(WORKSPACE.toPath())) {
					// Reverse order deletes the files in a folder before the folder itself.
					files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			Path from = new File("example").toPath();
			try (Stream<Path> files = Files.walk(from)) {
				// Files.walk lists a folder before its contents, so each folder is copied before
				// its files.
				for (Path p : (Iterable<Path>) files::iterator)
					Files.copy(p, WORKSPACE.toPath().resolve(from.relativize(p).toString()));
			}
			startup = capture(() -> EclipseHost.start(WORKSPACE));
		}
		return startup;
	}

	/** Runs the step and returns what it printed. */
	static synchronized String capture(Step step) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			step.run();
		} finally {
			System.setOut(out);
		}
		// The captured text is echoed to the real output as well as returned.
		out.print(buffer);
		return buffer.toString();
	}

	static String gesture(String line) throws Exception {
		return capture(() -> EclipseHost.gesture(line));
	}

	/** The offset just after the dot of the marker, such as "title." in "title.setText". */
	static int offset(String path, String marker) throws IOException {
		// For "title.setText" found at p this gives p + 6; a marker that is missing gives a
		// meaningless offset.
		return read(path).indexOf(marker) + marker.indexOf('.') + 1;
	}

	/** The display strings of what the popup lists after "receiver." in the file. */
	static List<String> complete(String path, String marker) throws Exception {
		List<String> shown = new ArrayList<>();
		for (ICompletionProposal p : EclipseHost.complete(path, offset(path, marker)))
			shown.add(EclipseHost.describe(p));
		return shown;
	}

	/** The position of the first line that starts with the text, or -1. */
	static int indexOf(List<String> shown, String start) {
		for (int i = 0; i < shown.size(); i++)
			if (shown.get(i).startsWith(start))
				return i;
		return -1;
	}

	static String read(String path) throws IOException {
		return Files.readString(new File(WORKSPACE, path).toPath());
	}

	static void write(String path, String text) throws IOException {
		Files.writeString(new File(WORKSPACE, path).toPath(), text);
	}
}
