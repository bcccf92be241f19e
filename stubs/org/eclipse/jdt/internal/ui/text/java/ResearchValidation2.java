package org.eclipse.jdt.internal.ui.text.java;

/**
 * Stand-in for the patched JDT UI's ResearchValidation2, which no served jar holds: the single
 * place where the list-change listener of content assist is registered.
 */
public class ResearchValidation2 {
	private static final ResearchValidation2 instance = new ResearchValidation2();
	private IIncrementalListChangeListener listener;

	public static ResearchValidation2 getInstance() {
		return instance;
	}

	public void setListener(IIncrementalListChangeListener listener) {
		this.listener = listener;
	}

	public IIncrementalListChangeListener getListener() {
		return listener;
	}
}
