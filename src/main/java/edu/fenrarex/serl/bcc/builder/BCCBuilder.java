/*
 * Project builder that parses each added, changed or visited .java file into an AST with resolved
 * bindings and runs FilterCheckAstVisitor over it. Each filtered call the visitor reports becomes
 * a problem marker on that file. Full builds, and incremental builds with no delta, visit every
 * resource; delta builds rebuild added and changed resources and skip removed ones. For each file,
 * old markers are deleted, type lookup is scoped to its project, and the type caches for its types
 * are cleared before the parse. Failures are printed and the build goes on with other resources.
 */
package edu.fenrarex.serl.bcc.builder;

import edu.fenrarex.serl.bcc.BCCPlugin;
import edu.fenrarex.serl.bcc.util.type.CachedTypeLookup;
import edu.fenrarex.serl.bcc.util.type.FastRelativeResolver;
import edu.fenrarex.serl.bcc.util.type.TypeHierarchyCache;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

public class BCCBuilder extends IncrementalProjectBuilder {

	public static final String BUILDER_ID = "com.example.bcc.sampleBuilder";

	/**
	 * Constant representing the marker for identifying Java errors.
	 */
	private static final String MARKER_TYPE = "com.example.bcc.xmlProblem";

	/**
	 * Walks an incremental delta; removed resources are not built.
	 */
	class SampleDeltaVisitor implements IResourceDeltaVisitor {
		public boolean visit(IResourceDelta delta) throws CoreException {
			IResource resource = delta.getResource();
			switch (delta.getKind()) {
			case IResourceDelta.ADDED:
				// handle added resource
				buildResource(resource);
				break;
			case IResourceDelta.REMOVED:
				// handle removed resource
				break;
			case IResourceDelta.CHANGED:
				// handle changed resource
				buildResource(resource);
				break;
			}
			// return true to continue visiting children.
			return true;
		}
	}

	/**
	 * Used by full builds; returning true makes the walk reach every file under the project.
	 */
	class SampleResourceVisitor implements IResourceVisitor {
		public boolean visit(IResource resource) {
			buildResource(resource);
			// return true to continue visiting children.
			return true;
		}
	}

	// simple error handler
	class FilterErrorHandler extends MyHandler {

		/**
		 * Holds the parsed source so that character offsets from the AST can be turned into line
		 * numbers.
		 */
		private IFile file;
		private IDocument doc;

		public FilterErrorHandler(IFile file, Document doc) {
			this.file = file;
			this.doc = doc;
		}

		/**
		 * Converts a 0-based offset into a 1-based line. An offset on the first line gives 0 + 1 =
		 * 1, while an offset outside the document keeps 0.
		 */
		private void addMarker(Object o, int severity, int offset) {
			int loc = 0;
			try {
				loc = doc.getLineOfOffset(offset) + 1;
			} catch (BadLocationException ble) {
				// keep line 0 for offsets outside the document
			}
			BCCBuilder.this.addMarker(file, o.toString(), loc, severity);
		}

		public void error(Object o, int startPosition) {
			addMarker(o, IMarker.SEVERITY_ERROR, startPosition);
		}

		/**
		 * Fatal errors get the same error severity as ordinary errors.
		 */
		public void fatalError(Object o, int startPosition) {
			addMarker(o, IMarker.SEVERITY_ERROR, startPosition);
		}

		public void warning(Object o, int startPosition) {
			addMarker(o, IMarker.SEVERITY_WARNING, startPosition);
		}
	}

	/**
	 * Creates one marker of this builder's type. A line of -1 becomes 1, but the 0 produced for
	 * bad offsets is kept as it is.
	 */
	private void addMarker(IFile file, String message, int lineNumber,
			int severity) {
		try {
			IMarker marker = file.createMarker(MARKER_TYPE);
			marker.setAttribute(IMarker.MESSAGE, message);
			marker.setAttribute(IMarker.SEVERITY, severity);
			if (lineNumber == -1) {
				lineNumber = 1;
			}
			marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
		} catch (CoreException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * @see IncrementalProjectBuilder#build(int, Map, IProgressMonitor)
	 */
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor)
			throws CoreException {
		// Returning null below asks Eclipse for no deltas of other projects.
		if (kind == FULL_BUILD) {
			fullBuild(monitor);
		} else {
			IResourceDelta delta = getDelta(getProject());
			// With no delta available for this project, everything is rebuilt.
			if (delta == null) {
				fullBuild(monitor);
			} else {
				incrementalBuild(delta, monitor);
			}
		}
		return null;
	}

	/**
	 * Do all of our checks.
	 * @param cu
	 * @param file
	 * @param source
	 */
	protected void checkFilters(CompilationUnit cu, IFile file, String source) {
		// The Document wraps the same source text the AST was parsed from, so reported offsets map
		// to the right lines.
		FilterCheckAstVisitor fcav = new FilterCheckAstVisitor(
				new FilterErrorHandler(file, new Document(source)));
		cu.accept(fcav);
	}

	protected void buildCompilationUnitImpl(CompilationUnit cu, IFile file, String source) {
		checkFilters(cu, file, source);
	}

	void buildResource(IResource resource) {
		// Only deal with IFiles.
		if ((resource instanceof IFile) && resource.getName().endsWith(".java")) {
			IFile file = (IFile) resource;
			// Deleting first keeps a rebuild from piling up duplicate markers.
			deleteMarkers(file);
			try {
				ICompilationUnit cu = JavaCore.createCompilationUnitFrom(file);
				// Bindings are needed because the visitor resolves method and type bindings for
				// each call.
				ASTParser parser = ASTParser.newParser(AST.JLS3);
				parser.setResolveBindings(true);
				parser.setKind(ASTParser.K_COMPILATION_UNIT);
				parser.setSource(cu);
				// Types named in the filter definitions are looked up in this file's project.
				CachedTypeLookup.getInstance().setScope(cu.getJavaProject());
				IType[] types = cu.getAllTypes();
				// types.length should == 1...
				for (int i = 0; i < types.length; i++) {
					// Clearing these caches makes later lookups for this file's types start fresh
					// rather than reuse earlier results.
					FastRelativeResolver.getInstance().clearCacheOfType(types[i], true);
					CachedTypeLookup.getInstance().clearCacheOfType(types[i]);
					TypeHierarchyCache.getDefault().clearCacheOfType(types[i]);
				}
				// Group definitions are pushed to the comparator again before the AST is checked, once a
				// sorting session has made one.
				if (BCCPlugin.getDefault().getGroupRelationComparator() != null)
					BCCPlugin.getDefault().getGroupRelationComparator().definitionsChanged(
						BCCPlugin.getDefault().getPersistentGroupDefinitions());
				// No progress monitor is passed to the parse.
				CompilationUnit cUnit = (CompilationUnit) parser.createAST(null);
				buildCompilationUnitImpl(cUnit, file, cu.getSource());
			} catch (Exception e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
		}
	}

	private void deleteMarkers(IFile file) {
		try {
			// false limits deletion to this exact marker type, and DEPTH_ZERO limits it to the
			// file itself.
			file.deleteMarkers(MARKER_TYPE, false, IResource.DEPTH_ZERO);
		} catch (CoreException ce) {
			System.out.println(ce.getMessage());
			ce.printStackTrace();
		}
	}

	protected void fullBuild(final IProgressMonitor monitor)
			throws CoreException {
		try {
			// A failure while walking the project is printed rather than passed up, so the build
			// itself does not fail.
			getProject().accept(new SampleResourceVisitor());
		} catch (CoreException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The delta visitor builds each added or changed resource it reaches.
	 */
	protected void incrementalBuild(IResourceDelta delta,
			IProgressMonitor monitor) throws CoreException {
		// the visitor does the work.
		delta.accept(new SampleDeltaVisitor());
	}
}
