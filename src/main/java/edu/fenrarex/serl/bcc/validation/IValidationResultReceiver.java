package edu.fenrarex.serl.bcc.validation;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;

/**
 * Indicates that the receiver is willing to accept the results of a validation
 * or profiling session provided via a call to its 
 * {@link #receive(ITypeBinding, IMethodBinding, int, int) receive}
 * method.  These results will be generated via the BCC/ECC heuristic in the
 * form of a ranking for the {@link IMethodBinding} recorded in the
 * parameters of the {@link #receive(ITypeBinding, IMethodBinding, int, int) receive}
 * method.
 *
 */
public interface IValidationResultReceiver {

	/**
	 * Allows the receiver to accept the results of a validation or profiling session
	 * 
	 * @param tb the {@link ITypeBinding} of the MethodInvocation
	 * @param mb the {@link IMethodBinding} that was evaluated
	 * @param offset
	 * @param length
	 */
	public void receive(ITypeBinding tb, IMethodBinding mb, int offset, int length);
	
	/**
	 * Rank values for the invocation most recently passed to receive(); they are read right after
	 * that call.
	 */
	public int getECCAlphaRank();
	
	public int getECCRelevanceRank();
	
	public int getBCCRank();
}
