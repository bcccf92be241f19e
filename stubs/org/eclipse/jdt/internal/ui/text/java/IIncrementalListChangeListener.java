package org.eclipse.jdt.internal.ui.text.java;

import java.util.List;

import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;

/**
 * Stand-in for the patched JDT UI's listener, which no served jar holds: told of the proposal list
 * of each content-assist session.
 */
public interface IIncrementalListChangeListener {
	void listChanged(List proposals, JavaContentAssistInvocationContext context);
}
