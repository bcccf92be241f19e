/*
 * Supplies JDT type hierarchies for a type: either the full hierarchy or only its supertypes.
 */
package edu.fenrarex.serl.bcc.util.type;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;

public interface ITypeHierarchyCache {

	ITypeHierarchy getHierarchy(IType type) throws CoreException;

	ITypeHierarchy getSupertypeHierarchy(IType type) throws CoreException;

}
