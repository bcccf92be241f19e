/*
 * Proposal sorter for JDT content assist. beginSorting prepares the shared
 * BCCCompletionProposalComparator for the session, and compare delegates each pair to it;
 * beginSorting must run before compare in each session. For a context that is not a Java
 * invocation, used is null and every pair compares as equal.
 */
package edu.fenrarex.serl.bcc;

import java.util.Comparator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.ui.text.java.AbstractProposalSorter;
import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class MyJavaProposalSorter extends AbstractProposalSorter {
	
	private BCCCompletionProposalComparator nComparator = BCCCompletionProposalComparator.getInstance();
	private Comparator used;
	
	/*
	 * @see IProposalSorter#beginSorting(ContentAssistInvocationContext)
	 */
	public void beginSorting(ContentAssistInvocationContext context) {
		if (!(context instanceof JavaContentAssistInvocationContext)) {
			used = null;
		} else {
			JavaContentAssistInvocationContext jcaic = (JavaContentAssistInvocationContext) context;
			// A new GroupRelationComparator per session starts with an empty method-to-group cache
			// and resolves types in the project of the current invocation.
			nComparator.setGroupRelationComparator(new GroupRelationComparator(jcaic.getProject()));
			used = nComparator;
		}
	}

	/*
	 * @see IProposalSorter#compare(ICompletionProposal, ICompletionProposal)
	 */
	public int compare(ICompletionProposal p1, ICompletionProposal p2) {
		try {
			if (used == null)
				return 0;

			return used.compare(p1, p2);
		} catch (Exception e) {
			BCCPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, BCCPlugin.PLUGIN_ID, 
					BCCPlugin.FILTER_FILE_IO_ERROR, e.getMessage(), e));
			System.out.println(e.getMessage());
			e.printStackTrace();
			return 0;
		}		
	}
}
