/*
 * Finds the position of a called method in an ordered list of completion proposals, matching by
 * fully qualified signature. init searches the elements given to the constructor, keeps the
 * position and the matched IMethod, then clears the list. The constructors that take no collection
 * start empty, so they always throw.
 */
package edu.fenrarex.serl.bcc.validation;

import edu.fenrarex.serl.bcc.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.internal.ui.text.java.AbstractJavaCompletionProposal;

public class ProposalList extends ArrayList {

	private IMethodBinding ccMb;
	private int rank;
	private IMethod method;

	public ProposalList(IMethodBinding ccMb) {
		init(ccMb);
	}

	public ProposalList(int initialCapacity, IMethodBinding ccMb) {
		super(initialCapacity);
		init(ccMb);
	}

	public ProposalList(Collection proposals, IMethodBinding ccMb) {
		super(proposals);
		init(ccMb);
	}
	
	/**
	 * Finds the position of the proposal matching the given method binding,
	 * then empties the list.
	 */
	protected void init(IMethodBinding ccMb) {
		this.ccMb = ccMb;
		Iterator it = iterator();
		String sig1 = Util.constructMethodStringFQParams(ccMb);
		if(sig1.startsWith("drawLine(")) {
			System.out.print("");
		}
		int index = 0;
		try {
			while(it.hasNext()) {
				AbstractJavaCompletionProposal jcp = 
					(AbstractJavaCompletionProposal)it.next();
				IJavaElement je = jcp.getJavaElement();
				// Proposals that are not methods still take a position. For example, with a type
				// proposal followed by two methods where the second matches, the rank is 2.
				if(je == null || je.getElementType() != IJavaElement.METHOD) {
					index++;					
					continue;
				}
				IMethod m = (IMethod)je;
				String sig2 = Util.constructMethodStringFQParams(m);
				if(sig1.equals(sig2)) {
					this.rank = index;
					method = m;
					return;
				}
				index++;
			}
			throw new IllegalStateException("Never found a proposal that matches "
					+ "mb: " + ccMb.getName());
		} finally {
			// Runs after a match and after the throw alike, so the list is empty after
			// construction.
			clear();
		}
	}

	public int getRank() {
		return rank;
	}

	public IMethod getMethod() {
		return method;
	}
}
