package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;

import java.io.File;
import java.io.IOException;

/**
 * The Bst command lists the volume roots and the files and directories of the
 * local file system for the backup selection tree.
 */

@IcliDocBrief("Query the backup selection tree")
public class Bst
{
    /**
     * Outputs the root nodes of the system.
     * 
     * @param i
     *            IcliInput used for retrieving any input the user entered
     * @param o
     *            IcliOutput used for outputting information back to the user
     * @throws IOException
     */
    @IcliDocBrief("Returns the volume roots")
    public void execRoots(IcliInput i, IcliOutput o) throws IOException
    {
        // Each root's absolute path is written on its own line, for example "/" on Unix or one
        // line per drive on Windows.
        File[] roots = File.listRoots();
        for (File f : roots) {
            o.writeLine(f.getAbsolutePath());
        }
    }

    /**
     * Outputs the list of files and directories under the specific node path
     * specified.
     * 
     * @param i
     *            IcliInput used for retrieving any input the user entered
     * @param o
     *            IcliOutput used for outputting information back to the user
     * @throws IOException
     */

    @IcliDocBrief("Returns the files and directories under a path")
    @IcliUsage("<path-to-node>")
    @IcliUsageExample("/home")
    public void execChildren(IcliInput i, IcliOutput o) throws IOException
    {
        // The null default separates a missing argument from a given path.
        String context = i.getArg(0, null);
        if (context != null) {
            File f = new File(context);
            // list() returns bare names rather than full paths, does not mark which entries are
            // directories, and gives no guaranteed order.
            String[] children = f.list();
            // list() gives null when the path is not a readable directory
            if (children == null) {
                o.writeErrorLine("Path is not a directory.");
                return;
            }
            for (String c : children)
                o.writeLine(c);
        } else {
            o.writeErrorLine("No path specified.");
        }
    }
}
