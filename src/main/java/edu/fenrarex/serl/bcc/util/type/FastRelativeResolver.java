/*
 * Answers whether one JDT type is a subtype of another. For each subtype it caches the set of all
 * its supertypes, taken from a supertype hierarchy. The first query for a subtype builds that set,
 * and later queries reuse it until clearCache or clearCacheOfType drops it. clearCacheOfType
 * compares by dotted fully qualified name, so it also removes keys and set members that are
 * different IType handles carrying the same name.
 */
package edu.fenrarex.serl.bcc.util.type;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;

public class FastRelativeResolver implements IRelativeResolver {

    private static final boolean PERF = false;
    
    private static FastRelativeResolver instance = new FastRelativeResolver();
    
    public static FastRelativeResolver getInstance() {
        return instance;
    }
    
    private HashMap superClasses; 
    
    private FastRelativeResolver() {
        superClasses = new HashMap();
    }
    
    public void clearCache() {
        superClasses.clear();
    }
    
	/**
	 * First removes the target's own entry, then every entry whose supertype set contains the
	 * target. With recurse, it repeats this name-based removal, without further recursion, for
	 * each of the target's supertypes; this step is skipped for java.lang.Object.
	 */
	public void clearCacheOfType(IType target, boolean recurse) throws JavaModelException {
		Iterator keyIt = superClasses.keySet().iterator();
		while(keyIt.hasNext()) {
			IType key = (IType) keyIt.next();
			if(key.getFullyQualifiedName('.').equals(target.getFullyQualifiedName('.')))
				keyIt.remove();
		}
		Iterator it = superClasses.keySet().iterator();
		// Once the current entry is removed, the labelled continue moves straight to the next key,
		// so the rest of its set is not scanned.
		outer: while(it.hasNext()) {
			IType outerKey = (IType) it.next();
			HashSet hs = (HashSet) superClasses.get(outerKey);
			keyIt = hs.iterator();
			while(keyIt.hasNext()) {
				IType key = (IType) keyIt.next();
				if(key.getFullyQualifiedName('.').equals(target.getFullyQualifiedName('.'))) {
					it.remove();
					continue outer;
				}	
			}
		}
		
		if(recurse && !target.getFullyQualifiedName('.').equals("java.lang.Object")) {
			ITypeHierarchy th = target.newTypeHierarchy(new NullProgressMonitor());
			IType[] sups = th.getAllSupertypes(target);
			for(int i = 0; i < sups.length; i++)
				clearCacheOfType(sups[i], false);
		}
	}
	
    public boolean isSubclassOf(IType sup, IType sub) throws JavaModelException {
        long then = 0, now = 0;
        if(PERF)
            then = System.currentTimeMillis();
        // Object counts as a supertype of everything, and a type counts as a subclass of itself.
        // Both are matched by name before any hierarchy is built.
        if(sup.getFullyQualifiedName('.').equals("java.lang.Object"))
            return true;
        if(sup.getFullyQualifiedName('.').equals(sub.getFullyQualifiedName('.')))
            return true;    
        try {
            if(superClasses.get(sub) == null) {
                ITypeHierarchy th = sub.newSupertypeHierarchy(new NullProgressMonitor());
                IType[] sups = th.getAllSupertypes(sub);
                Set gs = new HashSet(Arrays.asList(sups));
                superClasses.put(sub, gs);
            }
            // Membership here uses IType equality, unlike the name comparisons above. For example,
            // sub=ArrayList and sup=java.util.List returns true, because List is in ArrayList's
            // supertype set, which includes interfaces.
            return ((HashSet)superClasses.get(sub)).contains(sup);
        } finally {
            if(PERF) {
                now = System.currentTimeMillis();
                System.out.println("FRR: it took " + (now - then) + "ms to determine if " + sup.getFullyQualifiedName('.').trim() + " is a superclass of " + sub.getFullyQualifiedName('.').trim());
            }
        }
    }
    
    public boolean isSuperclassOf(IType sub, IType sup) throws JavaModelException {
    	return isSubclassOf(sup, sub);
    }
    
    /**
     * 
     * @param sub Object instance of IType
     * @param sup Object instance of IType
     */
    public boolean isSubclassOf(Object sup, Object sub) throws JavaModelException, CoreException {
        if(sup instanceof IType && sub instanceof IType) {
            return isSubclassOf((IType) sup, (IType) sub);
        }
        else
            throw new UnsupportedOperationException(new StringBuffer("Can't determine inheritance relationship for types rep'd by classes: ")
                    .append(sup.getClass().getName())
                    .append(", ")
                    .append(sub.getClass().getName())
                    .toString());
    }
    
}
