/*
 * Base for filter definitions built from a source file and a utility thread, whose hiding checks
 * must go through the context-taking isHidden overloads.
 */
package edu.fenrarex.serl.bcc.filter.context;

import edu.fenrarex.serl.bcc.util.AbstractDefinitionsFileHandler;
import edu.fenrarex.serl.bcc.util.MyUtilityThread;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IMethod;

public abstract class ContextSensitiveFilterDefinitions extends AbstractDefinitionsFileHandler implements IContextSensitiveFilterDefinitions {

	public ContextSensitiveFilterDefinitions(File source, MyUtilityThread utilThread) {
		super(source, utilThread);
	}

	/**
	 * Final and always false, so no subclass can hide a method without a context.
	 */
	public final boolean isHidden(IMethod method) throws CoreException {
		return false;
	}

}
