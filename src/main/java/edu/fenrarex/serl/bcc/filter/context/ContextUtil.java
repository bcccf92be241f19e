package edu.fenrarex.serl.bcc.filter.context;

import java.util.HashMap;
import java.util.Locale;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.internal.codeassist.RelevanceConstants;
import org.eclipse.jdt.internal.codeassist.complete.CompletionNodeFound;
import org.eclipse.jdt.internal.codeassist.complete.CompletionOnClassLiteralAccess;
import org.eclipse.jdt.internal.codeassist.complete.CompletionOnMemberAccess;
import org.eclipse.jdt.internal.codeassist.complete.CompletionOnQualifiedNameReference;
import org.eclipse.jdt.internal.codeassist.complete.CompletionOnSingleNameReference;
import org.eclipse.jdt.internal.codeassist.complete.CompletionParser;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.DefaultErrorHandlingPolicies;
import org.eclipse.jdt.internal.compiler.IProblemFactory;
import org.eclipse.jdt.internal.compiler.ast.ASTNode;
import org.eclipse.jdt.internal.compiler.ast.AbstractMethodDeclaration;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.FieldDeclaration;
import org.eclipse.jdt.internal.compiler.ast.Initializer;
import org.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import org.eclipse.jdt.internal.compiler.ast.TypeReference;
import org.eclipse.jdt.internal.compiler.env.AccessRestriction;
import org.eclipse.jdt.internal.compiler.env.IBinaryType;
import org.eclipse.jdt.internal.compiler.env.ISourceType;
import org.eclipse.jdt.internal.compiler.impl.CompilerOptions;
import org.eclipse.jdt.internal.compiler.impl.ITypeRequestor;
import org.eclipse.jdt.internal.compiler.lookup.BinaryTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.Binding;
import org.eclipse.jdt.internal.compiler.lookup.ClassScope;
import org.eclipse.jdt.internal.compiler.lookup.FieldBinding;
import org.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import org.eclipse.jdt.internal.compiler.lookup.LookupEnvironment;
import org.eclipse.jdt.internal.compiler.lookup.MethodScope;
import org.eclipse.jdt.internal.compiler.lookup.PackageBinding;
import org.eclipse.jdt.internal.compiler.lookup.ProblemBinding;
import org.eclipse.jdt.internal.compiler.lookup.ProblemMethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.Scope;
import org.eclipse.jdt.internal.compiler.lookup.SourceTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import org.eclipse.jdt.internal.compiler.parser.SourceTypeConverter;
import org.eclipse.jdt.internal.compiler.problem.ProblemReporter;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.internal.core.SearchableEnvironment;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

/**
 * <p>
 * Singleton class responsible for returning the relative context of a particular code completion trigger point. A
 * context is nothing more than the subscope you wish to unveil, from the perspective of a certain scope. For example, if
 * you are writing code from a class method or constructor, if you invoke getters or setters on an instance of foo, you
 * wish to obtain all protected and public methods in foo. Thus if you're writing code in the Bar class, and not within
 * a subclass of foo, you want to obtain all public methods in foo.
 * </p>
 */
public class ContextUtil implements ITypeRequestor, RelevanceConstants {

	/** Determine if this class should print out debug statements to stdout */
	public static final boolean DEBUG = false;

	/**
	 * Eagerly created single instance; it keeps parser and lookup state between calls, so
	 * concurrent use of getCompletionInvocationType would share and overwrite that state.
	 */
	private static final ContextUtil instance = new ContextUtil();

	public static final ContextUtil getInstance() {
		return instance;
	}

	/**
	 * Every problem factory method returns null, so problems reported while parsing produce no
	 * problem objects or messages.
	 */
	private IProblemFactory problemFactory = new IProblemFactory() {

		@Override
		public Locale getLocale() {
			return null;
		}

		@Override
		public String getLocalizedMessage(int id, String[] arguments) {
			return null;
		}

		@Override
		public String getLocalizedMessage(int problemId, int elaborationId, String[] arguments) {
			return null;
		}

		@Override
		public CategorizedProblem createProblem(char[] originatingFileName, int problemId, String[] arguments, int elaborationId,
				String[] messageArguments, int severity, int startPosition, int endPosition, int lineNumber, int columnNumber) {
			return null;
		}

		@Override
		public CategorizedProblem createProblem(char[] originatingFileName, int problemId, String[] arguments,
				String[] messageArguments, int severity, int startPosition, int endPosition, int lineNumber, int columnNumber) {
			return null;
		}

	};

	private SearchableEnvironment searchableEnvironment;
	private CompilerOptions co = new CompilerOptions(new HashMap());
	private LookupEnvironment lookupEnvironment;

	private CompletionParser parser;

	/**
	 * Built from the empty initial options; each completion replaces it with one on the project's
	 * options.
	 */
	private ProblemReporter pr = new ProblemReporter(DefaultErrorHandlingPolicies.proceedWithAllProblems(), co, problemFactory);

	/** Cannot instantiate me! */
	private ContextUtil() {
		// The parser is bound to the reporter, and made again with it for each completion.
		this.parser = new CompletionParser(pr, true);
	}

	/**
	 * <p>
	 * Returns the context for the provided tuple <code>(offset, invLineBeginOffset, invCharOffset, invLineLength)</code>.
	 * More information on what a context is can be obtained in the documentation for this class.
	 * </p>
	 * 
	 * 
	 * @param document
	 *                the current document being edited
	 * @param offset
	 *                the current offset where the cursor is
	 * @return the context associated with the provided tuple,
	 *         {@link IContextSensitiveFilterDefinitions#EXTERNAL_CONTEXT}, {@link IContextSensitiveFilterDefinitions#SUBCLASS_CONTEXT} or
	 *         {@link IContextSensitiveFilterDefinitions#INTERNAL_CONTEXT}
	 * @throws BadLocationException
	 */
	public int getContext(IDocument document, int offset) throws BadLocationException {
		IRegion region = document.getLineInformationOfOffset(offset);
		int invLineBeginOffset = region.getOffset(), invLineLength = region.getLength();
		// The character just before the cursor, normally the '.' that triggered completion.
		int invCharOffset = offset - 1;
		// Looks one further back; whitespace there means no receiver expression precedes the dot.
		// Throws BadLocationException if the offset is less than 2.
		if (document.get(invCharOffset - 1, 1).trim().length() == 0)
		/*
		 * Implied invocation object (think implied this.) -> Only returning internal contexts
		 */
		return IContextSensitiveFilterDefinitions.INTERNAL_CONTEXT;
		else {
			String entireLine = document.get(invLineBeginOffset, invLineLength);
			// Converted to a column within the line so the substring checks below index the line
			// text.
			invCharOffset = invCharOffset - invLineBeginOffset;
			/* sanity checks */
			if (invCharOffset >= 4) {
				/* implicit or explicit */
				if (entireLine.substring(invCharOffset - 4, invCharOffset).equals("this"))
					return IContextSensitiveFilterDefinitions.INTERNAL_CONTEXT;
				/*
				 * Super, beware though, it might be super something.foo()
				 */
				else if (invCharOffset >= 5 && entireLine.substring(invCharOffset - 5, invCharOffset).equals("super"))
					return IContextSensitiveFilterDefinitions.SUBCLASS_CONTEXT;
			}
			// Anything not recognised as this or super is treated as an external receiver.
			return IContextSensitiveFilterDefinitions.EXTERNAL_CONTEXT;
		}
	}

	/**
	 * <p>
	 * For debugging purposes. Turns the supplied context into a printable form, for ease of reading.
	 * </p>
	 * 
	 * @param ctx
	 *                the context to lookup
	 * @return the String rendering of the supplied context
	 */
	public static String lookupContext(int ctx) {
		// Only the three defined constants are accepted; any other value, including a combination
		// of bits, throws.
		if (ctx == IContextSensitiveFilterDefinitions.EXTERNAL_CONTEXT)
			return "External";
		else if (ctx == IContextSensitiveFilterDefinitions.INTERNAL_CONTEXT)
			return "Internal";
		else if (ctx == IContextSensitiveFilterDefinitions.SUBCLASS_CONTEXT)
			return "Internal (Subclass)";
		else
			throw new IllegalArgumentException(new StringBuffer("Unknown context constant: ").append(ctx).toString());
	}

	/**
	 * Returns the type on which the completion at <code>offset</code> is invoked.
	 * 
	 * 
	 * @param jp
	 *                the java project this invocation <code>cu</code> is within
	 * @param cu
	 *                the current compilation unit in focus
	 * @param offset
	 *                 The offset (within <code>cu</code>, <em>0 based</em>) of the cursor
	 * @return the binding of the invocation type
	 * @throws BadLocationException
	 * @throws JavaModelException
	 * @throws InvalidCompletionContextException
	 */
	public ReferenceBinding getCompletionInvocationType(JavaProject jp, ICompilationUnit cu, int offset) throws BadLocationException,
			JavaModelException, InvalidCompletionContextException {

		/* This is all <code>CompletionEngine</code> work */
		this.searchableEnvironment = new SearchableEnvironment(jp, new ICompilationUnit[] { cu });
		// Project options, including inherited ones, replace the defaults so parsing follows the
		// project's compliance settings.
		this.co = new CompilerOptions(jp.getJavaProject().getOptions(true));
		this.pr = new ProblemReporter(DefaultErrorHandlingPolicies.proceedWithAllProblems(), co, problemFactory);
		this.parser = new CompletionParser(pr, true);
		// This class is the type requestor, so types found through the searchable environment come
		// back through the accept methods below.
		this.lookupEnvironment = new LookupEnvironment(this, co, this.pr, this.searchableEnvironment);
		org.eclipse.jdt.internal.compiler.env.ICompilationUnit intCu = new CompilationUnitAdapter(cu);
		CompilationResult result = new CompilationResult(intCu, 1, 1, 10);
		// Both this diet parse and parseBlockStatements below use offset - 1, the character before
		// the cursor, as the completion position.
		CompilationUnitDeclaration parsedUnit = this.parser.dietParse(intCu, result, offset - 1);

		if (parsedUnit != null && parsedUnit.types != null) {
			try {
				// Bindings must be built, completed and faulted in before block statements are
				// parsed and resolved; resolve is what raises CompletionNodeFound when it reaches
				// the completion node.
				this.lookupEnvironment.buildTypeBindings(parsedUnit, null /* no access restriction */);
				if (parsedUnit.scope != null) {

					this.lookupEnvironment.completeTypeBindings(parsedUnit, true);
					parsedUnit.scope.faultInTypes();
					parseBlockStatements(parsedUnit, offset - 1);
					parsedUnit.resolve();
				}
			} catch (CompletionNodeFound e) {
				// The completion result is delivered only through this exception; a normal return
				// from resolve falls through to the failure below.
				if (e.astNode != null) {

					System.out.print("COMPLETION - Completion node : ");
					System.out.println(e.astNode.toString());

					if (e.qualifiedBinding instanceof LocalVariableBinding) {
						LocalVariableBinding localVariableBinding = (LocalVariableBinding) e.qualifiedBinding;
						// For a local variable the receiver is its declared type.
						return referenceBinding(localVariableBinding.type);
					} else if (e.astNode instanceof CompletionOnSingleNameReference) {
						return this.completionOnSingleNameReference(e.astNode, this.parser.assistNodeParent, e.scope,
								e.insideTypeAnnotation, this.parser.enclosingNode);
					} else {
						return this.complete(e.astNode, this.parser.assistNodeParent, this.parser.enclosingNode, parsedUnit,
								e.qualifiedBinding, e.scope, e.insideTypeAnnotation);
					}
				}
			}
		}

		// Reached when parsing yields no types, no scope, or no completion node.
		throw new InvalidCompletionContextException();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jdt.internal.compiler.impl.ITypeRequestor#accept(org.eclipse.jdt.internal.compiler.env.IBinaryType,
	 * org.eclipse.jdt.internal.compiler.lookup.PackageBinding,
	 * org.eclipse.jdt.internal.compiler.env.AccessRestriction)
	 */
	public void accept(IBinaryType binaryType, PackageBinding packageBinding, AccessRestriction accessRestriction) {
		// Relies on lookupEnvironment having been set by getCompletionInvocationType before any
		// type is requested.
		this.lookupEnvironment.createBinaryTypeFrom(binaryType, packageBinding, accessRestriction);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jdt.internal.compiler.impl.ITypeRequestor#accept(org.eclipse.jdt.internal.compiler.env.ICompilationUnit
	 * , org.eclipse.jdt.internal.compiler.env.AccessRestriction)
	 */
	public void accept(org.eclipse.jdt.internal.compiler.env.ICompilationUnit sourceUnit, AccessRestriction accessRestriction) {
		CompilationResult result = new CompilationResult(sourceUnit, 1, 1, 10);
		CompilationUnitDeclaration parsedUnit = this.parser.dietParse(sourceUnit, result);
		this.lookupEnvironment.buildTypeBindings(parsedUnit, accessRestriction);
		this.lookupEnvironment.completeTypeBindings(parsedUnit, true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jdt.internal.compiler.impl.ITypeRequestor#accept(org.eclipse.jdt.internal.compiler.env.ISourceType[],
	 * org.eclipse.jdt.internal.compiler.lookup.PackageBinding,
	 * org.eclipse.jdt.internal.compiler.env.AccessRestriction)
	 */
	public void accept(ISourceType[] sourceTypes, PackageBinding packageBinding, AccessRestriction accessRestriction) {
		// All source types here are assumed to share one file, so the first one's name labels the
		// result; an empty array throws.
		CompilationResult result = new CompilationResult(sourceTypes[0].getFileName(), 1, 1, 10);
		// The flags select which member kinds the converter builds.
		CompilationUnitDeclaration unit = SourceTypeConverter.buildCompilationUnit(sourceTypes,
				SourceTypeConverter.FIELD_AND_METHOD | SourceTypeConverter.MEMBER_TYPE,
				this.lookupEnvironment.problemReporter, result);
		if (unit != null) {
			this.lookupEnvironment.buildTypeBindings(unit, accessRestriction);
			this.lookupEnvironment.completeTypeBindings(unit, true);
		}
	}

	/**
	 * Parses the block statements of the type declaration enclosing <code>position</code>.
	 * 
	 * @param unit
	 * @param position
	 */
	protected ASTNode parseBlockStatements(CompilationUnitDeclaration unit, int position) {
		int length = unit.types.length;
		for (int i = 0; i < length; i++) {
			TypeDeclaration type = unit.types[i];
			// The start bound is strict, so a position exactly at a type's declaration start does
			// not select that type.
			if (type.declarationSourceStart < position && type.declarationSourceEnd >= position) {
				// The scanner must read this unit's source before block statements can be parsed.
				this.parser.scanner.setSource(unit.compilationResult);
				return parseBlockStatements(type, unit, position);
			}
		}
		return null;
	}

	/**
	 * Parses the block statements of the member type, method or initializer of <code>type</code> enclosing
	 * <code>position</code>.
	 * 
	 * @param type
	 * @param unit
	 * @param position
	 */
	private ASTNode parseBlockStatements(TypeDeclaration type, CompilationUnitDeclaration unit, int position) {

		// member types
		TypeDeclaration[] memberTypes = type.memberTypes;
		if (memberTypes != null) {
			int length = memberTypes.length;
			for (int i = 0; i < length; i++) {
				TypeDeclaration memberType = memberTypes[i];
				// Member types are searched first so the innermost enclosing declaration is
				// parsed.
				if (memberType.bodyStart <= position && memberType.declarationSourceEnd >= position) {
					return parseBlockStatements(memberType, unit, position);
				}
			}
		}

		// method
		AbstractMethodDeclaration[] methods = type.methods;
		if (methods != null) {
			int length = methods.length;
			for (int i = 0; i < length; i++) {
				AbstractMethodDeclaration method = methods[i];
				// Default constructors have no source body, so they are skipped even when their
				// recorded range covers the position.
				if (method.bodyStart <= position && !method.isDefaultConstructor() && method.declarationSourceEnd >= position) {
					this.parser.parseBlockStatements(method, unit);
					return method;
				}
			}
		}
		// initializer
		FieldDeclaration[] fields = type.fields;
		if (fields != null) {
			int length = fields.length;
			for (int i = 0; i < length; i++) {
				FieldDeclaration field = fields[i];
				if (field.sourceStart <= position && field.declarationSourceEnd >= position) {
					// Ordinary fields are returned without parsing; only initializer blocks have
					// statements to parse.
					if (field instanceof Initializer)
						this.parser.parseBlockStatements((Initializer) field, type, unit);
					return field;
				}
			}
		}

		return null;
	}

	/**
	 * Resolves the invocation type for the supported kinds of completion nodes.
	 * 
	 * @param astNode
	 * @param astNodeParent
	 * @param enclosingNode
	 * @param compilationUnitDeclaration
	 * @param qualifiedBinding
	 * @param scope
	 * @param insideTypeAnnotation
	 */
	private ReferenceBinding complete(ASTNode astNode, ASTNode astNodeParent, ASTNode enclosingNode,
			CompilationUnitDeclaration compilationUnitDeclaration, Binding qualifiedBinding, Scope scope, boolean insideTypeAnnotation)
			throws InvalidCompletionContextException {

		// Narrows the scope first so superclass, superinterface and annotation default references
		// resolve against enclosing types only.
		scope = computeForbiddenBindings(astNode, astNodeParent, scope);

		if (astNode instanceof CompletionOnQualifiedNameReference) {
			return this.completionOnQualifiedNameReference(astNode, enclosingNode, qualifiedBinding, scope, insideTypeAnnotation);
		} else if (astNode instanceof CompletionOnMemberAccess) {
			return this.completionOnMemberAccess(astNode, enclosingNode, qualifiedBinding, scope, insideTypeAnnotation);
		} else if (astNode instanceof CompletionOnClassLiteralAccess) {
			return this.completionOnClassLiteralAccess(astNode, qualifiedBinding, scope);
		} else {
			System.out.println(new StringBuffer().append("node class = [").append(astNode.getClass().toString()).append(']')
					.toString());
		}
		throw new IllegalStateException("Couldn't parse completion context!!");
	}

	private Scope computeForbiddenBindings(ASTNode astNode, ASTNode astNodeParent, Scope scope) {
		if (scope instanceof ClassScope) {
			TypeDeclaration typeDeclaration = ((ClassScope) scope).referenceContext;
			// Identity comparison: only when the completion node is the superclass reference node
			// itself.
			if (typeDeclaration.superclass == astNode) {
				// superclass can only refer to enclosing types, so step out one scope
				scope = scope.parent;
			} else {
				TypeReference[] superInterfaces = typeDeclaration.superInterfaces;
				int length = superInterfaces == null ? 0 : superInterfaces.length;
				for (int i = 0; i < length; i++) {
					if (superInterfaces[i] == astNode) {
						// superinterface can only refer to enclosing types, so step out one scope
						scope = scope.parent;
						break;
					}
				}
			}
		} else if (scope instanceof MethodScope) {
			MethodScope methodScope = (MethodScope) scope;
			if (methodScope.insideTypeAnnotation) {
				// defaults values of annotation methods should only refer to enclosing types
				scope = methodScope.parent.parent;
			}
		}
		return scope;
	}

	private ReferenceBinding completionOnClassLiteralAccess(ASTNode astNode, Binding qualifiedBinding, Scope scope)
			throws InvalidCompletionContextException {
		final CompletionOnClassLiteralAccess access = (CompletionOnClassLiteralAccess) astNode;
		TypeBinding tb = ((TypeBinding) qualifiedBinding).capture(scope, access.sourceStart, access.sourceEnd);
		return referenceBinding(tb);
	}

	private ReferenceBinding completionOnMemberAccess(ASTNode astNode, ASTNode enclosingNode, Binding qualifiedBinding, Scope scope,
			boolean insideTypeAnnotation) throws InvalidCompletionContextException {
		final CompletionOnMemberAccess access = (CompletionOnMemberAccess) astNode;
		// A method that failed to resolve has no usable receiver type.
		if (qualifiedBinding instanceof ProblemMethodBinding) {
			throw new InvalidCompletionContextException();
		}
		TypeBinding tb = ((TypeBinding) qualifiedBinding).capture(scope, access.receiver.sourceStart, access.receiver.sourceEnd);
		return referenceBinding(tb);
	}

	private ReferenceBinding completionOnQualifiedNameReference(ASTNode astNode, ASTNode enclosingNode, Binding qualifiedBinding,
			Scope scope, boolean insideTypeAnnotation) throws InvalidCompletionContextException {
		final CompletionOnQualifiedNameReference ref = (CompletionOnQualifiedNameReference) astNode;
		TypeBinding tb;
		if (qualifiedBinding instanceof FieldBinding) {
			tb = ((FieldBinding) qualifiedBinding).type;
		} else if (qualifiedBinding instanceof SourceTypeBinding) {
			tb = ((SourceTypeBinding) qualifiedBinding).capture(scope, ref.sourceStart, ref.sourceEnd);
		} else if (qualifiedBinding instanceof BinaryTypeBinding) {
			tb = ((BinaryTypeBinding) qualifiedBinding).capture(scope, ref.sourceStart, ref.sourceEnd);
		} else if (qualifiedBinding instanceof PackageBinding) {
			throw new InvalidCompletionContextException();
		} else if (qualifiedBinding instanceof ProblemBinding) {
			throw new InvalidCompletionContextException();
		} else {
			throw new IllegalStateException(new StringBuilder().append("Robin -> Handle bindings of class ")
					.append(qualifiedBinding.getClass().getName()).append(" in method completionOnQualifiedNameReference()!")
					.toString());
		}
		return referenceBinding(tb);
	}

	/**
	 * The receiver type as a reference binding; a base or array type has none, and completing on
	 * it is no context to filter in.
	 */
	private static ReferenceBinding referenceBinding(TypeBinding tb) throws InvalidCompletionContextException {
		if (!(tb instanceof ReferenceBinding))
			throw new InvalidCompletionContextException();
		return (ReferenceBinding) tb;
	}

	private ReferenceBinding completionOnSingleNameReference(ASTNode astNode, ASTNode astNodeParent, Scope scope,
			boolean insideTypeAnnotation, ASTNode enclosingNode) throws InvalidCompletionContextException {
		final CompletionOnSingleNameReference singleNameReference = (CompletionOnSingleNameReference) astNode;
		// The receiver type is set only when a receiver was resolved for the name.
		if (singleNameReference.actualReceiverType != null) {
			return (ReferenceBinding) singleNameReference.actualReceiverType;
		}
		// no receiver type, e.g. the case "\" ."
		System.out.println(new StringBuilder().append("Dealing with \" .\": enclosing node = ").append(enclosingNode).toString());
		throw new InvalidCompletionContextException();
	}
}
