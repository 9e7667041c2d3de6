package com.jalvelio.backup5.plugin.mssql.backuptree;

/**
 * BackupTree.traverse calls visitNode pre-order and asks alsoVisitChildren right after each visit.
 */
public interface NodeVisitor
{
  /**
   * Visitor visits the tree with visitNode() method.
   *
   * @param node the current tree node
   * @throws Exception
   */
  public void visitNode(NodeI node) throws Exception;

  /**
   * Method informs tree traverse
   * if current node children need to be visited too.
   *
   * @return true if node children need to be visited.
   */
  public boolean alsoVisitChildren();
}
