package com.jalvelio.backup5.plugin.mssql.backuptree;

import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;
import com.jalvelio.backup5.plugin.mssql.Database;
import com.jalvelio.backup5.plugin.mssql.LogMaintenanceAction;
import com.jalvelio.util.invoke.constructs.Operation;

import org.w3c.dom.Element;

/**
 * Leaf node for one database under an instance. It is always marked NOT_EXPANDABLE, and it never
 * has children.
 */
public class DBNode extends SQLAbstractNode<InstanceNode>
{
  private static final long serialVersionUID = 3877332063545813633L;

  private Database sqlSrvDatabase;

  /**
   * Construct node with specific parent node from Database object.
   *
   * @param parent   the parent node
   * @param database the database from SQL server catalog
   */
  public DBNode(InstanceNode parent, Database database)
  {
    super(parent, database.getName());
    // attribute the Database is not "a parent node" at all
    addAttribute(NodeFlag.NOT_EXPANDABLE);
    sqlSrvDatabase = database;
    // Every new database node starts with log strategy NONE.
    setLogBackupStrategy(LogMaintenanceAction.NONE);
  }

  /**
   * Sonstructs database node specified as XML.
   *
   * @param parent     the parent node
   * @param xmlElement the xml element of db node
   */
  public DBNode(InstanceNode parent, Element xmlElement)
  {
    // The delegated constructor already sets the flag and NONE. The XML selection is applied last,
    // after both.
    this(parent, new Database(xmlElement, parent.getServerInstance()));
    // attribute the Database is not "a parent node" at all
    addAttribute(NodeFlag.NOT_EXPANDABLE);
    applyXmlSelection(xmlElement, XmlNodeSelector.getInstance());
  }

  /**
   * Construct node with empty database object.
   *
   * @param parent the parent node
   * @param dbName the database name
   */
  public DBNode(InstanceNode parent, String dbName)
  {
    super(parent, dbName);
    // attribute the Database is not "a parent node" at all
    addAttribute(NodeFlag.NOT_EXPANDABLE);
    // The Database object is built from the name alone, with no catalog data.
    sqlSrvDatabase = new Database(dbName, parent.getServerInstance());
    setLogBackupStrategy(LogMaintenanceAction.NONE);
  }

  /**
   * Returns database object.
   *
   * @return SQL database object.
   */
  public Database getDatabase()
  {
    return sqlSrvDatabase;
  }

  @Override
  public String getXMLTagName()
  {
    return "database";
  }

  /**
   * Database nodes are leafs and do not have children.
   *
   * @param filter    the filter
   * @param operation the operation
   */
  @Override
  public void scanChildren(NodeChildFilter filter, Operation<SelectionNode> operation)
  {
  }

  /**
   * Database node does hot have children.
   *
   * @param path        the path
   * @param offset      the offset
   * @param buildIfMiss build if miss
   * @param addToTree   add to tree
   * @return SelectionNode node
   */
  @Override
  public SelectionNode findChildNode(String[] path, int offset, boolean buildIfMiss, boolean addToTree)
  {
    // Always null, whatever buildIfMiss and addToTree say.
    return null;
  }
}
