/*
 * Orders two methods for the completion list, first by the use count of their groups and then by
 * the relation between their declaring types. Group membership comes from the registered
 * definitions, searched in the order added, and is cached per method in methodToGroupMap; as a
 * definitions listener, definitionsChanged empties that cache. compare returns a sign or string
 * comparison, NO_RELATION when the two types are unrelated, and
 * BCCCompletionProposalComparator.NO_RESULT for non-method arguments or Java model errors. The
 * project given at construction resolves group target types by name.
 */
package edu.fenrarex.serl.bcc;

import edu.fenrarex.serl.bcc.group.Group;
import edu.fenrarex.serl.bcc.group.GroupMember;
import edu.fenrarex.serl.bcc.group.IGroupDefinitions;
import edu.fenrarex.serl.bcc.group.IGroupDefinitionsListener;
import edu.fenrarex.serl.bcc.util.Util;
import edu.fenrarex.serl.bcc.util.type.FastRelativeResolver;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;

public class GroupRelationComparator implements Comparator, IGroupDefinitionsListener {
	/**
	 * Returned when the declaring types differ with no superclass, subclass or interface-to-Object
	 * link; BCCCompletionProposalComparator then lets the pair fall through its method step.
	 */
	protected final static int NO_RELATION = -50000;
	/**
	 * Holds only methods that were found in a group, so a method in no group is looked up again on
	 * every comparison.
	 */
	protected HashMap methodToGroupMap = new HashMap();
	private Vector groupDefinitions = new Vector();
	
	private FastRelativeResolver frr;
	private IJavaProject project;
	
	public GroupRelationComparator(IJavaProject project) {
		this.project = project;
		frr = FastRelativeResolver.getInstance();
	}
	
	public void addGroupDefinitions(IGroupDefinitions gd) {
		groupDefinitions.add(gd);
	}
	
	/**
	 * The first definitions object that knows the method wins; null when none does.
	 */
	private GroupMember getGroupMember(IMethod m) {
		GroupMember gm = null;
		IGroupDefinitions gd;
		for(Iterator gdIt=groupDefinitions.iterator(); gdIt.hasNext();) {
			gd = (IGroupDefinitions)gdIt.next();
			if((gm = gd.getGroupMember(m)) != null) 
				return gm;
		}
		return null;
	}
	
	public int compare(Object first, Object second) {
		if (first instanceof IMethod && second instanceof IMethod) {
			IMethod mem0 = (IMethod) first;
			IMethod mem1 = (IMethod) second;
			String fqmn0 = Util.constructMethodString(mem0);
			String fqmn1 = Util.constructMethodString(mem1);
			IType type0 = mem0.getDeclaringType();
			IType type1 = mem1.getDeclaringType();

			if(mem0.getElementName().startsWith("remove")) {
				System.out.print("");
			}
			GroupMember gm1;
			if((gm1 = (GroupMember)methodToGroupMap.get(mem0)) == null) {
				gm1 = getGroupMember(mem0);
				if(gm1 != null) { methodToGroupMap.put(mem0, gm1); }
			}
			GroupMember gm2;
			if((gm2 = (GroupMember)methodToGroupMap.get(mem1)) == null) {
				gm2 = getGroupMember(mem1);
				if(gm2 != null) { methodToGroupMap.put(mem1, gm2); }
			}
			// A grouped member counts its group's use count, an ungrouped member its own count,
			// and a method with no member counts 0. The higher count sorts first: with use1 = 5
			// and use2 = 2 the result is -1, so the first method comes first.
			if(gm1 != null || gm2 != null) {
				double use1 = 0, use2 = 0;
				Group grp1 = null, grp2 = null;
				if(gm1 != null) {
					grp1 = gm1.getGroup();
					if(grp1 != null) use1 = grp1.getUseCount();
					else use1 = gm1.getUseCount();
				}
				if(gm2 != null) {
					grp2 = gm2.getGroup();
					if(grp2 != null) use2 = grp2.getUseCount();
					else use2 = gm2.getUseCount();
				}
				if(use1 > use2) return -1; 
				else if(use1 < use2) return 1;
				else if(grp1 == grp2 && grp1 != null) return fqmn0.compareTo(fqmn1);
				else {
					// Otherwise each grouped method is compared as if it were the group's smallest
					// member on the group's target type. An interface target, or one not found in
					// the project, keeps the method's own declaring type.
					if(grp1 != null) {
						try {
							String type = grp1.getTargetType();							
							// If the lookup throws, the exception is printed and this method keeps
							// both its own declaring type and its own method string.
							IType tmp = project.findType(type);
							if(tmp != null && !tmp.isInterface()) type0 = tmp;
							fqmn0 = grp1.getSmallest();
						} catch (JavaModelException e) {
							e.printStackTrace();
						}
					} 
					if(grp2 != null) {
						try {
							String type = grp2.getTargetType();
							IType tmp = project.findType(type);
							if(tmp != null && !tmp.isInterface()) type1 = tmp;
							fqmn1 = grp2.getSmallest();
						} catch (JavaModelException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// The types compared here may be group target types, so two grouped methods sharing a
			// target type are ordered by their groups' smallest strings.
			if (type0.getFullyQualifiedName('.').equals(type1.getFullyQualifiedName('.'))) {
				// use method names
				return fqmn0.compareTo(fqmn1);
			} else {
				// use super/subclass relations, non-static
				try {
					// A true isSuperclassOf(type0, type1) puts the first method after the second;
					// a true isSubclassOf puts it before.
					if (frr.isSuperclassOf(type0, type1)) {
						return 1; // subclass last
					} else if (frr.isSubclassOf(type0, type1)) {
						return -1; // subclass last
					} else if (type0.isInterface()
							&& type1.getFullyQualifiedName('.').equals("java.lang.Object")) {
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
	
	/**
	 * Emptying the cache makes later comparisons query the definitions again, so a membership
	 * change is seen on the next comparison.
	 */
	public void definitionsChanged(IGroupDefinitions gd) {
		methodToGroupMap.clear();
	}
}
