/*
 * Callback run when a set of group definitions changes.
 */
package edu.fenrarex.serl.bcc.group;

public interface IGroupDefinitionsListener {
	
	public void definitionsChanged(IGroupDefinitions groupDefinitions);

}
