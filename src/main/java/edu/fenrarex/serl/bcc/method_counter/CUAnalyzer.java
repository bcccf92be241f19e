/*
 * Counts calls to methods of Swing and AWT types, or of every type in promiscuous mode, found in
 * parsed compilation units. MyASTVisitor walks a unit and calls recordUsage for each qualifying
 * call. Counts go into two stores. ext_use belongs to the analyzer and groups counts by enclosing
 * type. use is static and shared by all analyzers. Each counted call also updates the matching
 * GroupMember in the plugin's persistent group definitions. accept replays ext_use to a
 * MethodCountVisitor. adjustUseCounts scales the shared counts into the range 0 to 1.
 */
package edu.fenrarex.serl.bcc.method_counter;

import edu.fenrarex.serl.bcc.BCCPlugin;
import edu.fenrarex.serl.bcc.group.GroupMember;
import edu.fenrarex.serl.bcc.group.PersistentGroupDefinitions;
import edu.fenrarex.serl.bcc.util.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class CUAnalyzer
{
    private int totalNumAnalyzed = 0;
    /**
     * Per-analyzer counts: enclosing type name → declaring class name → method signature → Integer
     * number of calls.
     */
    private Map ext_use;
    /**
     * Shared by every analyzer and kept across analyses: declaring class name → method signature →
     * Double count, later scaled by adjustUseCounts. Nothing here clears it.
     */
    private static Map use;

    public static Map numProposals;


    private MyASTVisitor visitor;

    /**
     * Package prefixes tested by isTypeInteresting; not consulted in promiscuous mode.
     */
    private List interestingPackages;
    
    private boolean isPromiscuous = false;
    
    public boolean isPromiscuous()
    {
        return isPromiscuous;
    }

    public void setPromiscuous(boolean isPromiscuous)
    {
        this.isPromiscuous = isPromiscuous;
    }

    /**
     * Gives client code the hint that this analyzer will be analyzing less
     * than an entire CU.
     */
    private boolean isIncremental = false;

    /**
     * Filled by recordUsage with the binding of each declaring class whose method was counted.
     */
    private Map /* <String, ITypeBinding> */ interestingTypes;

    /**
     * Looked up from the plugin when the analyzer is built.
     */
    private PersistentGroupDefinitions pgd = (PersistentGroupDefinitions)BCCPlugin.getInstance().getPersistentGroupDefinitions();

    public CUAnalyzer()
    {
        this.ext_use = new HashMap();
        this.interestingTypes = new HashMap();
        this.visitor = new MyASTVisitor(this);
        // Swing and AWT are the packages whose methods are counted.
        this.interestingPackages = Arrays.asList(new String[] { "javax.swing", "java.awt" });
    }

    static
    {
        System.out.println("STATIC INITIALIZATION OF CLASS CUANALYZER");
        use = new HashMap();

        numProposals = new HashMap();
    }


    /**
     * Walks ext_use in three levels and lets the visitor prune. A false from visitClassName skips
     * that class and its endVisitClassName. A false from visitInvocationType skips that type and
     * its endVisitInvocationType. A false from visitMethodCount stops the remaining methods of
     * that type, but endVisitInvocationType is still called. The order is whatever HashMap
     * iteration gives.
     */
    public void accept(MethodCountVisitor visitor)
    {
        for(Iterator keyIt1 = this.ext_use.keySet().iterator(); keyIt1.hasNext();)
        {
            String key1 = (String)keyIt1.next();
            if( visitor.visitClassName(key1) )
            {
                for(Iterator keyIt2 = ((Map)this.ext_use.get(key1)).keySet().iterator(); keyIt2.hasNext();)
                {
                    String key2 = (String)keyIt2.next();
                    if( visitor.visitInvocationType(key2) )
                    {
                        for(Iterator keyIt3 = ((Map)((Map)this.ext_use.get(key1)).get(key2)).keySet().iterator(); keyIt3.hasNext();)
                        {
                            String key3 = (String)keyIt3.next();
                            if( !visitor.visitMethodCount(key3, ((Integer)((Map)((Map)this.ext_use
                                    .get(key1)).get(key2)).get(key3)).intValue()) )
                            {
                                break;
                            }
                        }
                        visitor.endVisitInvocationType(key2);
                    }
                }
                visitor.endVisitClassName(key1);
            }
        }
    }

    public Map getExtUse()
    {
        return this.ext_use;
    }

    /**
     * Sums the counts over all enclosing types. Example: A calls setText(java.lang.String) on
     * javax.swing.JButton 2 times and B calls it 3 times; the result maps javax.swing.JButton to
     * {setText(java.lang.String)=5}.
     */
    public Map getExtUseAggByInvTgt()
    {
        Map result = new HashMap();

        // for each class
        for(Iterator keyIt1 = this.ext_use.keySet().iterator(); keyIt1.hasNext();)
        {
            String key1 = (String)keyIt1.next();
            // for each invocation type
            for(Iterator keyIt2 = ((Map)this.ext_use.get(key1)).keySet().iterator(); keyIt2.hasNext();)
            {
                String key2 = (String)keyIt2.next();
                // add to result if not already there
                if( result.get(key2) == null )
                    result.put(key2, new HashMap());
                // for each method in this class+invocation type
                for(Iterator keyIt3 = ((Map)((Map)this.ext_use.get(key1)).get(key2)).keySet().iterator(); keyIt3.hasNext();)
                {
                    String key3 = (String)keyIt3.next();
                    Integer curValue = (Integer)((Map)((Map)this.ext_use.get(key1)).get(key2)).get(key3);

                    Integer oldValue = (Integer)((Map)result.get(key2)).get(key3);
                    if( oldValue == null )
                    {
                        oldValue = new Integer(0);
                    }
                    oldValue = new Integer(oldValue.intValue() + curValue.intValue());
                    ((Map)result.get(key2)).put(key3, oldValue);
                }
            }
        }
        return result;
    }

    public Map getInterestingTypes()
    {
        return interestingTypes;
    }

    public void analyze(CompilationUnit cu)
    {
        try
        {
            // The unit is set even in incremental mode, where nothing is walked, so later
            // analyze(ASTNode) calls report against it.
            visitor.setCompilationUnit(cu);
            if( !isIncremental() )
            {
                cu.accept(visitor);
            }
        }
        finally
        {
            // Counted in finally, so a unit whose walk throws is still counted.
            totalNumAnalyzed++;
        }
    }

    public void analyze(TypeDeclaration td)
    {
        if( !isIncremental() )
        {
            throw new IllegalStateException(
                "Can't analyze just a TypeDeclaration when analyzer isn't in 'incremental' mode.");
        }
        // Calling visit directly only makes td the visitor's current enclosing type and walks none
        // of its children. Follow it with analyze(ASTNode) for the nodes to count.
        this.visitor.visit(td);
    }

    public void analyze(ASTNode node)
    {
        if( !isIncremental() )
        {
            throw new IllegalStateException(
                "Can't analyze just an ASTNode when analyzer isn't in 'incremental' mode.");
        }
        node.accept(this.visitor);
    }

    /**
     * @param tb a type binding
     * @return true iff use counts are kept for methods in the class referred to
     * by tb.
     */
    public boolean isTypeInteresting(ITypeBinding tb)
    {
    	// Otherwise the test is a plain prefix match on the qualified name, so subpackages such as
    	// javax.swing.event also qualify.
    	if(isPromiscuous())
    		return true;
    	
        String declaringClassName = tb.getQualifiedName();

        for(int i = 0; i < interestingPackages.size(); i++){
            if(declaringClassName.indexOf(
                (String)
                    interestingPackages.get(i)) == 0){
                return true;
            }
        }
        return false;
    }
    
    public boolean isTypeInteresting(IType type)
    {
    	if(isPromiscuous())
    		return true;
    	
        // Using '.' as the separator makes nested types read like binding names, e.g.
        // javax.swing.JPopupMenu.Separator, so the same prefixes apply.
        String declaringClassName = type.getFullyQualifiedName('.');

        for(int i = 0; i < interestingPackages.size(); i++){
            if(declaringClassName.indexOf(
                (String)
                    interestingPackages.get(i)) == 0){
                return true;
            }
        }
        return false;
    }

    /**
     * Counts a call given in Java model form. Unlike the binding overload, it updates only the
     * shared use map and the group member, not ext_use or interestingTypes.
     */
    public void recordUsage(IMethod method, IType declaringType)
    {
    	if(method == null)
    		return;
    	
    	if(declaringType == null)
    		return;
    	
    	System.out.println("in recordUsage: "+method.toString()+", "+ declaringType.getFullyQualifiedName('.'));
    	
    	String declaringClassName = declaringType.getFullyQualifiedName('.');
    	
    	
    	if(isTypeInteresting(declaringType))
        {

            if (use.get(declaringClassName) == null)
            {
                use.put(declaringClassName, new HashMap());
            }

            String name = Util.constructMethodStringFQParams(method);
            
            // lookup method in group definitions and increment count,
            // provide a method description for construction.
            double useCount = 0;
            Map useMap = (Map)use.get(declaringClassName);
            if(useMap.get(name) != null)
                useCount = ((Double)useMap.get(name)).doubleValue();
            // The member receives the same total as the use map; a third call sets both to 3.0.
            useMap.put(name, new Double(useCount + 1));
            GroupMember gm = pgd.addGroupMember(declaringClassName, name);
            
            if(name.startsWith("add("))
            {
            	System.out.print("");
            }
            
            gm.setUseCount(useCount + 1);
        }
    }
    
    /**
     * Counts one call found by MyASTVisitor. The interest test uses tb, the receiver's type, but
     * the counts are keyed by the class that declares the method. So a call on a javax.swing
     * receiver to a method inherited from java.lang.Object is counted under java.lang.Object. td
     * must be non-null.
     */
    public void recordUsage(CompilationUnit cu, AbstractTypeDeclaration td, ITypeBinding tb, IMethodBinding mb)
    {
        if( mb == null ) return;
        ITypeBinding itb = mb.getDeclaringClass();
        if( itb == null ) return;
        if( tb == null ) return;
        String declaringClassName = itb.getQualifiedName();
        if( isTypeInteresting(tb) )
        {
            String fqtd = td.getName().getFullyQualifiedName();
            if( this.ext_use.get(fqtd) == null )
            {
                this.ext_use.put(fqtd, new HashMap());
            }
            this.interestingTypes.put(declaringClassName, itb);

            if( ((Map)this.ext_use.get(fqtd)).get(declaringClassName) == null )
            {
                ((Map)this.ext_use.get(fqtd)).put(declaringClassName, new HashMap());
            }
            if( use.get(declaringClassName) == null )
            {
                use.put(declaringClassName, new HashMap());
            }

            // Signature from the simple name and the qualified parameter types, e.g.
            // add(java.awt.Component, java.lang.Object), or pack() with no parameters.
            String name = mb.getName() + "(";
            ITypeBinding[] tbs = mb.getParameterTypes();
            boolean first = true;
            for(int i = 0; i < tbs.length; i++)
            {
                if( !first ) name += ", ";
                name += tbs[i].getQualifiedName();
                first = false;
            }
            name += ")";

            int prevValue = 0;
            if( ((Map)((Map)this.ext_use.get(fqtd)).get(declaringClassName)).get(name) != null )
            {
                prevValue = ((Integer)((Map)((Map)this.ext_use.get(fqtd)).get(declaringClassName)).get(name)).intValue();
            }
            ((Map)((Map)this.ext_use.get(fqtd)).get(declaringClassName)).put(name, new Integer(prevValue + 1));
            double useCount = 0D;
            Map useMap = (Map)use.get(declaringClassName);
            if( useMap.get(name) != null )
                useCount = ((Double)useMap.get(name)).doubleValue();
            useMap.put(name, new Double(useCount + 1));
            GroupMember gm = pgd.addGroupMember(declaringClassName, name);
            // Here the member's new count is its own stored value plus one, not the use-map total
            // computed just above.
            useCount = gm.getUseCount();
            if(name.startsWith("add("))
            {
            	System.out.print("");
            }

            gm.setUseCount(useCount + 1D);
        }
    }

    /**
     * Scales every shared count by the largest one, writing each result to the use map and to its
     * group member; counts 4, 2 and 1 become 1.0, 0.5 and 0.25. Recorded counts are at least 1,
     * and scaling leaves the largest at 1.0, so a non-empty map never divides by zero. A second
     * call changes nothing, but counts recorded in between mix raw and scaled values.
     */
    public static void adjustUseCounts()
    {
        Iterator classIt = use.keySet().iterator();
        double max = 0D;
        while(classIt.hasNext())
        {
            String className = (String)classIt.next();
            Map useMap = (Map)use.get(className);
            Iterator methodIt = useMap.keySet().iterator();
            while(methodIt.hasNext())
            {
                String methodName = (String)methodIt.next();
                if(((Double)useMap.get(methodName)).doubleValue() > max)
                    max = ((Double)useMap.get(methodName)).doubleValue();
            }
        }

        classIt = use.keySet().iterator();
        System.out.println("******* Adjusted Use Counts By Method *******");
        while(classIt.hasNext())
        {
            String className = (String)classIt.next();
            Map useMap = (Map)use.get(className);
            Iterator methodIt = useMap.keySet().iterator();
            while(methodIt.hasNext())
            {
                String methodName = (String)methodIt.next();
                double useCount = ((Double)useMap.get(methodName)).doubleValue();
                // addGroupMember returns the existing member or creates one, so each scaled count
                // lands on a member.
                GroupMember gm = ((PersistentGroupDefinitions)BCCPlugin.getInstance().getPersistentGroupDefinitions()).addGroupMember(className, methodName);
                gm.setUseCount(useCount / max);
                useMap.put(methodName, new Double(useCount / max));
                System.out.println(className + "\t" + methodName + "\t" + useCount / max);
            }
        }
        System.out.println("****** Done Adjusted Use Counts By Method ******\n\n\n");
    }

    /**
     * Number of distinct class-and-method pairs in the shared map; two JButton methods and one
     * JFrame method give 3.
     */
    public static int getDistinctMethodCalls()
    {
        int count = 0;
        Iterator it = use.keySet().iterator();
        while(it.hasNext())
        {
            String className = (String)it.next();
            Map map = (Map)use.get(className);
            count += map.keySet().size();
        }
        return count;
    }

    public void setIncremental(boolean isIncremental)
    {
        this.isIncremental = isIncremental;
    }

    public boolean isIncremental()
    {
        return isIncremental;
    }
}
