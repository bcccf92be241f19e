/*
 * Contract for deciding whether sub inherits from sup, with argument types set by each
 * implementation.
 */
package edu.fenrarex.serl.bcc.util.type;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaModelException;

public interface IRelativeResolver {
	boolean isSubclassOf(Object sup, Object sub) throws JavaModelException, CoreException;
}
