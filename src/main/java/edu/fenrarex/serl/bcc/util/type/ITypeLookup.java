/*
 * Maps a fully qualified type name to a JDT IType.
 */
package edu.fenrarex.serl.bcc.util.type;

import org.eclipse.jdt.core.IType;

public interface ITypeLookup {
    IType getType(String fqn) throws ClassNotFoundException;
}
