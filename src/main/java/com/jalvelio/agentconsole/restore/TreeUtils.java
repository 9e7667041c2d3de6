package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.restore.RestoreNodeInfo;

import java.util.Date;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * This class will contain the routines that move things
 * around the tree.
 */
class TreeUtils {
    /**
     * Container for static methods.
     */
    private TreeUtils() {
    }

    /**
     * Clones all nodes in a given branch.
     *
     * @param branch the branch being cloned.
     *
     * @return the cloned branch.
     */
    public static DefaultMutableTreeNode copyBranch(DefaultMutableTreeNode branch) {
        // clone copies only this node, with no parent or children, and shares the user object. The
        // children are copied by the recursion below.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)branch.clone();

        for (Enumeration<?> en = branch.children(); en.hasMoreElements(); ) {
            node.add(copyBranch((DefaultMutableTreeNode)en.nextElement()));
        }

        return node;
    }

    /**
     * Find a branch coresponding with a given file path.
     *
     * @param path file path to check against.
     * @param en searches through all nodes in this Enumeration.
     *
     * @return the branch corresponding with this path or if no match was found then null.
     */
    public static DefaultMutableTreeNode findPath(String path, Enumeration<?> en) {
        while (en.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)en.nextElement();

            // Compares only the node's own name, not its full path, and returns the first match.
            // The enumeration is consumed up to that point.
            if (node.toString().equals(path)) {
                return node;
            }
        }

        return null;
    }

    /**
     * Builds the path of a node by joining the names from the root with '/'.
     *
     * @param node the node whose path is built.
     *
     * @return the joined path.
     */
    public static String getFilePath(DefaultMutableTreeNode node) {
        // The path runs from the root and includes it. With root "A", child "b" and grandchild
        // "c", the result is "A/b/c". The separator is always '/', whatever the platform.
        TreeNode[] nodes = node.getPath();
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < nodes.length; i++) {
            buffer.append(nodes[i].toString());

            if (i < nodes.length - 1) {
                buffer.append('/');
            }
        }

        return buffer.toString();
    }

    /**
     * Perform a quick search through a branch and find a path
     * that matchs some path name.
     *
     * @param path The path being searched for in his branch.
     * @param node The current node in this branch.
     *
     * @return The node corresponding with this path or null if a match is not found.
     */
    public static DefaultMutableTreeNode findPath(String path, DefaultMutableTreeNode node) {
        // Rebuilt from the root on each call, so the cost grows with depth.
        String nodePath = getFilePath(node);

        // check if the desired path starts with this path
        if (path.startsWith(nodePath)) {
            // if they equal then we found a match
            if (nodePath.equals(path)) {
                return node;
            }

            // recursively check the children for a partial match
            for (Enumeration<?> en = node.children(); en.hasMoreElements(); ) {
                DefaultMutableTreeNode found = findPath(path,
                                                        (DefaultMutableTreeNode)en.nextElement());

                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * Walks up from the node to the nearest date node and returns its date.
     *
     * @param node the node to start from.
     * @return the date of the enclosing date node.
     */
    public static Date getDateForNode(DefaultMutableTreeNode node) {
        // Every node up to the date node must hold a RestoreNodeInfo. If no ancestor is a date
        // node, getParent returns null past the root and this throws a NullPointerException.
        while (!((RestoreNodeInfo)node.getUserObject()).isDateNode()) {
            node = (DefaultMutableTreeNode)node.getParent();
        }

        return ((RestoreNodeInfo)node.getUserObject()).getDate();
    }
}
