/*
 * Ranks one called method among the code-completion proposals offered at its call site. receive
 * stores the call's type, method binding and name offset, then runs code completion there with
 * this object as collector. endReporting then sorts a single proposal list three times in turn:
 * alphabetically, by relevance, and, after filtering, with the plugin's own sorter. It takes the
 * method's position after each sort, and the caller reads those positions through the getters.
 */
package edu.fenrarex.serl.bcc.validation;

import edu.fenrarex.serl.bcc.BCCPlugin;
import edu.fenrarex.serl.bcc.MyJavaProposalSorter;
import edu.fenrarex.serl.bcc.filter.MyProposalFilter;
import edu.fenrarex.serl.bcc.filter.context.ContextUtil;
import edu.fenrarex.serl.bcc.group.GroupMember;
import edu.fenrarex.serl.bcc.util.Util;
import edu.fenrarex.serl.bcc.util.type.CachedTypeLookup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.core.CompletionContext;
import org.eclipse.jdt.core.CompletionProposal;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.internal.ui.text.java.ProposalSorterHandle;
import org.eclipse.jdt.internal.ui.text.java.ProposalSorterRegistry;
import org.eclipse.jdt.ui.text.java.CompletionProposalCollector;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

/**
 * Allows for unit-testing the BCC/ECC heuristic by
 * running it in the background without updating the user interface.
 *
 */
public class MethodLevelValidationResultReceiver extends CompletionProposalCollector implements IValidationResultReceiver {

	/**
	 * document, offset, ccTb and ccMb are set by receive and read only by endReporting, so they
	 * must be set before the completion that receive starts reports back.
	 */
	private JavaProject proj;
	private IDocument document;
	private int offset;
	private ITypeBinding ccTb;
	private IMethodBinding ccMb;
	/**
	 * These are set only in endReporting, and receive never resets them, so after a failed
	 * completion they still hold the previous call's values.
	 */
	private int eccAlphaRank;
	private int bccRank;
	private int eccRelevanceRank;
	private MyJavaProposalSorter mjps;
	
	/**
	 * Constructor
	 * 
	 * @param project
	 * @param cUnit
	 */
	public MethodLevelValidationResultReceiver(JavaProject project, ICompilationUnit cUnit) {
		super(cUnit);
		// Method references are accepted, so the called method can be among the proposals that
		// endReporting searches.
		setIgnored(CompletionProposal.METHOD_REF, false);
		mjps = new MyJavaProposalSorter();
		proj = project;
	}

	public void acceptContext(CompletionContext ctx) {
		super.acceptContext(ctx);
	}
	
	
	public int getECCAlphaRank() {
		return eccAlphaRank;
	}



	public int getECCRelevanceRank() {
		return eccRelevanceRank;
	}



	/**
	 * @return the rank, or 0 if the given {@link IMethodBinding} could not be
	 * 			found in the proposals for the {@link ITypeBinding}
	 */
	public int getBCCRank() {
		return bccRank;
	}

	
	
	
	@Override
	public void endReporting() {
		super.endReporting();

		// make into ArrayList so that it's modifiable
		List proposals = new ArrayList(Arrays.asList(getJavaCompletionProposals()));
		
		
		// sort proposals ////////////////////////////////////////////////////////
		
		ProposalSorterHandle[] sorters = ProposalSorterRegistry.getDefault().getSorters();
		// Sorters are matched by display name. A missing one throws before any rank is set in this
		// pass.
		ProposalSorterHandle alphaSorter = null;
		for(int i = 0; i < sorters.length; i++) {
			if(sorters[i].getName().equals("alphabetically")) {
				alphaSorter = sorters[i];
				break;
			}
		}
		if(alphaSorter == null) {
			throw new IllegalStateException("Couldn't find alphabetically "
					+ "completion proposal sorter....");
		}
		
		// alphabetically sorted proposals
		alphaSorter.sortProposals(getInvocationContext(), proposals);
		// ProposalList copies the list before it searches and clears that copy, so proposals stays
		// whole for the next sort.
		eccAlphaRank = rankIn(proposals);
		ProposalList pl = null;
		
		ProposalSorterHandle relevanceSorter = null;
		for(int i = 0; i < sorters.length; i++) {
			if(sorters[i].getName().equals("by relevance")) {
				relevanceSorter = sorters[i];
				break;
			}
		}
		if(relevanceSorter == null) {
			throw new IllegalStateException("Couldn't find "
					+ "\"by relevance\" completion proposal sorter....");
		}
		
		// relevance sorted proposals
		relevanceSorter.sortProposals(getInvocationContext(), proposals);
		eccRelevanceRank = rankIn(proposals);
		MyProposalFilter mpf = new MyProposalFilter();
		// The filter uses this project as lookup scope, the declaring type's element cast to
		// IType, and a context built from the stored document and offset.
		CachedTypeLookup.getInstance().setScope(proj);
		try {
			mpf.initFilter((IType)ccTb.getJavaElement(), 
					ContextUtil.getInstance().getContext(document, offset));
			mpf.filterImpl2(proposals, proj);
		} catch(Exception e) {
			// After a filtering error the code goes on, and the BCC rank comes from the list as
			// the filter left it.
			System.out.println("Error during filtering: " + e.getMessage());
			e.printStackTrace();
		}
		
		// own relevance sorted proposals
		mjps.beginSorting(getInvocationContext());
		Collections.sort(proposals, mjps);
		mjps.endSorting();
		//end sort proposals ////////////////////////////////////////////////////
		
		
		double useCount = 0.0d;
		try {
			// Unlike rankIn, this also keeps the matched IMethod to look up its group member; its
			// use count, or 0.0 if there is none, is printed after the three ranks.
			pl = new ProposalList(proposals, ccMb);
			bccRank = pl.getRank();
			IMethod m = pl.getMethod();
			GroupMember gm = BCCPlugin.getDefault().getPersistentGroupDefinitions()
				.getGroupMember(m);
			if(gm != null) {
				useCount = gm.getUseCount();
			}
		} catch(IllegalStateException e) {
			bccRank = 0;
		}
		System.out.println(eccAlphaRank + "\t" + eccRelevanceRank + "\t" + bccRank 
				+ "\t" + useCount);
	}

	/**
	 * @return the position of the called method in the proposals, or 0 if it is not among them
	 */
	private int rankIn(List proposals) {
		try {
			return new ProposalList(proposals, ccMb).getRank();
		} catch(IllegalStateException e) {
			return 0;
		}
	}

	public void receive(ITypeBinding tb, IMethodBinding mb, int offset, int length) {
		System.out.println(tb.getQualifiedName() + "," + Util.constructMethodStringFQParams(mb) + "\t");
		this.offset = offset;
		ccMb = mb;
		ccTb = tb;
		try {
			// The document is rebuilt from the current source on each call so that endReporting
			// gets a filter context that matches it.
			document = new Document(getCompilationUnit().getSource());
			// The proposals at the call are reported to this collector, whose endReporting ranks them.
			getCompilationUnit().codeComplete(offset, this);
		} catch(Exception e) {
			// Only the message is printed; the rank fields are left as they were.
			System.out.println(e.getMessage());
		}
	}

	@Override
	public void completionFailure(IProblem problem) {
		System.out.println("###################################################################################");
		System.out.println("Completion failure: [" + problem.getMessage() + "]");
		System.out.println("###################################################################################");
	}

	
	
	
}
