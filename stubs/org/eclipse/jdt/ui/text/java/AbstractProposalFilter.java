package org.eclipse.jdt.ui.text.java;

import java.util.List;

/**
 * Stand-in for the patched JDT UI's proposal filter, which no served jar holds: a filter stage run
 * on the sorted proposal list, removing or changing proposals in place.
 */
public abstract class AbstractProposalFilter {
	public abstract void filter(List proposals, ContentAssistInvocationContext context);
}
