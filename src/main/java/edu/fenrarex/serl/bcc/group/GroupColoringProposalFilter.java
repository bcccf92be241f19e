/*
 * Colors Java method proposals in content assist by the group each method belongs to, using the
 * plugin's persistent group definitions. The filter walks the proposal list in order and remembers
 * the last group and the last color applied. A run of proposals from the same group shares one
 * color, and each change of group switches between blue and purple. A proposal whose method has no
 * group member, or whose member has no group, gets no color and resets the run, so the next
 * grouped proposal starts again with purple.
 */
package edu.fenrarex.serl.bcc.group;

import edu.fenrarex.serl.bcc.BCCPlugin;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.internal.ui.text.java.AbstractJavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.AbstractProposalFilter;
import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.TextStyle;

public class GroupColoringProposalFilter extends AbstractProposalFilter {

	
	/**
	 * Fetched once per filter instance; the cast requires the plugin to return a
	 * PersistentGroupDefinitions.
	 */
	private PersistentGroupDefinitions pgd = 
		(PersistentGroupDefinitions) 
		BCCPlugin.getDefault().getPersistentGroupDefinitions();
	
	
	public static Color BLUE = new Color(null, 0, 0, 255);
	public static Color PURPLE = new Color(null, 200, 0, 254);
	
	public GroupColoringProposalFilter() {
		System.out.println("Created GroupColoringProposalFilter");
	}
	
	/**
	 * Sets the foreground of the whole display string, from index 0 to its length, then stores the
	 * styled string back on the proposal.
	 */
	private static void applyColorToProposal(final 
			AbstractJavaCompletionProposal proposal, final Color color) {
		StyledString ss = proposal.getStyledDisplayString();
		ss.setStyle(0, ss.getString().length(), 
				new StyledString.Styler() {
					public void applyStyles(TextStyle textStyle) {
					    textStyle.foreground = color;						
					}				
				});
		proposal.setStyledDisplayString(ss);		
	}
	
	public void filter(List proposals, ContentAssistInvocationContext context) {
		// The first grouped proposal after a reset always takes purple (see the else branch
		// below), so this starting blue is only a placeholder.
		Color lastColor = BLUE;
		
		Group lastGroup = null;
		
		Iterator it = proposals.iterator();
		
		while(it.hasNext()) {
			Object next = it.next();
			// Only Java proposals have an element; any other kind, such as a template, is skipped.
			if(!(next instanceof AbstractJavaCompletionProposal))
				continue;
			AbstractJavaCompletionProposal proposal = 
				(AbstractJavaCompletionProposal) next;
			
			if(proposal.getJavaElement() != null && proposal.getJavaElement().getElementType() == 
				IJavaElement.METHOD) {
				
				GroupMember gm = pgd.
					getGroupMember((IMethod) proposal.getJavaElement());
				
				if(gm != null) {
					Group group = gm.getGroup();
					
					if(group != null) {
						if(lastGroup != null) {
							// Groups are compared by identity, not equals, so two Group objects
							// with the same name count as different groups. For example, groups A,
							// A, B give purple, purple, blue.
							if(group != lastGroup) {
								// rotate the color
								if(lastColor.getBlue() == 255) {
									applyColorToProposal(proposal, PURPLE);
									lastColor = PURPLE;
								} else {
									applyColorToProposal(proposal, BLUE);
									lastColor = BLUE;
								}	
							} else {
								// reuse the same color - same group as last item
								applyColorToProposal(proposal, lastColor);
							}
						} else {
							applyColorToProposal(proposal, PURPLE);
							lastColor = PURPLE;	
						}
					} 
					
					// When the member has no group, this sets lastGroup to null, the same as
					// having no member at all.
					lastGroup = group;
				} else {
					lastGroup = null;
				}								
			}		
		}
	}

}
