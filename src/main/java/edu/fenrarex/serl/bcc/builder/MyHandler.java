/*
 * Receives checker reports as a message object plus a character offset, at three severities.
 */
package edu.fenrarex.serl.bcc.builder;

public abstract class MyHandler {

	public abstract void error(Object message, int startPosition);
	public abstract void fatalError(Object message, int startPosition);
	public abstract void warning(Object message, int startPosition);

}
