package edu.fenrarex.serl.bcc;

import java.util.Comparator;

import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.ILocalVariable;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.internal.ui.text.java.AbstractJavaCompletionProposal;

public class BCCCompletionProposalComparator implements Comparator {
	/**
	 * This is a sentinel meaning "no decision". It must never be returned from compare itself and
	 * must differ from every real result, including NO_RELATION (-50000).
	 */
	protected static final int NO_RESULT = -1000000;

	private boolean ignoreRelevance = false;
	private int baselineRelevance = 600;
	protected MemberRelationComparator mrc = new MemberRelationComparator();
	protected GroupRelationComparator grc;
	private static BCCCompletionProposalComparator instance = new BCCCompletionProposalComparator();

	public final static BCCCompletionProposalComparator getInstance() {
		return instance;
	}

	private BCCCompletionProposalComparator() {
	}

	/**
	 * Called once per sorting session. Each call registers the new comparator as a listener on the
	 * persistent definitions in place of the one before.
	 */
	public void setGroupRelationComparator(GroupRelationComparator grc) {
		if (this.grc != null && BCCPlugin.getInstance().getPersistentGroupDefinitions() != null)
			BCCPlugin.getInstance().getPersistentGroupDefinitions().removeGroupDefinitionsListener(this.grc);
		this.grc = grc;
		if (BCCPlugin.getInstance().getPersistentGroupDefinitions() != null) {
			BCCPlugin.getInstance().getPersistentGroupDefinitions().addGroupDefinitionsListener(grc);
			grc.addGroupDefinitions(BCCPlugin.getInstance().getPersistentGroupDefinitions());
		}		
		BCCPlugin.getInstance().setGroupRelationComparator(grc);
	}

	/**
	 * Compare two java completion proposals. Can only compare
	 * AbstractJavaCompletionProposals.
	 */
	public final int compare(Object first, Object second) {
		if (first instanceof AbstractJavaCompletionProposal && second instanceof AbstractJavaCompletionProposal) {
			return compareImpl((AbstractJavaCompletionProposal) first, (AbstractJavaCompletionProposal) second);
		}
		return 0;
	}

	/**
	 * Compares two java completion proposals using the rules in the following
	 * order until one rule returns a result: (returns positive number if ajcp1
	 * should be sorted AFTER ajcp2, negative means ajcp1 should be sorted
	 * BEFORE ajcp2, zero means that order is preserved) 1. compare using
	 * AbstractJavaCompletionProposal.getRelevance(), unless ignoreRelevance is set
	 * or neither relevance exceeds the baseline relevance 2. ajcp with IJavaElement == null
	 * is ordered after ajcp without. 3. package fragment root alphabetical 4. type
	 * alphabetical 5. method groups and relationships (super/subclass etc.) 6. local variable
	 * alphabetical 7. field relationships (super/subclass etc.) ... default
	 * return 0
	 */
	protected int compareImpl(AbstractJavaCompletionProposal ajcp1, AbstractJavaCompletionProposal ajcp2) {
		// Relevance is used only when ignoreRelevance is off and at least one proposal scores
		// above the baseline (600 by default). With both at or below it, ordering falls through to
		// element kind and name. Example: 550 vs 580 skips this step, while 550 vs 650 returns 100
		// and the 650 sorts first.
		if (!isIgnoreRelevance() && (ajcp1.getRelevance() > getBaselineRelevance() || ajcp2.getRelevance() > getBaselineRelevance())) {
			// Subtracting the first from the second sorts higher relevance first. Relevance values
			// are small, so the difference does not overflow.
			int diff = ajcp2.getRelevance() - ajcp1.getRelevance(); // backwards
																	// on purpose
			if (diff != 0) {
				return diff;
			}
		}

		// Each later rule dereferences getJavaElement(), so nulls must be settled here. A proposal
		// with no element sorts after one with an element.
		if (ajcp1.getJavaElement() == null && ajcp2.getJavaElement() == null) {
			return 0;
		} else if (ajcp1.getJavaElement() == null) {
			return 1;
		} else if (ajcp2.getJavaElement() == null) {
			return -1;
		}

		// The order of these steps sets which kind wins. Package fragment roots come first, types
		// go last, then methods and local variables come before fields. Reordering the calls
		// changes the list order.
		int pkgCmp = packageCompareImpl(ajcp1, ajcp2);
		if (pkgCmp != NO_RESULT) {
			return pkgCmp;
		}

		int typeCmp = typeCompareImpl(ajcp1, ajcp2);
		if (typeCmp != NO_RESULT) {
			return typeCmp;
		}

		int methodCmp = methodCompareImpl(ajcp1, ajcp2);
		if (methodCmp != NO_RESULT) {
			return methodCmp;
		}

		int localVarCmp = localVarCompareImpl(ajcp1, ajcp2);
		if (localVarCmp != NO_RESULT) {
			return localVarCmp;
		}

		int fieldCmp = fieldCompareImpl(ajcp1, ajcp2);
		if (fieldCmp != NO_RESULT) {
			return fieldCmp;
		}

		return 0;
	}

	/**
	 * Compares two java completion proposals using the following rules
	 * 1. ajcp with IField in first is ordered before everything else (returns -1)
	 * 2. ajcp with IField in second is ordered after everything else (returns 1)
	 * 3. if both ajcp1 and ajcp2 are IField, then the result of the
	 * MemberRelationComparator is returned 
	 * 
	 * Otherwise this method returns NO_RESULT indicating it did not consider the order
	 * definitive enough to return a result.
	 */
	protected int fieldCompareImpl(AbstractJavaCompletionProposal ajcp1, AbstractJavaCompletionProposal ajcp2) {
		// Both-field pairs take mrc's result, unless mrc reports NO_RELATION: then, as for methods,
		// the pair falls through to NO_RESULT and compares as equal.
		if(ajcp1.getJavaElement() instanceof IField && ajcp2.getJavaElement() instanceof IField) {
			int cmp = mrc.compare(ajcp1.getJavaElement(), ajcp2.getJavaElement());
			if (cmp != MemberRelationComparator.NO_RELATION) {
				return cmp;
			}
		} else if(ajcp1.getJavaElement() instanceof IField) {
			return -1;
		} else if(ajcp2.getJavaElement() instanceof IField) {
			return 1;
		}
		return NO_RESULT;
	}
	
	/**
	 * Compares two java completion proposals using the following rules
	 * 1. ajcp with ILocalVariable in first is ordered before everything else (returns -1)
	 * 2. ajcp with ILocalVariable in second is ordered after everything else (returns 1)
	 * 3. if both ajcp1 and ajcp2 are ILocalVariable, then dictionary ordering is returned 
	 * (compareTo)
	 * 
	 * Otherwise this method returns NO_RESULT indicating it did not consider the order
	 * definitive enough to return a result.
	 */
	protected int localVarCompareImpl(AbstractJavaCompletionProposal ajcp1, AbstractJavaCompletionProposal ajcp2) {
		if(ajcp1.getJavaElement() instanceof ILocalVariable && ajcp2.getJavaElement() instanceof ILocalVariable) {
			return ajcp1.getSortString().compareTo(ajcp2.getSortString());
		} else if(ajcp1.getJavaElement() instanceof ILocalVariable) {
			return -1;
		} else if(ajcp2.getJavaElement() instanceof ILocalVariable) {
			return 1;
		}
		return NO_RESULT;
	}
	
	/**
	 * Compares two java completion proposals using the following rules
	 * 1. ajcp with IMethod in first is ordered before everything else (returns -1)
	 * 2. ajcp with IMethod in second is ordered after everything else (returns 1)
	 * 3. if both ajcp1 and ajcp2 are IMethod, then the method will be compared
	 * using fqmn, super/subclass relations, etc. to attempt to group them (methods
	 * in similar "groups", exist in similar "areas") 
	 * 
	 * Otherwise this method returns NO_RESULT indicating it did not consider the order
	 * definitive enough to return a result.
	 */
	protected int methodCompareImpl(AbstractJavaCompletionProposal ajcp1, AbstractJavaCompletionProposal ajcp2) {
		// If grc reports NO_RELATION, the pair falls through to NO_RESULT so later rules can
		// decide. Other grc results, including NO_RESULT, are returned directly.
		if (ajcp1.getJavaElement() instanceof IMethod && ajcp2.getJavaElement() instanceof IMethod) {
			// use super/subclass relations, use GroupRelationComparator
			int cmp = grc.compare(ajcp1.getJavaElement(), ajcp2.getJavaElement());
			if (cmp != GroupRelationComparator.NO_RELATION) {
				return cmp;
			}
		} else if (ajcp1.getJavaElement() instanceof IMethod) {
			return -1;
		} else if (ajcp2.getJavaElement() instanceof IMethod) {
			return 1;
		}
		return NO_RESULT;
	}
	
	/**
	 * Compares two java completion proposals using the following rules
	 * 1. ajcp with IType in first is ordered after everything else (returns 1)
	 * 2. ajcp with IType in second is ordered before everything else (returns -1)
	 * 3. if both ajcp1 and ajcp2 are IType, then dictionary ordering is returned 
	 * (compareTo)
	 * 
	 * Otherwise this method returns NO_RESULT indicating it did not consider the order
	 * definitive enough to return a result.
	 */
	protected int typeCompareImpl(AbstractJavaCompletionProposal ajcp1, AbstractJavaCompletionProposal ajcp2) {
		// Unlike the other rules, a lone type sorts after the other proposal rather than before
		// it.
		if (ajcp1.getJavaElement() instanceof IType && ajcp2.getJavaElement() instanceof IType) {
			return ajcp1.getSortString().compareTo(ajcp2.getSortString());
		} else if (ajcp1.getJavaElement() instanceof IType) {
			return 1;
		} else if (ajcp2.getJavaElement() instanceof IType) {
			return -1;
		}
		return NO_RESULT;
	}

	
	/**
	 * Compares two java completion proposals using the following rules
	 * 1. ajcp with package fragment root in first is ordered before everything else (returns -1)
	 * 2. ajcp with package fragment root in second is ordered after everything else (returns 1)
	 * 3. if both ajcp1 and ajcp2 are package fragment roots, then dictionary ordering is returned 
	 * (compareTo)
	 * 
	 * Otherwise this method returns NO_RESULT indicating it did not consider the order
	 * definitive enough to return a result.
	 */
	protected int packageCompareImpl(AbstractJavaCompletionProposal ajcp1, AbstractJavaCompletionProposal ajcp2) {
		// Comparisons here use element type codes rather than instanceof, because package fragment
		// roots are identified by IJavaElement.PACKAGE_FRAGMENT_ROOT.
		if (ajcp1.getJavaElement().getElementType() == IJavaElement.PACKAGE_FRAGMENT_ROOT && ajcp2.getJavaElement().getElementType() == IJavaElement.PACKAGE_FRAGMENT_ROOT) {
			// 3. compare package names
			return ajcp1.getSortString().compareTo(ajcp2.getSortString());
		} else if (ajcp1.getJavaElement().getElementType() == IJavaElement.PACKAGE_FRAGMENT_ROOT) {
			return -1;
		} else if (ajcp2.getJavaElement().getElementType() == IJavaElement.PACKAGE_FRAGMENT_ROOT) {
			return 1;
		}
		return NO_RESULT;
	}
	
	public int getBaselineRelevance() {
		return baselineRelevance;
	}

	public void setBaselineRelevance(int baselineRelevance) {
		this.baselineRelevance = baselineRelevance;
	}
	
	/**
	 * Whether the relevance of the proposals is skipped when comparing.
	 */
	public boolean isIgnoreRelevance() {
		return ignoreRelevance;
	}

	/**
	 * If ignoreRelevance == true, the relevance of the proposals is not used
	 * when comparing.
	 */
	public void setIgnoreRelevance(boolean ignoreRelevance) {
		this.ignoreRelevance = ignoreRelevance;
	}	
}
