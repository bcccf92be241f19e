package edu.fenrarex.serl.bcc.filter.context;

import edu.fenrarex.serl.bcc.filter.IFilterDefinitions;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;

/**
 * 
 * <p>
 * Implementers of this interface are able to answer questions about matching entities with specified filters.
 * Additionally, the invocation context is taken into consideration.
 * In particular, it is important to differentiate between internal and external contexts. An internal context is
 * within the same class, that is, the methods may have protected as well public visibility semantics. An external
 * context (or subclass, see below) refers to methods on an instance of class <code>Bar</code>, within a block of code
 * that doesn't exists within class <code>Bar</code>. The subclass context lies somewhere weirdly in between; its a mix
 * of internal and external contexts.
 * </p>
 * 
 * @see edu.fenrarex.serl.bcc.filter.context.ContextUtil
 * @see edu.fenrarex.serl.bcc.filter.IFilterDefinitions
 * 
 */
public interface IContextSensitiveFilterDefinitions extends IFilterDefinitions {

    /*
     * Contexts
     * ------------------------- 
     * Internal: 00100000 
     * Subclass: 00110000 
     * External: 01000000
     */
    public static final int INTERNAL_CONTEXT = 1 << 5;
    /**
     * Subclass shares the internal bit and adds bit 4, so testing the internal bit with a mask
     * matches both internal and subclass, while external has its own bit 6.
     */
    public static final int SUBCLASS_CONTEXT = (1 << 5) | (1 << 4);
    public static final int EXTERNAL_CONTEXT = 1 << 6;

    /**
     * 
     * @param invoker
     * @param method
     * @param context
     * @return
     * @throws CoreException
     * @throws ClassNotFoundException
     */
    public boolean isHidden(final IType invoker, final IMethod method, final int context) throws CoreException, ClassNotFoundException;
    
    /**
     * Same query with the invoker given as a compiler binding, as returned by
     * ContextUtil.getCompletionInvocationType.
     */
    public boolean isHidden(final ReferenceBinding invoker, final IMethod method, final int context) throws CoreException, ClassNotFoundException;

}
