/*
 * Walks a parsed compilation unit on behalf of a CUAnalyzer. For each method invocation it finds
 * the static type of the receiver, or of the enclosing type when the call is unqualified. Calls on
 * interesting types go to recordUsage together with the current unit and enclosing declaration. td
 * holds that declaration: it is set when a class, interface or enum is entered and restored in
 * postVisit when it is left. setCompilationUnit must be called before the walk; the unit is only
 * passed through.
 */
package edu.fenrarex.serl.bcc.method_counter;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeLiteral;

/**
 * Records method invocations of interesting receiver types for one analyzer, tracking the type
 * declaration that encloses them.
 */
public class MyASTVisitor extends ASTVisitor
{
    private CUAnalyzer analyzer;

    private CompilationUnit cu;

    private AbstractTypeDeclaration td;

    public MyASTVisitor(CUAnalyzer analyzer)
    {
        super();
        this.analyzer = analyzer;
    }

    /**
     * Passes visitDocTags to ASTVisitor, which decides whether Javadoc tag nodes are visited.
     */
    public MyASTVisitor(boolean visitDocTags)
    {
        super(visitDocTags);
    }

    public void setCompilationUnit(CompilationUnit cu)
    {
        this.cu = cu;
    }

    /**
     * Always returns true, so invocations nested in the receiver or in the arguments are visited
     * too. super.m() calls are SuperMethodInvocation nodes and never reach this method.
     */
    public boolean visit(MethodInvocation node)
    {
        IMethodBinding mb = node.resolveMethodBinding();
        // Unresolved calls are not counted, but invocations nested in their arguments are.
        if( mb == null ) return true;
        if( mb.getDeclaringClass() == null ) return true;

        ITypeBinding tb;

        Expression exp = node.getExpression();
        if( exp != null )
        {
            // The receiver's static type decides whether the call counts, e.g. javax.swing.JPanel
            // for panel.add(b) when panel is declared as a JPanel.
            tb = exp.resolveTypeBinding();
            if( tb == null )
            {
                // Fallback for when the binding did not resolve. Only FieldAccess tries another
                // route, the field's declared type; the other listed kinds retry the same call.
                // Any kind not listed throws IllegalStateException, which ends the walk of the
                // unit.
                if( exp instanceof FieldAccess )
                {
                    FieldAccess fa = (FieldAccess)exp;
                    IVariableBinding vb = fa.resolveFieldBinding();
                    if( vb != null )
                        tb = vb.getType();
                    else
                        tb = fa.resolveTypeBinding();
                }
                else if( exp instanceof SimpleName )
                {
                    tb = exp.resolveTypeBinding();
                }
                else if( exp instanceof MethodInvocation )
                {
                    tb = exp.resolveTypeBinding();
                }
                else if( exp instanceof QualifiedName )
                {
                    tb = exp.resolveTypeBinding();
                }
                else if( exp instanceof TypeLiteral )
                {
                    tb = exp.resolveTypeBinding();
                }
                else if( exp instanceof ArrayAccess )
                {
                    tb = exp.resolveTypeBinding();
                }
                else if( exp instanceof ClassInstanceCreation )
                {
                    tb = exp.resolveTypeBinding();
                }
                else if( exp instanceof ParenthesizedExpression )
                {
                    // happens e.g. (componentsPanel).add(...)
                    tb = exp.resolveTypeBinding();
                }
                else if( exp instanceof ThisExpression )
                {
                    // "this"
                    tb = exp.resolveTypeBinding();
                }
                else if( exp instanceof StringLiteral )
                {
                    // e.g. "12345".toString()
                    tb = exp.resolveTypeBinding();
                }
                else if( exp instanceof ArrayCreation )
                {
                    // e.g. new Foo[]{...}.method()
                    tb = exp.resolveTypeBinding();
                }
                else
                {
                    throw new IllegalStateException("Need to handle Expressions of type: " +
                            exp.getClass().getName());
                }
            }
        }
        else
        {
            // td is the type declaration that encloses the call.
            tb = td.resolveBinding();
        }
        
        // A receiver whose type still cannot be resolved is skipped.
        if( tb == null )
        {
        	return true;
        }

        // if declaring object's type isn't in an interesting package, ignore
        // this statement
        if( !this.analyzer.isTypeInteresting(tb) )
        {
            return true;
        }

        // recordUsage repeats the interest test and reads td's name, so the call must lie inside a
        // visited type declaration.
        this.analyzer.recordUsage(this.cu, this.td, tb, mb);

        return true;
    }

    /**
     * Anonymous class bodies are not type declarations, so their calls are credited to the named
     * type around them.
     */
    public boolean visit(TypeDeclaration node)
    {
        // Set on entry and restored in postVisit on leaving.
        this.td = node;
        return true;
    }

    public boolean visit(EnumDeclaration node)
    {
        // An enum encloses its calls as a class does.
        this.td = node;
        return true;
    }

    /**
     * Example: in class Outer { class Inner {} void m() { x.f(); } }, leaving Inner sets td back
     * to Outer, so x.f() is recorded under Outer. Leaving a top-level type sets td to null.
     */
    public void postVisit(ASTNode node)
    {
        // Leaving a type declaration goes back to the type that encloses it, if any.
        if( node == this.td )
        {
            ASTNode parent = node.getParent();
            while( parent != null && !(parent instanceof AbstractTypeDeclaration) )
                parent = parent.getParent();
            this.td = (AbstractTypeDeclaration)parent;
        }
    }
}
