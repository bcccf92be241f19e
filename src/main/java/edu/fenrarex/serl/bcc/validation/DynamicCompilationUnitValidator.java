package edu.fenrarex.serl.bcc.validation;

import edu.fenrarex.serl.bcc.method_counter.CUAnalyzer;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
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
 * Visitor that walks all of the ASTNodes in a CompilationUnit and gathers
 * statistics about the methods that were "called" within it.
 * 
 * The profiling mode can be recorded via {@link #setProfiling(boolean)}.
 *
 */
public class DynamicCompilationUnitValidator extends ASTVisitor {
	/**
	 * All counters start at zero for each instance, so each instance holds the totals for exactly
	 * one compilation unit.
	 */
	private CompilationUnit cu;
	private TypeDeclaration td;
	private IValidationResultReceiver resultReceiver;
	private ICompilationUnit unit;
	private CUAnalyzer cuAnalyzer;
	private int classLevelECCAlphaRank = 0;
	private int classLevelECCRelevanceRank = 0;
	private int classLevelBCCRank = 0;
	private int numMethods = 0;
	
	/**
	 * Stored only; this class never reads it or isCodeCompleting.
	 */
	private boolean isProfiling = true;
	private boolean isCodeCompleting = false;
	
	/**
	 * Creates an ASTVisitor on the given {@link CompilationUnit} and visits it.
	 * 
	 * @param cu the {@link CompilationUnit} to resolve bindings on
	 * @param resultReceiver the {@link IValidationResultReceiver} that should handle
	 * 		the results of this validation
	 * @param unit the {@link ICompilationUnit} that the {@link CompilationUnit} was 
	 * 		built from
	 * @param isProfiling
	 * @param isCodeCompleting
	 */
	public DynamicCompilationUnitValidator(CompilationUnit cu, IValidationResultReceiver resultReceiver, 
			ICompilationUnit unit, boolean isProfiling, boolean isCodeCompleting) {
		this.cu = cu;
		this.unit = unit;
		this.resultReceiver = resultReceiver;
		this.isCodeCompleting = isCodeCompleting;
		setProfiling(isProfiling);
		
		// Made before accept() because visit(MethodInvocation) needs it to filter types.
		this.cuAnalyzer = new CUAnalyzer();
		this.cuAnalyzer.setIncremental(true);
		// The whole traversal happens here, so the getters are final as soon as construction
		// returns.
		cu.accept(this);
	}
	
	
		
	public int getClassLevelECCAlphaRank() {
		return classLevelECCAlphaRank;
	}



	public int getClassLevelECCRelevanceRank() {
		return classLevelECCRelevanceRank;
	}



	public int getClassLevelBCCRank() {
		return classLevelBCCRank;
	}

	
	
	public int getNumMethods() {
		return numMethods;
	}



	/**
	 * Visits a {@link MethodInvocation}, resolves the type it is invoked on and,
	 * if that type is interesting, passes it to the result receiver and adds
	 * the resulting ranks to the class-level totals.
	 */
	public boolean visit(MethodInvocation node) {
		IMethodBinding mb = node.resolveMethodBinding();
		// An unresolved invocation is not counted, but the calls nested in its arguments are.
		if(mb == null)
			return true;
		if(mb.getDeclaringClass() == null)
			return true;
		ITypeBinding tb = null;
		Expression exp = node.getExpression();
		// With no receiver expression the call is on the enclosing type; this relies on
		// visit(TypeDeclaration) having set td first.
		if(exp != null) {
			tb = exp.resolveTypeBinding();
			if(tb == null) {
				// Fallbacks for when the expression's own type binding did not resolve; each known
				// kind asks the node again, a field access first by its field binding.
				if(exp instanceof FieldAccess) {
					FieldAccess fa = (FieldAccess)exp;
					IVariableBinding vb = fa.resolveFieldBinding();
					if(vb != null) {
						tb = vb.getType();
					} else {
						tb = fa.resolveTypeBinding();
					}
				} else if(exp instanceof SimpleName) {
					tb = exp.resolveTypeBinding();
				} else if(exp instanceof MethodInvocation) {
					tb = exp.resolveTypeBinding();
				} else if(exp instanceof QualifiedName) {
					tb = exp.resolveTypeBinding();
				} else if(exp instanceof TypeLiteral) {
					tb = exp.resolveTypeBinding();
				} else if(exp instanceof ArrayAccess) {
					tb = exp.resolveTypeBinding();
				} else if(exp instanceof ClassInstanceCreation) {
					tb = exp.resolveTypeBinding();
				} else if(exp instanceof ParenthesizedExpression) {
					tb = exp.resolveTypeBinding();
				} else if(exp instanceof ThisExpression) {
					tb = exp.resolveTypeBinding();
				} else if(exp instanceof StringLiteral) {
					tb = exp.resolveTypeBinding();
				} else if(exp instanceof ArrayCreation) {
					tb = exp.resolveTypeBinding();
				} else {
					// Any other expression kind with an unresolved type stops the visit of this
					// file; the caller drops the file and goes on with the next.
					throw new IllegalStateException("Need to handle Expressions "
							+ "of type: " + exp.getClass().getName());
				}
			}
		} else {
			tb = td.resolveBinding();
		}
		// Unresolved or uninteresting types still return true, so calls nested in the arguments
		// are visited.
		if(tb == null) {
			return true;
		}
			
		if(!cuAnalyzer.isTypeInteresting(tb)) {
			return true;				
		}
				
		// The receiver works out the ranks for this one call, and they are read back straight
		// after, so calls must be handled one at a time.
		resultReceiver.receive(tb, mb, node.getName().getStartPosition(), node.getName().getLength());
		classLevelECCAlphaRank += resultReceiver.getECCAlphaRank();
		classLevelECCRelevanceRank += resultReceiver.getECCRelevanceRank();
		classLevelBCCRank += resultReceiver.getBCCRank();
		numMethods++;
		return true;
	}
	
	/**
	 * Simply prevents the traversal of {@link EnumDeclaration}s
	 * @param node
	 * @return <code>false</code>
	 */
	public boolean visit(EnumDeclaration node) {
		// Enum bodies are skipped entirely, so calls inside enums are never counted.
		return false;
	}
	
	/**
	 * Performs the essential act of storing the current {@link TypeDeclaration}
	 * for use in determining the {@link ITypeBinding} of a {@link MethodInvocation}
	 * 
	 * @param node
	 * @return <code>true</code> always
	 */
	public boolean visit(TypeDeclaration node) {
		// Replaced by each type met in traversal order, and restored by endVisit on leaving it.
		this.td = node;
		return true;
	}

	/**
	 * Goes back to the {@link TypeDeclaration} that encloses the one left, if any, for the calls
	 * that follow it
	 * 
	 * @param node
	 */
	public void endVisit(TypeDeclaration node) {
		ASTNode parent = node.getParent();
		while(parent != null && !(parent instanceof TypeDeclaration))
			parent = parent.getParent();
		this.td = (TypeDeclaration) parent;
	}



	/**
	 * @return the isProfiling
	 */
	public boolean isProfiling() {
		return isProfiling;
	}



	/**
	 * @param isProfiling the isProfiling to set
	 */
	public void setProfiling(boolean isProfiling) {
		this.isProfiling = isProfiling;
	}
}
