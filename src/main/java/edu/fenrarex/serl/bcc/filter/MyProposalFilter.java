/*
 * Content-assist filter that removes method proposals hidden by any of its definition sets,
 * starting with the plugin's master set. Filtering first resolves the receiver at the cursor
 * through ContextUtil into a compiler binding, an IType and a context code. It then asks each set
 * in order: the plain isHidden check first, then, for context-sensitive sets, the check with the
 * IType, or with the binding when no IType was found. These three fields carry state between the
 * two steps, so one of the initFilter overloads must run before filterImpl2.
 */
package edu.fenrarex.serl.bcc.filter;

import edu.fenrarex.serl.bcc.BCCPlugin;
import edu.fenrarex.serl.bcc.filter.context.ContextUtil;
import edu.fenrarex.serl.bcc.filter.context.IContextSensitiveFilterDefinitions;
import edu.fenrarex.serl.bcc.filter.context.InvalidCompletionContextException;
import edu.fenrarex.serl.bcc.util.type.CachedTypeLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.internal.ui.text.java.AbstractJavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.AbstractProposalFilter;
import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jface.text.IDocument;

public class MyProposalFilter extends AbstractProposalFilter {
	
	private static final boolean PERF = false;
	private static final boolean DEBUG = false;
	
	/**
	 * Definition sets are asked in the order they were added; null is never added.
	 */
	private ArrayList fd = new ArrayList();
	/**
	 * The compiler binding of the receiver type. It is used only when no IType could be looked up
	 * for it.
	 */
	private ReferenceBinding rb;
	private IType completionType;
	private int myContext;

	public MyProposalFilter() {
		addFilterDefinitions(BCCPlugin.getDefault().getMasterFilterDefinitions());
	}

	/**
	 * A copy, so callers cannot change the list being filtered with.
	 */
	public Collection getFilterDefinitions() {
		return new ArrayList(this.fd);
	}

	public void addFilterDefinitions(IFilterDefinitions fd) {
		if (fd != null) {
			this.fd.add(fd);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.ui.text.java.AbstractProposalFilter#filter(java.util.List, org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext)
	 */
	public void filter(List proposals, ContentAssistInvocationContext context) {
		// The cast assumes Java content assist; the scope is set before any type name is looked
		// up.
		JavaContentAssistInvocationContext ctx = (JavaContentAssistInvocationContext)context;
		CachedTypeLookup.getInstance().setScope(ctx.getProject());
		filterImpl(proposals, (JavaProject) ctx.getProject(), ctx.getCompilationUnit(), ctx.getDocument(), ctx.getCoreContext().getOffset());
	}
	
	/**
	 * Works out the receiver type and call context at the cursor; if the context is invalid, no
	 * type is known and nothing is filtered.
	 */
	private void initFilter(JavaProject proj, ICompilationUnit cUnit, IDocument document, int offset) {
		if (fd != null) {
			// Both are reset so that nothing from an earlier call leaks in. If resolving fails,
			// both stay null and only plain isHidden checks apply.
			rb = null;
			completionType = null;
			try { // long op...
				rb = ContextUtil.getInstance().getCompletionInvocationType(proj, cUnit, offset);
				myContext = ContextUtil.getInstance().getContext(document, offset);
				// A missing type leaves completionType null while rb stays set, so the binding is
				// used instead.
				completionType = CachedTypeLookup.getInstance().getType(new String(rb.readableName()));
			} catch (InvalidCompletionContextException icce) {
				// invalid content assist context (keyword proposal etc.)
				System.out.println("invalid completion context.");
			} catch (ClassNotFoundException e) { //shouldn't likely matter...
				completionType = null;
			} catch (Exception e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Lets a caller give the type and context directly, with no cursor, before calling
	 * filterImpl2.
	 */
	public void initFilter(IType completionType, int context) {
		this.rb = null;
		this.completionType = completionType;
		this.myContext = context;
	}
	
	public void filterImpl(List proposals, JavaProject proj, ICompilationUnit cUnit,
			IDocument document, int offset) {
		initFilter(proj, cUnit, document, offset);
		
		filterImpl2(proposals, proj);
	}
	
	// actual filter code
	public void filterImpl2(List proposals, JavaProject proj) {
		String type = null;
		try {
			if (fd != null) {
				Iterator it = proposals.iterator();
				// The scope is set again here because filterImpl2 can be called without filter().
				CachedTypeLookup.getInstance().setScope(proj);
				AbstractJavaCompletionProposal ajcp;
				while (it.hasNext()) {
					Object next = it.next();
					// Only Java proposals have an element; any other kind, such as a template, is kept.
					if (!(next instanceof AbstractJavaCompletionProposal))
						continue;
					ajcp = (AbstractJavaCompletionProposal) next;
					if (ajcp.getJavaElement() != null) {
						if (ajcp.getJavaElement().getElementType() == IJavaElement.METHOD) {
							IMethod iMethod = (IMethod) ajcp.getJavaElement();
							try {
								IFilterDefinitions ifd;
								IContextSensitiveFilterDefinitions csfd;
								Iterator it2 = fd.iterator();
								while (it2.hasNext()) {
									ifd = (IFilterDefinitions) it2.next();
									// The break after each removal keeps it.remove() from running
									// twice for one proposal.
									if (ifd.isHidden(iMethod)) {
										it.remove();
										break;
									} else if (ifd instanceof IContextSensitiveFilterDefinitions) {
										csfd = (IContextSensitiveFilterDefinitions) ifd;
										// If neither a type nor a binding is known,
										// context-sensitive rules are skipped and the proposal is
										// kept unless a plain check hid it.
										if (completionType != null) {
											if (csfd.isHidden(completionType, iMethod, myContext)) {
												it.remove();
												break;
											}
										} else if (rb != null) {
											if (csfd.isHidden(rb, iMethod,
													myContext)) {
												it.remove();
												break;
											}
										}
									}
								}
							} catch (Exception ce) {
								System.out.println(ce.getMessage());
								ce.printStackTrace();
							}
						}
					}
				}
			}

		} finally {
			// Runs even after filtering; if no completion type could be found the proposals were
			// left as they are, and that is only reported.
			type = completionType != null ? completionType.getFullyQualifiedName('.')
					: rb != null ? new String(rb.readableName()) : null;
			if (type == null)
				System.out.println("NO COMPLETION TYPE FOUND.");
		}
	}
}
