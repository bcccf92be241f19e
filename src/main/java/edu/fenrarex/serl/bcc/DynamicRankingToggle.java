/*
 * Workbench action that turns recording of inserted proposals off and on by removing or adding the
 * plug-in's insertion listener on CompletionProposalPopup. checked starts true, which matches the
 * listener BCCPlugin.init() registers, so the first run turns recording off.
 */
package edu.fenrarex.serl.bcc;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.contentassist.CompletionProposalPopup;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class DynamicRankingToggle implements IWorkbenchWindowActionDelegate {
	private boolean checked = true;
	
	// implementing IWorkbenchWindowActionDelegate
	public void dispose() { }
	public void init(IWorkbenchWindow window) { }
	public void run(IAction action) {
		checked = !checked;
		if(checked) {
			BCCProposalInsertionListener listener = BCCPlugin.getDefault().getInsertionListener();
			if (listener == null)
				listener = new BCCProposalInsertionListener();			
			CompletionProposalPopup.addInsertionListener(listener);
			BCCPlugin.getInstance().setInsertionListener(listener);
		} else if(BCCPlugin.getDefault().getInsertionListener() != null) {
			CompletionProposalPopup.removeInsertionListener(BCCPlugin.getDefault().getInsertionListener());
			BCCPlugin.getInstance().setInsertionListener(null);
		}
	}
	public void selectionChanged(IAction action, ISelection selection) { }
}
