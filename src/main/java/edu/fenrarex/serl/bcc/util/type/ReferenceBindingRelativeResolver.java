/*
 * Decides subclass relationships where the supertype is given as a fully qualified name or a
 * compiler ReferenceBinding, and the subtype as a ReferenceBinding or a JDT IType. The Object
 * overload dispatches on the two argument types to one of two strategies: walking the binding's
 * superclass chain, or scanning all supertypes from the shared TypeHierarchyCache. Both compare
 * readable or dotted names as strings. Both treat java.lang.Object, and the type itself, as
 * matches.
 */
package edu.fenrarex.serl.bcc.util.type;

import java.util.HashSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;

public class ReferenceBindingRelativeResolver implements IRelativeResolver {

    private static final boolean PERF = false;
    
    private static ReferenceBindingRelativeResolver instance = new ReferenceBindingRelativeResolver();
    
    public static ReferenceBindingRelativeResolver getInstance() {
        return instance;
    }
    
    private ReferenceBindingRelativeResolver() {}
    
    public boolean isSubclassOf(String sup, ReferenceBinding sub) throws JavaModelException {
        long then = 0, now = 0;
        if(PERF)
            then = System.currentTimeMillis();
        if(sup.equals("java.lang.Object"))
            return true;
        // Trimming both sides lets a name with surrounding whitespace still match the type itself.
        if(sup.trim().equals(new String(sub.readableName()).trim()))
            return true;    
        try {
            ReferenceBinding superClass = sub.superclass();
            HashSet gs = new HashSet();
            // Only the superclass chain is collected, so an interface name given as sup gives
            // false unless it equals sub. For example, sup "java.util.AbstractList" with
            // ArrayList's binding collects AbstractList and AbstractCollection and returns true.
            while(superClass != null) {
                // Stops at Object, or where the chain ends without it.
                if(new String(superClass.readableName()).equals("java.lang.Object"))
                    break;
                gs.add(new String(superClass.readableName()));
                superClass = superClass.superclass();
            }
            return gs.contains(sup);
        } finally {
            if(PERF) {
                now = System.currentTimeMillis();
                System.out.println("it took " + (now - then) + "ms to determine if " + sup.trim() + " is a superclass of " + new String(sub.readableName()).trim());
            }
        }
    }
    
    public boolean isSubclassOf(ReferenceBinding sup, IType sub) throws JavaModelException, CoreException {
        long then = 0, now = 0;
        if(PERF)
            then = System.currentTimeMillis();
        if(new String(sup.readableName()).equals("java.lang.Object"))
            return true;
        if(new String(sup.readableName()).trim().equals(sub.getFullyQualifiedName('.').trim()))
            return true;    
        try {
			// Uses the full hierarchy from the shared cache, built once per dotted name; its
			// getAllSupertypes includes interfaces as well as superclasses.
			ITypeHierarchy th = TypeHierarchyCache.getDefault().getHierarchy(sub);
			IType[] sups = th.getAllSupertypes(sub);
			for(int i = 0; i < sups.length; i++) {
				if(sups[i].getFullyQualifiedName('.').equals(new String(sup.readableName())))
					return true;
			}
			return false;
        } finally {
            if(PERF) {
                now = System.currentTimeMillis();
                System.out.println("it took " + (now - then) + "ms to determine if " + new String(sup.readableName()).trim() + " is a superclass of " + sub.getFullyQualifiedName('.').trim());
            }
        }
    }
    
    /**
     * @param sup ReferenceBinding instance or String instance (fully qualified name)
     * @param sub ReferenceBinding instance or IType instance
     */
    public boolean isSubclassOf(Object sup, Object sub) throws JavaModelException, CoreException {
        // Only two pairs are handled: a String with a ReferenceBinding, and a ReferenceBinding
        // with an IType. Any other pair throws UnsupportedOperationException naming sup's class.
        if(sub instanceof ReferenceBinding && sup instanceof String) {
            return isSubclassOf((String) sup, (ReferenceBinding) sub);
        }
        else
        if(sub instanceof IType && sup instanceof ReferenceBinding) {
            return isSubclassOf((ReferenceBinding) sup, (IType) sub);
        }
        else
            throw new UnsupportedOperationException(new StringBuffer("Can't determine inheritance relationship for type rep'd by class: ")
                    .append(sup.getClass().getName())
                    .toString());
    }
    
}
