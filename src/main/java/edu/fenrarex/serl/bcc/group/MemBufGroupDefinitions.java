/*
 * Keeps group members in memory, keyed by their fully qualified method string, and resolves a JDT
 * method to its member. A lookup tries the declaring type's full signature, then the simple
 * signature, then each supertype with both forms. A hit on a supertype is cached under the
 * declaring type's key, so a repeat lookup finds it directly. Listeners are kept in registration
 * order and are only called through notifyListeners.
 */
package edu.fenrarex.serl.bcc.group;

import edu.fenrarex.serl.bcc.util.Util;
import edu.fenrarex.serl.bcc.util.type.TypeHierarchyCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;

public class MemBufGroupDefinitions implements IGroupDefinitions {

	private Vector listeners;
	private HashMap definitions;
	private HashSet groups;
	
	public MemBufGroupDefinitions() {
		listeners = new Vector();
		definitions = new HashMap();
		groups = new HashSet();
	}
	
	public void addGroupDefinitionsListener(IGroupDefinitionsListener l) {
		if (l == null) {
			throw new NullPointerException();
		}
		listeners.add(l);
	}

	public void addGroupMember(GroupMember gm) {
		// The key is getFqmn, which is null when the class or method is unset. A later member with
		// the same key replaces the earlier one.
		definitions.put(gm.getFqmn(), gm); 
		if(gm.getGroup() != null) {
			groups.add(gm.getGroup());
		}
	}
	
	public Set getGroups() {
		// Returns a copy, so callers cannot change the internal set.
		return new HashSet(groups);
	}
	
	/**
	 * Leaves listeners in place and does not notify them; cached supertype hits are removed as
	 * well.
	 */
	public void clear() {
		definitions.clear();
		groups.clear();
	}
	
	public GroupMember getGroupMember(IMethod method) {
		IType decType = method.getDeclaringType();
		
		GroupMember gm = new GroupMember();
		
		gm.setFqcn(decType.getFullyQualifiedName('.'));
		gm.setMethodName(Util.constructMethodStringFQParams(method));
		
		if(definitions.get(gm.getFqmn()) != null) {
			return (GroupMember) definitions.get(gm.getFqmn());
		}
		
	    // not found with the fully qualified signature, try the simple one
		if(definitions.get(Util.getSimpleMethodSig(gm.getFqmn())) != null) {
			return (GroupMember) definitions.get(Util.
					getSimpleMethodSig(gm.getFqmn()));
		}
		
		// search up the supertypes
		try {
			ITypeHierarchy th = 
				TypeHierarchyCache.getDefault().getSupertypeHierarchy(decType);
			IType[] superTypes = th.getAllSupertypes(decType);
			
			for(int i = 0; i < superTypes.length; i++) {
				String fqn = new StringBuffer().
					append(superTypes[i].getFullyQualifiedName('.')).
					append(".").append(gm.getMethodName()).
					toString();
				
				if(definitions.get(fqn) != null) {
					// Caches the supertype's member under the declaring type's key for later
					// lookups.
					definitions.put(gm.getFqmn(), definitions.get(fqn));
					
					return (GroupMember) definitions.get(fqn);
				}
				
				fqn = new StringBuffer().
					append(superTypes[i].getFullyQualifiedName('.')).
					append(".").append(Util.getSimpleMethodSig(gm.
							getMethodName())).
					toString();
				
				if(definitions.get(fqn) != null) {
					definitions.put(gm.getFqmn(), definitions.get(fqn));
					
					return (GroupMember) definitions.get(fqn);	
				}	
			}
		} catch (CoreException e) {
			// A failure to build the hierarchy is printed and the lookup returns null.
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * The key is built as class, dot, method string, so the second argument must match the method
	 * part of getFqmn exactly.
	 */
	public GroupMember getGroupMember(String fqcn, String fqmn) {
		return (GroupMember) 
			definitions.get(new StringBuffer().append(fqcn).append('.').append(fqmn).toString());		
	}

	public void notifyListeners() {
		// A listener registered twice is called twice, since the Vector keeps duplicates; remove
		// drops only the first occurrence.
		for(Iterator it = listeners.iterator(); it.hasNext();) {
			IGroupDefinitionsListener l = (IGroupDefinitionsListener) it.next();
			
			l.definitionsChanged(this);
		}
	}

	public void removeGroupDefinitionsListener(IGroupDefinitionsListener l) {
		listeners.remove(l);
	}	
	
}
