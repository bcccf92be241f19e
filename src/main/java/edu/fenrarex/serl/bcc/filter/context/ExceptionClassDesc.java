package edu.fenrarex.serl.bcc.filter.context;

public class ExceptionClassDesc {
    
    private String fqcn;
    private boolean includeSubclasses;
    
    public ExceptionClassDesc(String fqcn, boolean includeSubclasses) {
        // A null name is refused at construction so equals can dereference it without a check.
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
     * equals is overridden without hashCode, so equal descriptions may hash differently in hash
     * based collections.
     */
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
