package com.jalvelio.backup5.plugin.mssql.backuptree;

import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;
import com.jalvelio.backup5.plugin.mssql.LogMaintenanceAction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contract for the plugin's tree nodes: log backup strategy, change notices, and reading and
 * writing the XML selection.
 */
public interface NodeI extends SelectionNode
{
  /**
   * Database node special
   *
   * @return strategy of log backup for this node
   */
  public LogMaintenanceAction getLogBackupStrategy();

  /**
   * Set database node strategy.
   *
   * @param actionStrategy
   */
  public void setLogBackupStrategy(LogMaintenanceAction actionStrategy);

  /**
   * Root Node notifies
   * when subtree node has changed
   * 
   * */
  void notifyNodeChange();
  
  /**
   * Root Node notifies 
   * when subtrees nodes have changed
   * 
   */
  void notifyStructureChange();



  String getXMLTagName();


  /**
   * Generates XML selection details for all managed databases inside this instance.
   */
  void getXmlSelection(Document xmlDoc, Element parentNode, XmlNodeSelector selector);

  void applyXmlSelection(Element elem, final XmlNodeSelector selector);


  /**
   * Finds the child node named by the given path element.
   * @param path
   * @param offset
   * @param buildIfMiss
   * @param addToTree
   * @return the found node or null
   */
  public SelectionNode findChildNode(String[] path, int offset, boolean buildIfMiss, boolean addToTree);


}
