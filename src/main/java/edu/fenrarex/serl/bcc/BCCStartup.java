/*
 * Early-startup hook; earlyStartup() has an empty body and runs no code.
 */
package edu.fenrarex.serl.bcc;

import org.eclipse.ui.IStartup;

public class BCCStartup implements IStartup {	
	public void earlyStartup() {
	}

}
