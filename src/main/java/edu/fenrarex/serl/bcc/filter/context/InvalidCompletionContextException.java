package edu.fenrarex.serl.bcc.filter.context;

/**
 * This exception is thrown when <code>ContextUtil</code> returns a completion class which is of an inappropriate
 * type, such as a <code>ProblemBinding</code>!
 */
public class InvalidCompletionContextException extends Exception {
	/**
	 * Thrown without a message by ContextUtil when no usable receiver type can be found.
	 */
	public InvalidCompletionContextException() {
		super();
	}

	public InvalidCompletionContextException(String message) {
		super(message);
	}

	public InvalidCompletionContextException(Throwable cause) {
		super(cause);
	}

	public InvalidCompletionContextException(String message, Throwable cause) {
		super(message, cause);
	}
}
