/*
 * Watches the Eclipse workspace for changes to a definitions file and has a subclass re-read it.
 * The constructor checks that the file exists and registers the handler as a workspace
 * resource-change listener. Each relevant change event calls setSync, which queues a runnable on
 * the shared utility thread; that runnable calls the subclass's syncWithDisk and logs any failure
 * with the subclass's getErrorLineNo. close, also called from finalize, unregisters the listener.
 */
package edu.fenrarex.serl.bcc.util;

import edu.fenrarex.serl.bcc.BCCPlugin;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public abstract class AbstractDefinitionsFileHandler implements
        IResourceChangeListener {

    private File file;
    
    private MyUtilityThread utilThread;
    
    public AbstractDefinitionsFileHandler(File file, MyUtilityThread utilThread) {
        // A missing file fails at once with IllegalArgumentException, before the handler is
        // registered as a listener.
        if(!file.exists())
            throw new IllegalArgumentException(new StringBuffer("file ")
                    .append(file.getAbsolutePath())
                    .append(" doesn't exist!").toString()); 
        this.file = file;
        this.utilThread = utilThread;
        // Registration happens here in the superclass constructor, so change events can arrive
        // before a subclass constructor body has run.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
    }
    
    protected File getFile() {
        return file;
    }
    
    protected final void setSync() {
        // The re-read runs later on the utility thread's queue, not inside resourceChanged. Any
        // exception is caught there and sent to stdout and the plugin log instead of being thrown.
        utilThread.enqueueRunnable(new Runnable() {
            public void run() {
                try {
                    syncWithDisk();
                } catch (Exception e) {
                    System.out.println(new StringBuffer("Problem parsing definitions file on line: ")
                            .append(AbstractDefinitionsFileHandler.this.getErrorLineNo())
                            .append("\n")
                            .append(e.getMessage())
                            .toString());
                    e.printStackTrace();
                    BCCPlugin.getDefault().getLog().log(new Status(Status.ERROR, 
                            "com.example.jdtext", 
                            BCCPlugin.FILTER_FILE_IO_ERROR, 
                            e.getMessage(),
                            e));
                }
            }
        });
    }
    
    protected abstract void syncWithDisk() throws CoreException, IOException;
    
    protected abstract int getErrorLineNo();
    
    /**
     * Stops listening for workspace resource changes.
     */
    public void close() {
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
    }
    
    protected void finalize() {
        close();
    }
   
    public final void resourceChanged(final IResourceChangeEvent event) {
        IResourceDelta rootDelta = event.getDelta();
        // Events before a project closes or is deleted carry no delta.
        if(rootDelta == null)
            return;
        IResourceDelta[] projects = rootDelta.getAffectedChildren();
        for(int i = 0; i < projects.length; i++) {
            // Matching is by file name only, relative to each affected project's root. For a file
            // named defs.txt, a delta holding P/defs.txt in any project P queues one sync, and the
            // return keeps other projects in the same event from queuing a second.
            if(projects[i].findMember(new Path(file.getName())) != null) {
                setSync();
                return;
            }
        }
    }

}
