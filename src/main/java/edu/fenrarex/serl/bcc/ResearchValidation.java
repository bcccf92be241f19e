/*
 * Receives proposal-list changes through an empty handler. Callers can store a completion-type
 * string here and read it back.
 */
package edu.fenrarex.serl.bcc;

import java.util.List;

import org.eclipse.jdt.internal.ui.text.java.IIncrementalListChangeListener;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;

public class ResearchValidation implements IIncrementalListChangeListener {
	private String completionType;
	
	/**
	 * Nothing is done with the proposals or the context.
	 */
	public void listChanged(List proposals, JavaContentAssistInvocationContext context) {
	}
	
	public void setCompletionType(String completionType) {
		this.completionType = completionType;
	}
	
	public String getCompletionType() {
		return completionType;
	}
}
