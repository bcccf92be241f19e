/*
 * Default callbacks for CUAnalyzer.accept: each visit method returns true, so the whole count tree
 * is walked. Subclasses override callbacks to collect or prune.
 */
package edu.fenrarex.serl.bcc.method_counter;

public class MethodCountVisitor
{
    public boolean visitClassName(String className)
    {
        return true;
    }

    public void endVisitClassName(String className)
    {
    }

    public boolean visitInvocationType(String invType)
    {
        return true;
    }

    public void endVisitInvocationType(String invType)
    {
    }

    public boolean visitMethodCount(String methodName, int methodCount)
    {
        return true;
    }

}
