package edu.fenrarex.serl.bcc.builder;

import edu.fenrarex.serl.bcc.BCCPlugin;
import edu.fenrarex.serl.bcc.filter.context.IContextSensitiveFilterDefinitions;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Walks a compilation unit and reports every method call the master filter definitions hide in its
 * call context, using the handler.
 */
public class FilterCheckAstVisitor extends ASTVisitor {

	private MyHandler handler;
	private TypeDeclaration currentTD;
	private SimpleName currentSimpleName;
	
	private IContextSensitiveFilterDefinitions fd;

	/**
	 * Only this constructor sets the handler and definitions; a visitor built with the other one
	 * fails on its first method call.
	 */
	public FilterCheckAstVisitor(MyHandler handler) {
		this.handler = handler;
		fd = BCCPlugin.getInstance().getMasterFilterDefinitions();
	}

	public FilterCheckAstVisitor(boolean visitDocTags) {
		super(visitDocTags);
	}

	/**
	 * Remembers the most recently entered type; nested types replace it until they are left.
	 */
	public boolean visit(TypeDeclaration td) {
		currentTD = td;
		return true;
	}

	/**
	 * Leaving a type goes back to the type that encloses it, if any.
	 */
	public void endVisit(TypeDeclaration td) {
		ASTNode parent = td.getParent();
		while (parent != null && !(parent instanceof TypeDeclaration))
			parent = parent.getParent();
		currentTD = (TypeDeclaration) parent;
	}
	
	/**
	 * Remembers the last simple name visited, which becomes the fallback receiver type for a
	 * method invocation.
	 */
	public boolean visit(SimpleName sn) {
		currentSimpleName = sn;
		return true;
	}
	
	public boolean visit(SuperMethodInvocation smi) {
		System.out.println("In visit(SuperMethodInvocation smi): " + smi.toString());
		System.out.println("parent = " + smi.getParent().toString() + ", type = " + smi.getParent().getClass());
		IMethodBinding mb = smi.resolveMethodBinding();
		ITypeBinding tb = currentTD.resolveBinding();
		try {
			// Super calls are always checked in the subclass context.
			if (fd.isHidden((IType)tb.getJavaElement(), (IMethod)mb.getJavaElement(), IContextSensitiveFilterDefinitions.SUBCLASS_CONTEXT)) {
				System.out.println("FOUND AN 'ERROR'");
				handler.error("FILTERED METHOD CALL", smi.getStartPosition());
			}
			return true;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		// On an exception the children of this call are not visited.
		return false;
	}
	
	public boolean visit(MethodInvocation mi) {
		System.out.println("In visit(MethodInvocation mi): " + mi.toString());
		System.out.println("parent = " +  mi.getParent().toString() + ", type = " + mi.getParent().getClass());
		
		IMethodBinding mb = mi.resolveMethodBinding();
		ITypeBinding tb = currentSimpleName.resolveTypeBinding();
		// A call that does not resolve can't be checked; the calls in its arguments still are.
		if (mb == null)
			return true;
		
		// internal for the declaring type itself, subclass for inherited calls, external otherwise
		int context = IContextSensitiveFilterDefinitions.EXTERNAL_CONTEXT;
		
		if (mi.getExpression() != null) {
			System.out.println("expression = " + mi.getExpression().toString());
			// A call on this counts as internal when the method is declared in the current type,
			// otherwise as subclass; any other receiver stays external.
			if (mi.getExpression() instanceof ThisExpression) {
				if (mb.getDeclaringClass().getQualifiedName().equals(currentTD.resolveBinding().getQualifiedName())) {
					context = IContextSensitiveFilterDefinitions.INTERNAL_CONTEXT;
				} else {
					context = IContextSensitiveFilterDefinitions.SUBCLASS_CONTEXT;
				}
			}	
			tb = mi.getExpression().resolveTypeBinding();
			System.out.println("expression type = " + tb.getQualifiedName());
		} else {
			System.out.println("no expression.");
			// An unqualified call is classified the same way and is checked against the enclosing
			// type.
			if (mb.getDeclaringClass().getQualifiedName().equals(currentTD.resolveBinding().getQualifiedName())) {
				context = IContextSensitiveFilterDefinitions.INTERNAL_CONTEXT;
			} else {
				context = IContextSensitiveFilterDefinitions.SUBCLASS_CONTEXT;
			}
			tb = currentTD.resolveBinding();
		}
		try {
			System.out.println("Asking if method " + mb.getName() + " in type " + tb.getQualifiedName() + " with supertype " + (tb.getSuperclass() == null ? null : tb.getSuperclass().getQualifiedName()) + " in context " + context + " is hidden..." + "\n");
			if (fd.isHidden((IType)tb.getJavaElement(), (IMethod)mb.getJavaElement(), context)) {
				System.out.println("FOUND AN 'ERROR'");
				handler.error("FILTERED METHOD CALL", mi.getStartPosition());
			}	
			return true;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		return false;
	}
}
