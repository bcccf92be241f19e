package edu.fenrarex.serl.bcc.group;

import org.eclipse.jdt.core.IMethod;

public interface IGroupDefinitions {

	/**
	 * Looks up the group member defined for a method
	 * 
	 * @param method
	 * @return the group member, or null if none is defined
	 */
	GroupMember getGroupMember(IMethod method);
	
	void addGroupDefinitionsListener(IGroupDefinitionsListener l);
	
	void removeGroupDefinitionsListener(IGroupDefinitionsListener l);
	
	void notifyListeners();
}
