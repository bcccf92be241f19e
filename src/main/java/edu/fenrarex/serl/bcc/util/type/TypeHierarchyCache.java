/*
 * Caches JDT type hierarchies in a single shared instance. One map holds full hierarchies and
 * another holds supertype-only hierarchies, both keyed by the type's dotted fully qualified name.
 * Each getter builds its hierarchy with a null progress monitor on the first request for a name.
 * After that it returns the stored object until clearCache or clearCacheOfType removes the entry.
 */
package edu.fenrarex.serl.bcc.util.type;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;

public class TypeHierarchyCache implements ITypeHierarchyCache {
    
    private static final boolean PERF = false;
    
    /**
     * The initial capacity of 500 only sizes the table up front; it is not a limit.
     */
    private HashMap cachedTypeHierarchies = new HashMap(500);
    
    private HashMap cachedSupertypeHierarchies = new HashMap(500);
    
    private static final TypeHierarchyCache instance = new TypeHierarchyCache();
    public static TypeHierarchyCache getDefault() { return instance; }
    private TypeHierarchyCache() { }
    
    public void clearCache() {
    	cachedTypeHierarchies.clear();
    	cachedSupertypeHierarchies.clear();
    }
    
	public void clearCacheOfType(IType target) {
		// Drops the type from both maps, so the next request of either kind rebuilds it.
		cachedTypeHierarchies.remove(target.getFullyQualifiedName('.'));
		cachedSupertypeHierarchies.remove(target.getFullyQualifiedName('.'));
	}
	
	/* (non-Javadoc)
	 * @see edu.fenrarex.serl.bcc.util.type.ITypeHierarchyCache#getHierarchy(org.eclipse.jdt.core.IType)
	 */
	public ITypeHierarchy getHierarchy(IType type) throws CoreException {
        long then = 0, now = 0;
        if(PERF)
            then = System.currentTimeMillis();
        String fqn = type.getFullyQualifiedName('.');
        try {
            // Uses containsKey rather than a null check, so any stored entry is returned as it is.
            // Two types with the same dotted name share one entry.
            if(!cachedTypeHierarchies.containsKey(fqn)) {
                ITypeHierarchy th = type.newTypeHierarchy(new NullProgressMonitor());
                cachedTypeHierarchies.put(fqn, th);
                return th;
            }
            return (ITypeHierarchy) cachedTypeHierarchies.get(fqn);
        } finally {
            if(PERF) {
                now = System.currentTimeMillis();
                System.out.println("it took " + (now - then) + "ms to get type hierarchy for type: " + type.getFullyQualifiedName('.'));
            }
        }
    }
	
	/* (non-Javadoc)
	 * @see edu.fenrarex.serl.bcc.util.type.ITypeHierarchyCache#getSupertypeHierarchy(org.eclipse.jdt.core.IType)
	 */
    public ITypeHierarchy getSupertypeHierarchy(IType type) throws CoreException {
        long then = 0, now = 0;
        if(PERF)
            then = System.currentTimeMillis();
        String fqn = type.getFullyQualifiedName('.');
        try {
            if(!cachedSupertypeHierarchies.containsKey(fqn)) {
                // Built with newSupertypeHierarchy, which holds only the type's supertypes;
                // getHierarchy's full hierarchy also covers subtypes.
                ITypeHierarchy th = type.newSupertypeHierarchy(new NullProgressMonitor());
                cachedSupertypeHierarchies.put(fqn, th);
                return th;
            }
            return (ITypeHierarchy) cachedSupertypeHierarchies.get(fqn);
        } finally {
            if(PERF) {
                now = System.currentTimeMillis();
                System.out.println("it took " + (now - then) + "ms to get type hierarchy for type: " + type.getFullyQualifiedName('.'));
            }
        }
    }
    
    public void printStats(PrintStream ps) {
        // Reports only the full-hierarchy map; supertype hierarchies are not counted. Both lines
        // print the same number, the map's entry count.
        ps.println(new StringBuffer("Keys in TypeHierarchyCache: ").append(cachedTypeHierarchies.keySet().size()).toString());
        ps.println(new StringBuffer("Values in TypeHierarchyCache: ").append(cachedTypeHierarchies.size()).toString());
    }
    
    public void printMappings(PrintStream ps) {
        // Lists each full-hierarchy entry as its name followed by the hierarchy's string form.
        Iterator it = cachedTypeHierarchies.keySet().iterator();
        ps.println("TypeHierarchyCache ---------------------------------");
        while(it.hasNext()) {
            String fqn = (String) it.next();
            ps.println(new StringBuffer(String.valueOf(fqn)).append(": ").append(cachedTypeHierarchies.get(fqn)).toString());
        }
        ps.println("End TypeHierarchyCache --------------------------------");
    }
}
