/*
 * Orders two members by their declaring types, and BCCCompletionProposalComparator uses it for
 * pairs of fields. Members of the same fully qualified type are ordered by element name; otherwise
 * FastRelativeResolver's superclass and subclass checks decide, then an interface paired with
 * java.lang.Object, and any other pair gives NO_RELATION. Arguments that are not members, and Java
 * model errors, give BCCCompletionProposalComparator.NO_RESULT.
 */
package edu.fenrarex.serl.bcc;

import edu.fenrarex.serl.bcc.util.type.FastRelativeResolver;

import java.util.Comparator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;

class MemberRelationComparator implements Comparator {
	protected final static int NO_RELATION = -50000;
	private FastRelativeResolver frr = FastRelativeResolver.getInstance();

	public MemberRelationComparator() {
	}

	public int compare(Object first, Object second) {
		if (first instanceof IMember && second instanceof IMember) {
			IMember mem0 = (IMember) first;
			IMember mem1 = (IMember) second;
			IType type0 = mem0.getDeclaringType();
			IType type1 = mem1.getDeclaringType();
			// Plain string order of names, so a field named count sorts before one named size.
			if (type0.getFullyQualifiedName('.').equals(type1.getFullyQualifiedName('.'))) {
				// use member names
				return mem0.getElementName().compareTo(mem1.getElementName());
			} else {
				// use super/subclass relations, non-static
				try {
					if (frr.isSuperclassOf(type0, type1)) {
						return 1; // subclass last
					} else if (frr.isSubclassOf(type0, type1)) {
						return -1; // subclass last
					} else if (type0.isInterface()
							&& type1.getFullyQualifiedName('.').equals("java.lang.Object")) {
						// An interface paired with java.lang.Object puts the interface's member
						// first, in either argument order.
						return -1; // interface that is subclass first
					} else if (type1.isInterface() && type0.getFullyQualifiedName('.').equals("java.lang.Object")) {
						return 1; // interface that is subclass first
					} else {
						return NO_RELATION; // give up
					}
				} catch (JavaModelException e) {
					System.out.println(e.getMessage());
					e.printStackTrace();
					return BCCCompletionProposalComparator.NO_RESULT;
				} catch (CoreException e) {
					e.printStackTrace();
					return BCCCompletionProposalComparator.NO_RESULT;
				}
			}
		}
		return BCCCompletionProposalComparator.NO_RESULT;
	}
}
