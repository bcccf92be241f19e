/*
 * Parses a workspace compilation unit into a JLS3 DOM tree with bindings resolved, which
 * MyASTVisitor needs for resolveMethodBinding and resolveTypeBinding.
 */
package edu.fenrarex.serl.bcc.method_counter;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;

public class ParseClassFiles {
    public ParseClassFiles(IJavaProject jp)
    {

    }

    public CompilationUnit parse(ICompilationUnit icu) throws FileNotFoundException, IOException
    {
        //create the ASTParser
        final ASTParser parser = ASTParser.newParser(AST.JLS3);
        parser.setResolveBindings(true);
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        parser.setSource(icu);

        // No progress monitor is passed; the cast holds because the kind is K_COMPILATION_UNIT.
        return (CompilationUnit)parser.createAST(null);
    }
}
