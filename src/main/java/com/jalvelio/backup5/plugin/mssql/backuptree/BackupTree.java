package com.jalvelio.backup5.plugin.mssql.backuptree;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;
import com.jalvelio.backup5.plugin.mssql.MSSQLPlugin;
import com.jalvelio.backup5.plugin.mssql.MSSQLServer;
import com.jalvelio.backup5.plugin.mssql.SQLNode;
import com.jalvelio.util.invoke.constructs.CollectOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.n3.nanoxml.XMLParseException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles the move from the two legacy selection files into the node tree and walks that tree for
 * a visitor. A legacy file that has been read in a foreground context is renamed with a "_"
 * prefix. The V2 file is renamed once more, to "__", after its dump folder has been read.
 */
public class BackupTree
{
  private static final Logger log = Logger.getLogger(BackupTree.class);

  /**
   * Node visitor used during backup tree traversal.
   * Not null only doring traversal.
   */
  private NodeVisitor traversalVisitor = null;

  /**
   * Folders selected by the legacy selection, deselected by killLegacySelection().
   */
  private List<String> previouslyIncludedFolders = new ArrayList<String>(0);

  /**
   * Name of binary file where previous version saved backup selection.
   */
  private static final String OLD_SQL_SELECTION_V1 =
    MSSQLPlugin.mssqlVersion == MSSQLServer.Version.v7 ?
      "mssql7set" : "mssqlset";

  /**
   * Name of XML file where previous version saved backup selection.
   */
  private static final String OLD_SQL_SELECTION_V2 =
    MSSQLPlugin.mssqlVersion == MSSQLServer.Version.v7 ?
      "mssql7set.xml" : "mssqlset.xml";

  /**
   * Set only by buildBackupTree after the V2 file has loaded in the foreground. The next
   * applyXmlSelection call then skips the saved XML selection once and clears the flag.
   */
  private boolean dontApplySelection = false;

  ///////////////////////////////      SERVERS LIST        //////////////////////////////////

  /**
   * Add new server instance to list of SQL server instances.
   *
   * @param rootNode
   * @return name of new node
   */
  public String addNewServerInstance(RootNode rootNode)
  {
    return rootNode.addNewServerInstance();
  }

  /**
   * Add new server instance to list of SQL server instances.
   *
   * @param rootNode
   * @return name of new node
   */
  public String addNewServerInstance(RootNode rootNode, String host, int port)
  {
    return rootNode.addNewServerInstance(host, port);
  }

  /**
   * Delete server instance with this name (standard "servername:port")
   *
   * @param rootNode
   * @param host
   * @param port
   */
  public void deleteServerInstance(RootNode rootNode, String host, int port)
  {
    // Must match the InstanceNode naming, e.g. host "db1" and port 1433 give "db1:1433".
    String name = host + ":" + port;
    SelectionNode child = rootNode.findChild(name);
    if (child == null)
      throw new IllegalArgumentException(String.format("Child node named %s not found", name));
    rootNode.removeChild(child);
  }

  /**
   * Apply selection from xml file.
   *
   * @param rootNode     the node on the root
   * @param xmlNode      the xml selection file
   * @param xmlSelector  the selector
   */
  public void applyXmlSelection(RootNode rootNode, Element xmlNode, XmlNodeSelector xmlSelector)
  {
    File prevVerBackupSelection = new File(OLD_SQL_SELECTION_V2);
    // The saved selection is applied only when no V2 legacy file is waiting and no legacy load has
    // just happened. Otherwise only the one-shot flag is reset.
    if (!prevVerBackupSelection.isFile() && !dontApplySelection) {
      // It means that selection in old format was not loaded. So do it now.
      rootNode.applyXmlSelection(xmlNode, xmlSelector);

      File currDumpFolder = new File(rootNode.getDumpFolder());
      File defaultDumpFolder = new File("MSSQLBackup");
      // The dump folder is read from the legacy file only while the current one still resolves,
      // ignoring case, to the default "MSSQLBackup" under the working directory.
      if (currDumpFolder.getAbsolutePath().equalsIgnoreCase(defaultDumpFolder.getAbsolutePath())) {
        // We should to load old value of dump folder
        File renamedLagacyFile = new File("_"+OLD_SQL_SELECTION_V2);
        if (renamedLagacyFile.isFile()) {
          // Trying load selection into new format
          try {
            DocumentBuilder builder = newDocumentBuilder();
            Document document = builder.parse(renamedLagacyFile);

            Element root = document.getDocumentElement();
            if (root == null)
              throw new XMLParseException("No root node found.");

            rootNode.loadDumpFolderFromLegacyXML(root);
            // The renameTo result is ignored. If the rename fails, or the context is not
            // foreground, the dump folder is read again on the next call.
            if(Manager.getInstance().getContext().isForeground())
              renamedLagacyFile.renameTo(new File("__"+OLD_SQL_SELECTION_V2));
          } catch (Exception e) {
            // Any failure here is only logged, and shown as a dialog in the foreground. The
            // selection already applied stays.
            String error = "[MS SQL Plugin]: Error loading legacy dump folder from " + renamedLagacyFile.getName();
            log.warn(error, e);
            if(Manager.getInstance().getContext().isForeground())
              JOptionPane.showMessageDialog(null, error + ":\n" + e.getMessage(), error, JOptionPane.WARNING_MESSAGE);
          }
        }
      }
    } else {
      dontApplySelection = false;
    }
  }

  /**
   * Deselect files from previously version if need.
   */
  public void killLegacySelection()
  {
    // If the lookup fails, the method returns before clear(). The whole list is then kept and
    // tried again on the next call.
    for (String folderPath : previouslyIncludedFolders) {
      SelectionNode node;
      try {
        BackupSetI backupSet = Manager.getInstance().getBackupSetManager().getActiveBackupSet();
        node =
          backupSet.findFileSystemSelectionNode(folderPath, true, true);
      } catch (Exception e1) {
        log.warn("[MS SQL Plugin]: Unable to deselect previously selected folder. It is not available.", e1);
        return;
      }

      if (node != null) {
        // An empty flag set deselects the folder node.
        node.setSelectionSet(EnumSet.noneOf(NodeFlag.class));
      }
    }
    previouslyIncludedFolders.clear();
  }

  /**
   * Load selection version 1 and 2.
   *
   * @param rootNode the node on the root
   * @return the children list
   */
  public List<SelectionNode> buildBackupTree(RootNode rootNode)
  {
    // The binary V1 file is converted only while no V2 file exists.
    File prevVerBackupSelection = new File(OLD_SQL_SELECTION_V2);
    if (!prevVerBackupSelection.isFile()) {
      File oldVersion = new File(OLD_SQL_SELECTION_V1);
      if (oldVersion.isFile()) {
        try {
          SQLNode.convertSettings(OLD_SQL_SELECTION_V1);
          if(Manager.getInstance().getContext().isForeground()) {
            System.gc();
            // The rename happens only in the foreground, so background runs convert the V1 file
            // again each time.
            oldVersion.renameTo(new File("_"+OLD_SQL_SELECTION_V1));
          }
        } catch (Exception e) {
          String error = "Error loading binary legacy backup selection";
          log.warn(error, e);
          if(Manager.getInstance().getContext().isForeground())
            JOptionPane.showMessageDialog(null, error + ":\n" + e.getMessage(), error, JOptionPane.WARNING_MESSAGE);
        }
      }

    }

    // isFile() is asked again rather than reused, so a V2 file present after the V1 step is seen.
    if (prevVerBackupSelection.isFile()) {
      // It means that selection in old format was not loaded. So do it now.
      try {
        previouslyIncludedFolders = loadLegacyServerInstances(rootNode, prevVerBackupSelection);
        if(Manager.getInstance().getContext().isForeground()) {
          prevVerBackupSelection.renameTo(new File("_"+OLD_SQL_SELECTION_V2));
          // A successful foreground load makes the next applyXmlSelection skip the saved
          // selection.
          dontApplySelection = true;
        }
      } catch (Exception e) {
        String error = "Error loading legacy backup selection";
        log.warn(error, e);
        if(Manager.getInstance().getCoreFactory().getContext().isForeground())
          JOptionPane.showMessageDialog(null, error + ":\n" + e.getMessage(), error, JOptionPane.WARNING_MESSAGE);
      }
    }
    // The children are returned whether or not a legacy load succeeded.
    return rootNode.getChildrenList();
  }

  /**
   * Load legacy product XML file into the RootNode server instances.
   * All databases not expandable.
   *
   * @param rootNode
   * @param pathToXMLFile a File object pointing to an XML file in os-dependent format
   * @return list of previously selected folders
   * @throws Exception if any error occurs
   */
  public List<String> loadLegacyServerInstances(RootNode rootNode, File pathToXMLFile) throws Exception
  {
    // Parse and IO errors reach the caller, who logs them.
    DocumentBuilder builder = newDocumentBuilder();
    Document document = builder.parse(pathToXMLFile);

    Element root = document.getDocumentElement();
    return rootNode.loadInstancesFromLegacyXML(root);
  }

  /**
   * Creates a document builder that does not resolve external entities or DTDs.
   */
  private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException
  {
    // These features stop the parser from loading external entities and external DTDs while it
    // reads the legacy files. If the parser does not support a feature, setFeature throws
    // ParserConfigurationException.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return factory.newDocumentBuilder();
  }

  //////////////////////////////////////////////////////////////////
  ///                    TREE TRAVERSAL                        /////
  //////////////////////////////////////////////////////////////////

  /**
   * Traverse tree created at the specific root node
   * and call nodes visitor.visitNode() for each node.
   *
   * @param rootNode
   * @param visitor
   * @throws Exception
   */
  public void traverse(RootNode rootNode, NodeVisitor visitor) throws Exception
  {
    traverse(visitor, rootNode);
  }

  /**
   * Traverse specified tree helped by visitor.
   *
   * @param visitor
   * @param node    the node needed to tree traverse
   * @throws IllegalArgumentException if any argument has null value
   * @throws Exception
   */
  public synchronized void traverse(NodeVisitor visitor, NodeI node) throws Exception
  {
    if (visitor == null)
      throw new IllegalArgumentException("visitor cannot be null.");
    if (node == null)
      throw new IllegalArgumentException("node cannot be null.");

    traversalVisitor = visitor;
    try {
      visitNode(node);
    } finally {
      // Cleared even when the visitor throws, so the field is non-null only during a traversal.
      traversalVisitor = null;
    }
  }

  /**
   * Method calls the visitor's visitNode()
   * and, if required, creates current node children list and fall
   * the visitNode() with the organyzed children list.
   *
   * @param node the exist node
   * @throws Exception
   */
  private void visitNode(NodeI node) throws Exception
  {
    // Pre-order: a node is visited before its children. alsoVisitChildren is asked after each
    // visit, so the visitor can decide per node.
    traversalVisitor.visitNode(node);
    if (traversalVisitor.alsoVisitChildren()) {
      CollectOperation<SelectionNode> collector = new CollectOperation<SelectionNode>();
      // For an InstanceNode this lists databases from the server. A DBNode yields no children.
      node.scanChildren(NodeChildFilter.ALL, collector);
      for (SelectionNode child : collector.getItems()) {
        // Children that are not SQLAbstractNode are logged and never visited.
        if (child instanceof SQLAbstractNode<?>) {
          SQLAbstractNode<?> n = (SQLAbstractNode<?>) child;
          // Checked only with assertions enabled, and only catches a node listed as its own child.
          assert n != node : "Endless recusion";
          visitNode(n);
        } else
          log.error("Unexpected child node: " + child.getClass().getName() + " (expected " + SQLAbstractNode.class.getName());
      }
    }
  }

}
