/*
 * A set of filter rules deciding whether a method should be hidden.
 */
package edu.fenrarex.serl.bcc.filter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IMethod;

public interface IFilterDefinitions {
	public boolean isHidden(IMethod m) throws CoreException;
}
