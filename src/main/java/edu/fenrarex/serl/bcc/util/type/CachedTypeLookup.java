/*
 * Resolves fully qualified type names to JDT ITypes for one configured Java project and caches the
 * results in a map held by a single shared instance. getType checks the map first and, on a miss,
 * asks the project through findType. It stores only non-null results, so a name that cannot be
 * resolved is looked up again on every call. internalLookup instead runs a JDT search for the
 * exact type declaration, in the project or in the whole workspace when no project is set. It uses
 * the cache map as the monitor on which the search requestor publishes its match.
 */
package edu.fenrarex.serl.bcc.util.type;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;

public class CachedTypeLookup implements ITypeLookup {
    
    private static final boolean PERF = false;
    
    private static CachedTypeLookup instance = new CachedTypeLookup();
    
    public static CachedTypeLookup getInstance() {
        return instance;
    }
    private Map types = new HashMap();                      
                                               
    private IJavaProject project;
    
    
    public IJavaProject getProject() {
        return project;
    }
    
    /**
     * Changing the scope does not clear the cache, so entries found under an earlier project stay
     * until clearCache or clearCacheOfType removes them.
     */
    public void setScope(IJavaProject scope) {
        this.project = scope;
    }
    
    private CachedTypeLookup() {
    }
    
    public void clearCache() {
        types.clear();
    }
    
	public void clearCacheOfType(IType target) {
		// Removes only the entry keyed by the type's dot-separated fully qualified name; entries
		// stored under any other spelling of the name stay.
		types.remove(target.getFullyQualifiedName('.'));
	}
	
    public IType getType(String fqn) throws ClassNotFoundException {
        if(types.get(fqn) == null) {
            try {
                // setScope must be called first, because project starts out null.
                IType temp = project.findType(fqn);
                if(temp != null) { 
                    types.put(fqn, temp);
                    return temp;
                }
            } catch(JavaModelException e) {
                // A Java model failure comes out as IllegalStateException, not
                // ClassNotFoundException.
                throw new IllegalStateException("internalLookup() failed:  returned null");
            }
        }
        
        // Returns the cached entry, or null when the name was neither cached nor found.
        return (IType)types.get(fqn);
        
    }
    
    protected final synchronized IType internalLookup(String fqn) throws ClassNotFoundException {
        long then = 0, now = 0;
        if(PERF)
            then = System.currentTimeMillis();
        // Class.forName uses the class loader that loaded this class, so a name not visible there
        // throws ClassNotFoundException before any search runs.
        Class.forName(fqn); // will throw an Exception if this class isn't on the class path
        
        SearchPattern sp = SearchPattern.createPattern(
                fqn,
                IJavaSearchConstants.TYPE,
                IJavaSearchConstants.DECLARATIONS,
                SearchPattern.R_EXACT_MATCH);
        IJavaSearchScope searchScope;
        if(project != null)
            searchScope = SearchEngine.createJavaSearchScope(new IJavaElement[] { project });
        else
            searchScope = SearchEngine.createWorkspaceScope();
        final Requestor r = new Requestor(this);
        
        SearchEngine se = new SearchEngine();
        try {
            se.search(
                    sp, 
                    new SearchParticipant[] {
                            SearchEngine.getDefaultSearchParticipant()
                    },
                    searchScope,
                    r, null
            );
            // The search has reported every match by the time it returns.
            if(r.match == null)
                throw new ClassNotFoundException(fqn);
            // wait until the requestor has received a match
            synchronized(types) {
                // Loops until the requestor stores a match.
                do {
                    // The requestor sets match while holding this same monitor and then calls
                    // notifyAll, so a match recorded before this block is seen at the first check.
                    if(r.match != null)
                        break;
                    else {
                        try {
                            System.out.println(new StringBuffer("waiting for search response for ").append(fqn).append("...").toString());
                            types.wait();
                        } catch(InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while(true);
            
                if(PERF) {
                    now = System.currentTimeMillis();
                    System.out.println("CachedTypeLookup: spent " + (now - then) + "ms on internalLookup(" + fqn + ")");
                }
            	Object element = r.match.getElement();
            	// If several declarations match, the requestor keeps the last one reported, and
            	// only an IType element is accepted.
            	if(element instanceof IType)
            	    return (IType) element;
            	else
            	    throw new IllegalStateException(new StringBuffer("Unknown element in search results: ")
            	            .append(element).toString());
            }
        } catch (CoreException e) {
            e.printStackTrace();
        }
        
        // Reached only when the search threw CoreException; that exception is printed and then
        // replaced by this one.
        throw new IllegalStateException(new StringBuffer("JDT Core Search for \"")
                .append(fqn)
                .append("\" failed.").toString());
        
    }
    
    /**
     * Collects search results for internalLookup, overwriting match on each call and waking any
     * thread waiting on the cache map.
     */
    private static class Requestor extends SearchRequestor {
        
        public SearchMatch match;
        final CachedTypeLookup lookup;
        private Requestor(CachedTypeLookup lookup) {
            this.lookup = lookup;
            match = null;
        }
        
        public void acceptSearchMatch(SearchMatch match) throws CoreException {
        	synchronized(lookup.types) {
        		this.match = match;
        		lookup.types.notifyAll();
        	}
        }
    }
}
