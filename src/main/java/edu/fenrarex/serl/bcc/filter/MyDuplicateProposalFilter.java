/*
 * Removes method proposals whose signature, with fully qualified parameter types, equals that of
 * the Java proposal just before it. Only adjacent duplicates collapse, and the first of each run
 * stays.
 */
package edu.fenrarex.serl.bcc.filter;

import edu.fenrarex.serl.bcc.util.Util;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.internal.ui.text.java.AbstractJavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.AbstractProposalFilter;
import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;

public class MyDuplicateProposalFilter extends AbstractProposalFilter {

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.ui.text.java.AbstractProposalFilter#filter(java.util.List, org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext)
	 */
	public void filter(List proposals, ContentAssistInvocationContext context) {
		Iterator it = proposals.iterator();
		
		AbstractJavaCompletionProposal current = null;
		AbstractJavaCompletionProposal last = null;
		
		// Non-Java proposals are skipped without resetting last, so duplicates on either side of a
		// template are still compared.
		while(it.hasNext()) {
			Object next = it.next();
			// Only Java proposals have an element; any other kind, such as a template, is skipped.
			if (!(next instanceof AbstractJavaCompletionProposal))
				continue;
			current = (AbstractJavaCompletionProposal)next;
			if (current.getJavaElement() != null && current.getJavaElement().getElementType() == IJavaElement.METHOD) {
				IMethod curM = (IMethod)current.getJavaElement();
				if (last != null) {
					if (last.getJavaElement() != null && last.getJavaElement().getElementType() == IJavaElement.METHOD) {
						IMethod lastM = (IMethod)last.getJavaElement();
						// Because only neighbours are compared, two equal methods separated by a
						// different Java proposal both survive.
						if (Util.constructMethodStringFQParams(curM).equals(Util.constructMethodStringFQParams(lastM))) {
							it.remove();
						}
					}
				}
			}
			// last moves on even when current was removed. In a run A, A, A the second A matches
			// the first and the third matches the second, so only the first A remains.
			last = current;
		}
	}

}
