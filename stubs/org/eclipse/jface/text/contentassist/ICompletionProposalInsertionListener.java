package org.eclipse.jface.text.contentassist;

/**
 * Stand-in for the patched JFace Text's insertion listener, which no served jar holds: told of each
 * proposal that the user inserts from the completion popup.
 */
public interface ICompletionProposalInsertionListener {
	void inserted(ICompletionProposal proposal);
}
