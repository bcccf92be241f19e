/*
 * Plug-in activator that keeps one shared instance and builds the shared state used when
 * completion proposals are sorted and inserted. Both the constructor and start() call init(),
 * which creates a utility thread and then, from files in the "internal" folder under the workspace
 * root, master filter definitions and persistent group definitions that are both built with that
 * thread. init() also registers an insertion listener with CompletionProposalPopup. Each piece is
 * created only while its field is still null, so a repeated init() reuses what already exists.
 * stop() removes the listener, closes both definitions and signals the thread to stop. The current
 * GroupRelationComparator is stored here by BCCCompletionProposalComparator at the start of each
 * sorting session.
 */
package edu.fenrarex.serl.bcc;

import edu.fenrarex.serl.bcc.filter.context.IContextSensitiveFilterDefinitions;
import edu.fenrarex.serl.bcc.filter.context.MasterFilterDefinitions;
import edu.fenrarex.serl.bcc.group.IGroupDefinitions;
import edu.fenrarex.serl.bcc.group.MemBufGroupDefinitions;
import edu.fenrarex.serl.bcc.group.PersistentGroupDefinitions;
import edu.fenrarex.serl.bcc.util.MyUtilityThread;

import java.io.File;
import java.util.Comparator;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.internal.ui.text.java.ResearchValidation2;
import org.eclipse.jface.text.contentassist.CompletionProposalPopup;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class BCCPlugin extends Plugin {
	// error IDs
	public static final int FILTER_FILE_IO_ERROR = -101;
	/**
	 * Plug-in id written on each Status that this plug-in and MyJavaProposalSorter log.
	 */
	public static final String PLUGIN_ID = "com.dpletcher.jdtext";

	public static final boolean AUTO_GROUPING = true;
	// The shared instance
	private static BCCPlugin plugin;
	/**
	 * Stays null when internal_grouping.fgf is missing or init() fails before reaching it, so
	 * callers such as BCCCompletionProposalComparator check for null before using it.
	 */
	private PersistentGroupDefinitions gd;
	private MemBufGroupDefinitions autoGd;
	private MyUtilityThread myUtilityThread;
	/**
	 * Null under the same conditions as gd, for master_filter.fgf.
	 */
	private MasterFilterDefinitions masterFD;
	/**
	 * Replaced at the start of each sorting session with the comparator built for that session's
	 * project.
	 */
	private GroupRelationComparator groupRelationComparator;

	/**
	 * Created in the constructor and registered as the listener of the ResearchValidation2
	 * singleton.
	 */
	private ResearchValidation researchValidation;
	private BCCProposalInsertionListener insertionListener;

	public static BCCPlugin getInstance() {
		return plugin;
	}

	/**
	 * The constructor
	 */
	public BCCPlugin() {
		// The static field must be set before init(), because init() reaches this object through
		// getDefault() and getInstance(), which only read this field.
		plugin = this;
		researchValidation = new ResearchValidation();
		ResearchValidation2.getInstance().setListener(researchValidation);
		init();
		System.out.println("Created BCCPlugin");
	}

	public MyUtilityThread getMyUtilityThread() {
		return myUtilityThread;
	}

	public IGroupDefinitions getPersistentGroupDefinitions() {
		return gd;
	}
	
	public MemBufGroupDefinitions getAutoGroupDefinitions() {
		return autoGd;
	}

	public void setGroupRelationComparator(GroupRelationComparator grc) {
		groupRelationComparator = grc;
	}
	
	public GroupRelationComparator getGroupRelationComparator() {
		return groupRelationComparator;
	}
	
	/**
	 * Creates each missing piece in a fixed order: the thread first, since both definition
	 * constructors take it, then the filter file, then the grouping file, then the listener. Any
	 * exception, including one from the workspace lookup, is printed and logged with
	 * FILTER_FILE_IO_ERROR and skips every later step; for example, a failure while loading the
	 * filter file leaves gd null and registers no listener.
	 */
	protected void init() {
		if (myUtilityThread == null) {
			myUtilityThread = new MyUtilityThread();
			myUtilityThread.start();
		}

		try {
			if (masterFD == null) {
				File internalFilter = new File(new StringBuffer(ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toOSString())
							.append(File.separator).append("internal").append(File.separator).append("master_filter.fgf").toString());
				// Only an existing file is loaded; otherwise the field stays null and the full
				// path is printed.
				if(internalFilter != null && internalFilter.exists()) {
					masterFD = new MasterFilterDefinitions(internalFilter, myUtilityThread);
					System.out.println(new StringBuffer("created master filter definitions from file [")
						.append(ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toOSString())
						.append(File.separator).append("internal").append(File.separator).append("master_filter.fgf]").toString());
				} else {
					System.out.println(new StringBuffer("neglected to create master filter definitions, file not found: ")
						.append(ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toOSString())
						.append(File.separator).append("internal").append(File.separator).append("master_filter.fgf").toString());
				}
			}

			if (gd == null) {
				File internalGrouper = new File(new StringBuffer(ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toOSString())
							.append(File.separator).append("internal").append(File.separator).append("internal_grouping.fgf").toString());
				if(internalGrouper != null && internalGrouper.exists()) {
					System.out.println(new StringBuffer("created group definitions from file: ")
						.append(ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toOSString())
						.append(File.separator).append("internal").append(File.separator).append("internal_grouping.fgf").toString());
					gd = new PersistentGroupDefinitions(internalGrouper, myUtilityThread);
				} else {
					System.out.println(new StringBuffer("neglected to create group definitions, file not found: ")
						.append(ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toOSString())
						.append(File.separator).append("internal").append(File.separator).append("internal_grouping.fgf").toString());
				}
			}
			
			// Reuses the stored listener when there is one, so the object that is added to the
			// popup is the same one stop() and DynamicRankingToggle later remove.
			BCCProposalInsertionListener listener = getDefault().getInsertionListener();
			if (listener == null)
				listener =  new BCCProposalInsertionListener();			
			CompletionProposalPopup.addInsertionListener(listener);
			getInstance().setInsertionListener(listener);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, BCCPlugin.FILTER_FILE_IO_ERROR, e.getMessage(), e));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// init() runs again after the framework start and only creates what the constructor's call
		// left null.
		super.start(context);
		init();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// This closes the definitions before stopping the thread they were built with. The thread
		// is signalled to stop, not joined. start() adds the insertion listener again.
		if (insertionListener != null)
			CompletionProposalPopup.removeInsertionListener(insertionListener);
		if (masterFD != null)
			masterFD.close();
		if (gd != null)
			gd.close();
		if (myUtilityThread != null) {
			myUtilityThread.setRunning(false);
		}
		// Clearing the field lets the next init() create and start a new thread.
		myUtilityThread = null;
		super.stop(context);		
	}

	public IContextSensitiveFilterDefinitions getMasterFilterDefinitions() {
		return masterFD;
	}
	
	/**
	 * Orders two ITypes by their dot-separated fully qualified names, so java.util.List comes
	 * before java.util.Map. An argument that is not an IType raises a ClassCastException, which is
	 * printed, and the pair compares as equal.
	 */
	public class MyTypeComparator implements Comparator {
		public int compare(Object first, Object second) {
			try {
				IType type0 = (IType) first;
				IType type1 = (IType) second;
				return type0.getFullyQualifiedName('.').compareTo(type1.getFullyQualifiedName('.'));
			} catch (ClassCastException e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
				return 0; // never swap out of order in exceptional circumstance
			}
		}
	}

	/**
	 * Returns the shared instance
	 */
	public static BCCPlugin getDefault() {
		// Returns the same static field as getInstance().
		return plugin;
	}

	public void setInsertionListener(BCCProposalInsertionListener insertionListener) {
		this.insertionListener = insertionListener;
	}

	public BCCProposalInsertionListener getInsertionListener() {
		return insertionListener;
	}
}
