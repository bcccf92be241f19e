package edu.fenrarex.serl.bcc.filter.context;

import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;

/**
 * Adapter class to convert Eclipse normal compilation units into internal compilation units. The IDE
 * compilation units are the ones that you get from a <code>JavaProject</code>, when accessing the project's
 * source folder, for example. Our algorithms operate on the normal compilation units - full ASTs,
 * completions, etc, are all operated on these, hence the adaptor class.
 */
public class CompilationUnitAdapter implements ICompilationUnit {

    private org.eclipse.jdt.core.ICompilationUnit cu;

    public CompilationUnitAdapter(org.eclipse.jdt.core.ICompilationUnit cu) {
        this.cu = cu;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jdt.internal.compiler.env.ICompilationUnit#getContents()
     */
    public char[] getContents() {
        try {
            // A read failure yields a single space rather than an empty array or an exception, so
            // callers always get at least one character to parse.
            return cu.getSource().toCharArray();
        } catch (JavaModelException e) {
            return new char[] { ' ' };
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jdt.internal.compiler.env.ICompilationUnit#getMainTypeName()
     */
    public char[] getMainTypeName() {
        // Throws if the unit has no primary type, since findPrimaryType's result is used without a
        // null check. The main type name is the simple one, as the file is named.
        return this.cu.findPrimaryType().getElementName().toCharArray();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jdt.internal.compiler.env.ICompilationUnit#getPackageName()
     */
    public char[][] getPackageName() {
        String pn = this.cu.findPrimaryType().getPackageFragment().getElementName();
        // The default package has an empty name and gets no segment at all.
        if (pn.length() == 0)
            return new char[0][];
        String[] split = pn.split("\\.");
        char[][] ret = new char[split.length][];
        // Example: "edu.fenrarex.serl" gives three arrays, 'edu', 'fenrarex' and 'serl'.
        for (int i = 0; i < split.length; i++) {
            ret[i] = split[i].toCharArray();
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jdt.internal.compiler.env.ICompilationUnit#getFileName()
     */
    public char[] getFileName() {
        try {
            // The path is the workspace path converted to the host's separator form, not a file
            // system location.
            return this.cu.getUnderlyingResource().getFullPath().toOSString().toCharArray();
        } catch (JavaModelException e) {
            e.printStackTrace();
            // As with getContents, failure gives a one-space name instead of propagating.
            return new char[] { ' ' };
        }
    }
    
}
