/*
 * Records usage of methods chosen from the completion popup. When a Java method proposal whose
 * element is a method is inserted, the method and its declaring type are passed to a CUAnalyzer,
 * created on the first such insertion and kept for later ones. Every other proposal kind is only
 * printed.
 */
package edu.fenrarex.serl.bcc;

import edu.fenrarex.serl.bcc.method_counter.CUAnalyzer;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.internal.ui.text.java.JavaMethodCompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalInsertionListener;

public class BCCProposalInsertionListener implements ICompletionProposalInsertionListener {
	private CUAnalyzer cuAnalyzer;
	
	public void inserted(ICompletionProposal p) {
		System.out.println(new StringBuffer("In inserted() p = [").append(p.getClass().toString()).append("]").toString());
		if(p instanceof JavaMethodCompletionProposal) {
			JavaMethodCompletionProposal ap = (JavaMethodCompletionProposal)p;
			// Checks the element type before the cast to IMethod.
			if (ap.getJavaElement().getElementType() == IJavaElement.METHOD) {
				IMethod m = (IMethod) ap.getJavaElement();
				IType type = m.getDeclaringType();
				if(cuAnalyzer == null) cuAnalyzer = new CUAnalyzer();
				// record the usage of the inserted method
				cuAnalyzer.recordUsage(m, type);
			}
		}
	}

}
