/*
 * Describes an exception class by its fully qualified name plus a flag for whether subclasses
 * count; two descriptions are equal only when both parts match.
 */
package edu.fenrarex.serl.bcc.filter.context;

public class ExceptionClassDesc {
    
    private String fqcn;
    private boolean includeSubclasses;
    
    public ExceptionClassDesc(String fqcn, boolean includeSubclasses) {
        // Rejecting a null name here lets hashCode and equals use fqcn without null checks.
        if (fqcn == null)
            throw new NullPointerException();
        
        this.fqcn = fqcn;
        this.includeSubclasses = includeSubclasses;
    }

    public String getFqcn() {
        return fqcn;
    }
    
    public boolean isIncludeSubclasses() {
        return includeSubclasses;
    }
    
    /**
     * Equal descriptions have equal hash codes, for hash based collections.
     */
    @Override
    public int hashCode() {
        // Only the name is hashed, so "java.io.IOException" with and without subclasses shares a
        // hash yet stays unequal.
        return fqcn.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        
        if (!(o instanceof ExceptionClassDesc))
            return false;
        
        ExceptionClassDesc other = (ExceptionClassDesc) o;
        
        if (other.getFqcn().equals(this.getFqcn())
                && other.isIncludeSubclasses() == this.isIncludeSubclasses())
            return true;
        else
            return false;
    }
    
}
