package edu.fenrarex.serl.bcc.validation;

import edu.fenrarex.serl.bcc.BCCPlugin;
import edu.fenrarex.serl.bcc.method_counter.CUAnalyzer;
import edu.fenrarex.serl.bcc.method_counter.ParseClassFiles;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/*
 * Allows BCC to be run automatically.
 *
 */
public class AGValidationAction implements IWorkbenchWindowActionDelegate {

	// constants //////////////////////////////////////////////////////////////

	/**
	 * Turns on or off the output of the per-project results
	 */
	private static final boolean	OUTPUT_SOURCE_FILE_INFO		= true;

	// member variables ///////////////////////////////////////////////////////

	/**
	 * Tracks the number of instances of this class
	 */
	private static int				count					= 0;
	/**
	 * Counts calls to run(); only the first run profiles, so every later run passes
	 * profiling=false to the validator.
	 */
	private static int				runs					= 0;

	/**
	 * handle to Eclipse window 
	 */
	private IWorkbenchWindow window;

	// constructors ///////////////////////////////////////////////////////////

	/**
	 * Default Constructor
	 */
	public AGValidationAction() {
		count++; // count++ because I am a new instance
	}

	// IWorkbenchWindowActionDelegate /////////////////////////////////////////

	public void run(IAction action) {
		// Each queued scan keeps the number of its own run.
		final int thisRun = ++runs;
		// The workspace scan runs on the plugin's utility thread, so run() returns at once and the
		// totals are printed later from that thread.
		BCCPlugin.getDefault().getMyUtilityThread().enqueueRunnable(new Runnable() {
			public void run() {
					// Rebuilt for every compilation unit, so a receiver never carries ranks over
					// from another file.
					MethodLevelValidationResultReceiver resultReceiver = null;
					long startTime = System.currentTimeMillis();
					try {
					    // project loop -- or multiple project loop
						IWorkspace workspace = ResourcesPlugin.getWorkspace();
					    IWorkspaceRoot root = workspace.getRoot();
					    IProject[] projects = root.getProjects();
					    // Project totals are reset for each Java project; workspace totals add up
					    // the project totals after each project finishes.
					    int projectECCAlphaRankTotal = 0;
					    int projectECCRelevanceRankTotal = 0;
					    int projectBCCRankTotal = 0;
					    int workspaceECCAlphaRankTotal = 0;
					    int workspaceECCRelevanceRankTotal = 0;
					    int workspaceBCCRankTotal = 0;
					    
					    int projectNumMethods = 0;
					    int workspaceNumMethods = 0;
						int projectNumClasses = 0;
					    
					    for(int p = 0; p < projects.length; p++) {
							IProject project = projects[p];
					    	// Only open projects with the JDT Java nature are scanned; closed or
					    	// non-Java projects add nothing to any total.
					    	if(project.isOpen() && project.isNatureEnabled("org.eclipse.jdt.core.javanature")) { 
								projectECCAlphaRankTotal = 0;
								projectECCRelevanceRankTotal = 0;
								projectBCCRankTotal = 0;
								projectNumMethods = 0;
								projectNumClasses = 0;
								IJavaProject javaProject = JavaCore.create(project);
								// The instance is not kept, and its constructor does nothing.
								new ParseClassFiles(javaProject);

					
								// package loop
								IPackageFragment[] packages = javaProject.getPackageFragments();
								for(int pf = 0; pf < packages.length; pf++) {
									IPackageFragment mypackage = packages[pf];
					
									// source file loop
									if(mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
										// getCompilationUnits() is called on every pass; a package
										// with no units skips the body.
										for(int u = 0; u < mypackage.getCompilationUnits().length; u++) {
											ICompilationUnit unit = mypackage.getCompilationUnits()[u];
			
										
									    	// The Document is thrown away; only a failure of
									    	// getSource() to return would matter here.
									    	new Document(unit.getSource());
									    	resultReceiver = new MethodLevelValidationResultReceiver((JavaProject)javaProject, unit);
											ASTParser parser = ASTParser.newParser(AST.JLS3);
											parser.setResolveBindings(true);
											parser.setKind(ASTParser.K_COMPILATION_UNIT);
											parser.setSource(unit);
											// True on the first run only: with thisRun=1 profiling is
											// true and isCodeCompleting false; with thisRun=2 it is
											// the other way round.
											boolean profiling = thisRun <= 1;

								
											// The validator visits the whole AST inside its
											// constructor, so a runtime exception during the
											// visit drops that file from the totals, and
											// projectNumClasses is not incremented.
											try {

												// Bindings must be resolved (setResolveBindings
												// above) or the validator gets no method bindings
												// and counts nothing.
												DynamicCompilationUnitValidator validator = new DynamicCompilationUnitValidator(
														(CompilationUnit)parser.createAST(null), resultReceiver, unit, profiling, !profiling); 
												projectECCAlphaRankTotal += validator.getClassLevelECCAlphaRank();
												projectECCRelevanceRankTotal += validator.getClassLevelECCRelevanceRank();
												projectBCCRankTotal += validator.getClassLevelBCCRank();
												projectNumMethods += validator.getNumMethods();
												projectNumClasses++;												
											} catch(RuntimeException e) {
											    // ignore, probably the code didn't parse
											    
											}
										} // u loop
									} // if package is a source package	
								} // pf loop
		
							    System.out.println("********************************");
								// When false, only the separator lines are printed for each
								// project.
								if(OUTPUT_SOURCE_FILE_INFO) {
									System.out.println(javaProject.getElementName() + " Project-Level ECC Alpha Rank: "
											+ projectECCAlphaRankTotal);
									System.out.println(javaProject.getElementName()
											+ " Project-Level ECC Relevance Rank: " + projectECCRelevanceRankTotal);		
									System.out.println(javaProject.getElementName() + " Project-Level BCC Rank: "
											+ projectBCCRankTotal);
									System.out.println(javaProject.getElementName() + " Number of classes: "
											+ projectNumClasses);			
								}
							    System.out.println("********************************");
							    // projectNumClasses is never added to a workspace total; only
							    // ranks and method counts are.
							    workspaceECCAlphaRankTotal += projectECCAlphaRankTotal;
							    workspaceECCRelevanceRankTotal += projectECCRelevanceRankTotal;
							    workspaceBCCRankTotal += projectBCCRankTotal;
							    workspaceNumMethods += projectNumMethods;
						    } // project open conditional
					    } // multiple project loop
					    
					    System.out.println("********************************");
					    System.out.println("Workspace-Level ECC Alpha Rank: " + workspaceECCAlphaRankTotal);
					    System.out.println("Workspace-Level ECC Relevance Rank: " + workspaceECCRelevanceRankTotal);
					    System.out.println("Workspace-Level BCC Rank: " + workspaceBCCRankTotal);
					    System.out.println("Out of " + workspaceNumMethods + " total methods.");
					    System.out.println("Out of " + CUAnalyzer.getDistinctMethodCalls() + " unique Swing/AWT methods.");
					    long mseconds = System.currentTimeMillis() - startTime;
					    // Integer division: a run of 119999 ms reports 1 minute and anything under
					    // 60000 ms reports 0.
					    System.out.println("Runtime: " + mseconds/60000 + " minutes.");
					} catch(Exception e) {
						// Any failure stops the whole scan, and no workspace totals are printed.
						System.out.println(e.getMessage());
						e.printStackTrace();
					}

			} // method run
		});
	}

	
	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

}
