/*
 * Keeps group definitions in an in-memory MemBufGroupDefinitions buffer and refills that buffer
 * from a text file. Lookups, additions and listener calls are all passed to the buffer.
 * syncWithDisk rebuilds the buffer from scratch. Each non-blank line holds a group name, a class
 * name and any number of method names, separated by semicolons, and one member is created for each
 * method. Listeners are notified after every reload, whether it succeeds or throws. Members added
 * later through addGroupMember are dropped by the next reload.
 */
package edu.fenrarex.serl.bcc.group;

import edu.fenrarex.serl.bcc.util.AbstractDefinitionsFileHandler;
import edu.fenrarex.serl.bcc.util.MyUtilityThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IMethod;

public class PersistentGroupDefinitions extends AbstractDefinitionsFileHandler implements IGroupDefinitions
{
    private static final boolean PERF = false;

    public static final int NO_RESULT = -50;

    private MemBufGroupDefinitions internalDefinitions;

    /**
     * Number of definition lines taken by the last reload; lines with fewer than two fields are
     * not counted. It is set in a finally block, so after a failed read it tells how far parsing
     * got.
     */
    private int errorLineNo = 0;

    public PersistentGroupDefinitions(File f, MyUtilityThread utilThread) throws CoreException, IOException
    {
        super(f, utilThread);
        // Assigned before setSync(); syncWithDisk and every delegating method dereference this
        // buffer.
        this.internalDefinitions = new MemBufGroupDefinitions();
        this.setSync();
    }

    protected synchronized void syncWithDisk() throws CoreException, IOException
    {
        InputStream is = null;
        BufferedReader br = null;
        long time = System.currentTimeMillis();
        int lineNo = 0;
        try
        {
            is = new FileInputStream(super.getFile());
            br = new BufferedReader(new InputStreamReader(is));

            String line;
            // Clearing first makes a reload replace the old definitions instead of merging with
            // them.
            this.internalDefinitions.clear();
            Group group = null;
            while( (line = br.readLine()) != null )
            {
                line = line.trim();
                if( line.length() > 0 )
                {
                    // Everything from the first '#' on is dropped. A line that is only a comment
                    // becomes empty, splits into a single part and is skipped below.
                    if( line.indexOf("#") != -1 )
                    {
                        line = line.substring(0, line.indexOf("#"));
                    }
                    // Example: Layout;"javax.swing.JPanel";"setLayout";"add" gives group Layout,
                    // class javax.swing.JPanel and members setLayout and add. Quotes become spaces
                    // and are trimmed away, but parts[0] is kept as written.
                    String[] parts = line.split(";");
                    if( parts.length > 1 )
                    {
                        String fqn = parts[1].replace('"', ' ').trim();
                        String groupName = parts[0];
                        group = null;
                        // Lines that name the same group share one Group object, found by an
                        // exact, case-sensitive name match.
                        for(Iterator it = this.internalDefinitions.getGroups().iterator(); it.hasNext();)
                        {
                            Group existingGroup = (Group)it.next();
                            if( existingGroup.getGroupName().equals(groupName) )
                            {
                                group = existingGroup;
                                break;
                            }
                        }
                        if( group == null )
                        {
                            group = new Group();
                            group.setGroupName(groupName);
                        }
                        // Fields from index 2 on are method names, so a line with only a group and
                        // a class adds no members.
                        for(int i = 2; i < parts.length; i++)
                        {
                            GroupMember groupMember = new GroupMember();
                            groupMember.setFqcn(fqn);
                            groupMember.setMethodName(parts[i].replace('"', ' ').trim());
                            groupMember.setGroup(group);
                            group.setSmallest(groupMember.getFqcn(), groupMember.getMethodName());
                            this.internalDefinitions.addGroupMember(groupMember);
                        }
                        lineNo++;
                    }
                }
            }
        }
        finally
        {
            // Runs on success and failure alike: it stores the line count, closes the readers,
            // logs the time and notifies listeners.
            this.errorLineNo = lineNo;
            if( br != null )
            {
                br.close();
            }
            if( is != null )
            {
                is.close();
            }
            System.out.println(new StringBuffer("Loading group definitions took ").append(
                    System.currentTimeMillis() - time).append(" ms").toString());
            this.notifyListeners();
        }
    }

    public GroupMember getGroupMember(IMethod method)
    {
        return this.internalDefinitions.getGroupMember(method);
    }

    public GroupMember addGroupMember(String fqcn, String fqmn)
    {
        // Returns the existing member for this class and method if there is one; otherwise it
        // creates a member with no group set and adds it to the buffer.
        GroupMember gm = this.internalDefinitions.getGroupMember(fqcn, fqmn);
        if( gm == null )
        {
            gm = new GroupMember();
            gm.setFqcn(fqcn);
            gm.setMethodName(fqmn);
            this.internalDefinitions.addGroupMember(gm);
        }
        return gm;
    }

    public void addGroupDefinitionsListener(IGroupDefinitionsListener l)
    {
        this.internalDefinitions.addGroupDefinitionsListener(l);
    }

    public void notifyListeners()
    {
        this.internalDefinitions.notifyListeners();
    }

    public void removeGroupDefinitionsListener(IGroupDefinitionsListener l)
    {
        this.internalDefinitions.removeGroupDefinitionsListener(l);
    }

    protected int getErrorLineNo() {
        return errorLineNo;
    }
}
