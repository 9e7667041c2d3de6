/*
 * Represents one SQL Server instance in the selection tree, with one DBNode child per database.
 * The node owns a ServerInstance that holds the connection settings, and its name is built from
 * that object's server and port. scanChildren asks the server for its database list on each call.
 * Databases already in the tree keep their selection flags; new ones get flags from the rule book
 * and the parent's downstream flags. applyXmlSelection reads filter rules and database elements,
 * and creates a database node for each one not yet in the tree.
 */
package com.jalvelio.backup5.plugin.mssql.backuptree;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.selection.MetaDataType;
import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRuleBook;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.backup5.plugin.mssql.Database;
import com.jalvelio.backup5.plugin.mssql.MSSQLServer;
import com.jalvelio.backup5.plugin.mssql.ServerInstance;
import com.jalvelio.util.bean.BeanUtils;
import com.jalvelio.util.invoke.constructs.CollectOperation;
import com.jalvelio.util.invoke.constructs.Operation;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InstanceNode extends SQLAbstractNode<RootNode>
{
  private static final Logger log = Logger.getLogger(InstanceNode.class);
  private static final long serialVersionUID = 1402084321412313027L;

  /**
   * Constructors fill this object and setParameters overwrites its fields in place, so any
   * reference obtained from getServerInstance sees the new values.
   */
  private final ServerInstance serverInstance = new ServerInstance();

  /**
   * Create an instance node based on a selection XML element
   */
  public InstanceNode(RootNode parent, Element xmlElement)
  {
    // Passes through the ServerInstance-based constructor, which copies server, port, username and
    // password into this node's own object.
    this(parent, ServerInstance.valueOf(xmlElement));
  }

  /**
   * Creates a node based on specified ServerInstance information.
   */
  public InstanceNode(RootNode parent, ServerInstance sqlSvrInst)
  {
    this(parent, sqlSvrInst.server, sqlSvrInst.port);
    serverInstance.username = sqlSvrInst.username;
    serverInstance.password = sqlSvrInst.password;
  }

  /**
   * Creates a node for the given server and port.
   */
  public InstanceNode(RootNode parent, String servername, int port)
  {
    // For example, server "db1" and port 1433 give the node name "db1:1433".
    super(parent, servername + ":" + port);
    serverInstance.server = servername;
    serverInstance.port = port;
  }

  @Override
  public void getXmlSelection(Document xmlDoc, Element elem, XmlNodeSelector selector)
  {
    // The connection fields are written onto the element before the superclass writes the rest of
    // the selection.
    serverInstance.toXML(elem);
    super.getXmlSelection(xmlDoc, elem, selector);
  }

  @Override
  public void applyXmlSelection(Element elem, XmlNodeSelector selector)
  {
    // After the superclass, each direct child element is read. A "filters" container yields
    // inclusive rules, a single "filter" yields an inclusive or exclusive rule according to the
    // selector, and any other element is taken as a database by its name attribute.
    super.applyXmlSelection(elem, selector);
    NodeList children = elem.getChildNodes();
    if (children == null || children.getLength() == 0)
      return;

    FilterManagerI fmgr = Manager.getInstance().getCoreFactory().getFilterManager();
    for (int i = 0; i < children.getLength(); i++) {
      Node chnode = children.item(i);
      // Text and comment nodes between elements are skipped.
      if (!(chnode instanceof Element))
        continue;

      Element childEl = (Element) chnode;
      if (childEl.getNodeName().equalsIgnoreCase("filters")) {
        NodeList filters = childEl.getChildNodes();
        if (filters != null && filters.getLength() > 0) {
          for (int j = 0; j < filters.getLength(); j++) {
            Node f = filters.item(j);
            if (!(f instanceof Element))
              continue;

            String filterName = ((Element) f).getAttribute("name");
            // Every filter inside a "filters" container is added as inclusive, whatever its own
            // markings.
            addRule(fmgr.getRule(filterName).getInclusiveRule());
          }
        }

      } else if (childEl.getNodeName().equalsIgnoreCase("filter")) {
        String filterName = childEl.getAttribute("name");
        if (selector.isExcluded(childEl))
          addRule(fmgr.getRule(filterName).getExclusiveRule());
        else
          addRule(fmgr.getRule(filterName).getInclusiveRule());
      } else {
        String name = childEl.getAttribute("name");

        // The cast assumes every child of an instance node is a DBNode.
        DBNode child = (DBNode)findChild(name);
        if ( child == null) {
          // Create the database node if it is not in the tree yet.
          child = new DBNode(this, name);
          addChildren(new SelectionNode[]{child});
        }
        // The element's selection is applied whether the database node was found or just created.
        child.applyXmlSelection(childEl, selector);
      }
    }
  }

  /**
   * Name of the instance node is in "server:port" format
   */
  @Override
  public String getName()
  {
    // Computed from the current fields, so it follows changes made by setParameters.
    return serverInstance.server + ":" + serverInstance.port;
  }

  public ServerInstance getServerInstance()
  {
    return serverInstance;
  }

  @Override
  public String getXMLTagName()
  {
    return "instance";
  }

  @Override
  public SelectionNode findChildNode(final String[] path, final int offset,
                                     final boolean buildIfMiss, boolean addToTree)
  {
    // offset must point to a valid element of path.
    if (path == null || offset < 0 || offset >= path.length)
      throw new IllegalArgumentException("path or path index is invalid");

    // Children already in the tree are checked first, and the server is not queried when one
    // matches.
    final SelectionNode result = findChild(path[offset]);

    if (result != null)
      return result;

    if (!buildIfMiss)
      return null;

    // Otherwise the live database list is scanned for an exact, case-sensitive name match. The
    // node is added to the tree only when addToTree is set, and null is returned when nothing
    // matches.
    CollectOperation<SelectionNode> collector = new CollectOperation<SelectionNode>();
    scanChildren(NodeChildFilter.ALL, collector);
    for (SelectionNode db : collector.getItems()) {
      if (db.getName().equals(path[offset])) {
        if (addToTree)
          addChildren(new SelectionNode[]{db});
        return db;
      }
    }

    return result;
  }

  /**
   * Scans current level of children nodes.
   */
  @Override
  public void scanChildren(NodeChildFilter filter, Operation<SelectionNode> operation)
  {
    try {
      // sort the existing nodes to convert lookup time from O(N) to O(log(N))
      SelectionNode[] existing = getChildren();
      // Sorting lets binarySearch below find an existing node equal to a freshly built DBNode.
      if (existing == null)
        existing = new SelectionNode[0];
      else
        Arrays.sort(existing);

      // Stays an empty array when this node has no flag set.
      Set<NodeFlag>[] parentSel = new Set[0];
      SelectionFlagSet sfset = getSelectionFlagSets();
      if (sfset != null)
        parentSel = sfset.getDownstreamFlags();

      // apply current rules and add/update children nodes
      SelectionRuleBook rules = new SelectionRuleBook(this, getAllRules());
      try {
        for (Database database : serverInstance.listDatabases()) {
          DBNode db = new DBNode(this, database.getName());
          int ndx = Arrays.binarySearch(existing, db);
          // A match keeps the existing node's selection flags, so earlier choices survive a
          // rescan.
          if (ndx >= 0) {
            /*
            * Restore selection from existing selection.
            */
            db.setSelectionFlagSet(existing[ndx].getSelectionFlagSets());
          } else {
              // A new database first gets the rules' result. The parent's downstream flags are
              // then merged in with PLUGIN_ITEM, or used alone when the rules produced no flag
              // set.
              db.setSelectionSet(rules.apply(db));
              SelectionFlagSet sel = db.getSelectionFlagSets();
              if (sel != null && parentSel != null) {
                sel.merge(NodeFlag.PLUGIN_ITEM, parentSel, new NodeFlag[0]);
                db.setSelectionFlagSet(sel);
              } else if (parentSel != null)
                db.setSelectionFlagSet(new SelectionFlagSet(parentSel));
            }
            // The operation receives the newly built DBNode, even when a matching node already
            // exists in the tree.
            operation.perform(db);
          }
      } finally {
        // The connection is closed even if listing databases or the operation throws.
        serverInstance.closeConnection();
      }
    }
    catch (MSSQLServer.DriverNotFoundException e) {
      log.error("Driver not found to connect to " + serverInstance.getServer() + ":" + serverInstance.getPort(), e);
      // Both driver and SQL failures are logged and rethrown as ServerInstanceConnectionException
      // carrying this instance.
      throw new ServerInstanceConnectionException(serverInstance, e);
    }
    catch (SQLException e) {
      log.error("SQL exception querying " + serverInstance.getServer() + ":" + serverInstance.getPort(), e);
      throw new ServerInstanceConnectionException(serverInstance, e);
    }
    // Listeners are told about a structure change only after a scan completes without an
    // exception.
    notifyStructureChange();
  }

  @Override
  public boolean cleanup()
  {
    super.cleanup();
    // Returns false whatever the superclass cleanup returns.
    return false;
  }

  /**
   * Get meta data about this node
   *
   * @param preferredType the preferred meta data type (Glade or XUML)
   */
  public String getNodeMetaData(MetaDataType preferredType)
  {
    try {
      // GLADE selects the glade resource; every other type falls through to the xuml resource.
      switch (preferredType) {
        case GLADE:
          return Shortcuts.$S(getClass(), "InstanceDetailView.glade");
        default:
      }
      return Shortcuts.$S(getClass(), "InstanceDetailView.xuml");
    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
      // On failure this returns the superclass's node data, not this class's property report.
      return super.getNodeData();
    }
  }

  /**
   * Generates a simple report about the contents of this node
   *
   * @return a Java properties stream as plain text
   */
  @Override
  public String getNodeData()
  {
    return BeanUtils.beanToPropertiesText(serverInstance, false);
  }

  /**
   * This method sets all state (parameters) of the received "freshly parsed" 'parameters' object.
   *
   * @param parameters
   */
  public void setParameters(final ServerInstance parameters)
  {
    // Each field is copied into the existing ServerInstance instead of replacing it.
    if (parameters == null)
      throw new IllegalArgumentException("parameters argument is required");
    serverInstance.setServer(parameters.getServer());
    serverInstance.setPort(parameters.getPort());
    serverInstance.setUsername(parameters.getUsername());
    serverInstance.setPassword(parameters.getPassword());
  }

}
