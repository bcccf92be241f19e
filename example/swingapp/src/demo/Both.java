/*
 * Two package-private interfaces each declare run(); Both inherits both identical declarations.
 */
package demo;

interface Left {
	void run();
}

interface Right {
	void run();
}

public interface Both extends Left, Right {
}
