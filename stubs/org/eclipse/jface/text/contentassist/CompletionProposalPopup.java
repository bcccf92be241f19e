package org.eclipse.jface.text.contentassist;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.text.IDocument;

/**
 * Stand-in for the patched JFace Text's completion popup, which no served jar holds. It takes the
 * place of JFace's own popup, so no content assistant can be installed on a viewer. It keeps the
 * static insertion listeners (each held once) and does what the popup did on insertion.
 */
public class CompletionProposalPopup {
	private static final ListenerList<ICompletionProposalInsertionListener> listeners = new ListenerList<>(ListenerList.IDENTITY);

	public static void addInsertionListener(ICompletionProposalInsertionListener listener) {
		listeners.add(listener);
	}

	public static void removeInsertionListener(ICompletionProposalInsertionListener listener) {
		listeners.remove(listener);
	}

	/** Applies the chosen proposal to the document, then tells each insertion listener. */
	public static void insertProposal(ICompletionProposal proposal, IDocument document) {
		// Unlike JFace's popup, this never uses extension apply forms or the proposal's returned
		// selection.
		proposal.apply(document);
		for (ICompletionProposalInsertionListener listener : listeners)
			listener.inserted(proposal);
	}
}
