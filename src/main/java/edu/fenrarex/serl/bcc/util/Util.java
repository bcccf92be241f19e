package edu.fenrarex.serl.bcc.util;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;

/**
 * Utility functions, helpful but not related to a single type or scope.
 *
 */
public class Util {

    /**
     * Given a method signature, return a new signature, where the fully-qualified
     * class name for each parameter type is stripped of the package name
     * (for readability).
     */
    public static String getSimpleMethodSig(String fqMethodSig) {
        // Keeps the name and the opening parenthesis; for "m(java.lang.String, int)" this gives
        // "m(".
        String mName = fqMethodSig.substring(0, fqMethodSig.indexOf("(") + 1);
        String paramString = fqMethodSig.substring(fqMethodSig.indexOf("(") + 1,
                fqMethodSig.indexOf(")"));
        // With no parameters, split yields one empty string, so getSimpleName runs once on "".
        String[] params = paramString.split(",");
        for(int j = 0; j < params.length; j++) {
            mName += Signature.getSimpleName(params[j].trim());
            if(j + 1 < params.length)
                mName += ", ";
        }
        mName += ")";
        return mName.trim();
    }

    	/**
	 * Create a String representation of the IMethod with fully qualified parameter types.
	 *
	 * @param method an IMethod to convert to a string representation
	 * @return a String representation of method with fully qualified parameter types
	 */
	public static String constructMethodStringFQParams(IMethod method) {
		String ret = method.getElementName() + "(";
		String[] pts = method.getParameterTypes();
		for(int i = 0; i < pts.length; i++) {
			ret += constructFQParamType(pts[i]);
			if(i + 1 < pts.length)
				ret += ", ";

		}
		ret += ")";
		return ret;
	}

	/**
	 * Create a String representation of the IMethodBinding with fully qualified parameter types.
	 *
	 * @param method an IMethodBinding to convert to a string representation
	 * @return a String representation of method with fully qualified parameter types
	 */
	public static String constructMethodStringFQParams(IMethodBinding method) {
		String ret = method.getName() + "(";
		ITypeBinding[] pts = method.getParameterTypes();
		for(int i = 0; i < pts.length; i++) {
			ret += constructFQParamType(pts[i]);
			if(i + 1 < pts.length)
				ret += ", ";

		}
		ret += ")";
		return ret;
	}

	/**
	 * Helper method used by constructMethodStringFQParams.
	 */
	public static String constructFQParamType(String sigParamType) {

		// Each leading '[' adds one "[]"; for "[[I" the result is "int[][]".
		if(sigParamType.substring(0, 1).equals("["))
			return constructFQParamType(sigParamType.substring(1)) + "[]";
		else if(sigParamType.length() == 1) {
			if(sigParamType.equals("Z"))
				return "boolean";
			else if(sigParamType.equals("B"))
				return "byte";
			else if(sigParamType.equals("C"))
				return "char";
			else if(sigParamType.equals("D"))
				return "double";
			else if(sigParamType.equals("F"))
				return "float";
			else if(sigParamType.equals("I"))
				return "int";
			else if(sigParamType.equals("J"))
				return "long";
			else if(sigParamType.equals("S"))
				return "short";
		}
		else if(sigParamType.length() > 1)
			return sigParamType.substring(1, sigParamType.length() - 1);
		// Reached for unknown one-letter codes and for an empty string.
		throw new IllegalStateException("Can't handle sigParamType: " + sigParamType);
	}

	/**
	 * Helper method used by constructMethodStringFQParams.
	 */
	public static String constructFQParamType(ITypeBinding tb) {
		return tb.getQualifiedName();
	}

	/**
	 * Create a String representation of the IMethod.
	 */
	public static String constructMethodString(IMethod method) {
		String ret = method.getElementName() + "(";
		String[] pts = method.getParameterTypes();
		for(int i = 0; i < pts.length; i++) {
			ret += constructParamType(pts[i]);
			if(i + 1 < pts.length)
				ret += ", ";

		}
		ret += ")";
		return ret;
	}

	/**
	 * Helper method used by constructMethodString.
	 */
	public static String constructParamType(String sigParamType) {
		// Same decoding as constructFQParamType, except class names are reduced to their simple
		// name.
		if(sigParamType.substring(0, 1).equals("["))
			return constructParamType(sigParamType.substring(1)) + "[]";
		else if(sigParamType.length() == 1) {
			if(sigParamType.equals("Z"))
				return "boolean";
			else if(sigParamType.equals("B"))
				return "byte";
			else if(sigParamType.equals("C"))
				return "char";
			else if(sigParamType.equals("D"))
				return "double";
			else if(sigParamType.equals("F"))
				return "float";
			else if(sigParamType.equals("I"))
				return "int";
			else if(sigParamType.equals("J"))
				return "long";
			else if(sigParamType.equals("S"))
				return "short";
		}
		else if(sigParamType.length() > 1)
			return Signature.getSimpleName(sigParamType.substring(1, sigParamType.length() - 1));
		throw new IllegalStateException("Can't handle sigParamType: " + sigParamType);
	}

}
