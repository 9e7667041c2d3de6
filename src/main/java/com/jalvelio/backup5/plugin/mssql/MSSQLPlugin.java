/*
 * Connects the SQL Server backup tree to the agent framework as a tree plugin. init checks that
 * the JDBC driver loads, creates the backup tree and the restore tree builder, and registers for
 * backup and context events; stop unregisters them. Backup event id 1 captures the processor's
 * logger and the dump folder. pluginAddFiles then walks the selection tree with a
 * ResourceExporter. keepResourceInBackup decides, for each dump path, whether its instance and
 * database are selected. performRequest routes string-named actions to the node editing methods.
 * The logger, processor and dumpfolder fields are per-run state that backup and restore events set
 * and clear.
 */
package com.jalvelio.backup5.plugin.mssql;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.gui.PluginNode;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.indexing.PluginIndexingHandle;
import com.jalvelio.agentframework.plugin.PluginException;
import com.jalvelio.agentframework.plugin.todeprecate.AbstractTreePlugin;
import com.jalvelio.agentframework.plugin.todeprecate.NodeSvrController;
import com.jalvelio.agentframework.plugin.todeprecate.NodeSvrDispatcher;
import com.jalvelio.agentframework.plugin.todeprecate.PluginEvent;
import com.jalvelio.agentframework.plugin.todeprecate.PluginFile;
import com.jalvelio.agentframework.plugin.todeprecate.PluginRestoreNode;
import com.jalvelio.agentframework.plugin.todeprecate.RunContextListener;
import com.jalvelio.agentframework.restore.RestoreCommandI;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.ContextEvent;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.XmlNodeSelector;
import com.jalvelio.backup5.plugin.mssql.backuptree.BackupTree;
import com.jalvelio.backup5.plugin.mssql.backuptree.InstanceNode;
import com.jalvelio.backup5.plugin.mssql.backuptree.NodeI;
import com.jalvelio.backup5.plugin.mssql.backuptree.RootNode;
import com.jalvelio.backup5.plugin.mssql.restoretree.RestoreTreeBuilder;
import com.jalvelio.util.bean.BeanUtils;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.type.Cast;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Manifest;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The plugin class for the MS SQL Server Plugin.
 *
 */
public class MSSQLPlugin extends AbstractTreePlugin<TreeNode> implements
    RunContextListener<PluginNode>, BackupEventListener, NodeSvrController
{
  private static final Logger log=Logger.getLogger(MSSQLPlugin.class);
  public static final String NAME="MS SQL Server Plugin"; //$NON-NLS-1$
  public static final String LOG_PREFIX="[MS SQL Server Plugin] "; //$NON-NLS-1$
  public static final boolean DEBUG=false;

  /**
   * @param manifest
   *          Manifest file
   */
  public MSSQLPlugin(Manifest manifest)
  {
    // The plugin UID comes from the static mssqlVersion field, which is initialized when the class
    // loads, before any instance is built.
    super(manifest,mssqlVersion.getPluginUid());
    // Registers this object with a new dispatcher as its NodeSvrController.
    this.setNodeSvrDispatcher(new NodeSvrDispatcher(this));
  }

  /**
   * Fixes the SQL Server version used for the driver check in init and for the plugin UID matched
   * against XML selections.
   */
  public static final MSSQLServer.Version mssqlVersion=MSSQLServer.Version.v2000Plus;

  /** The tree representation of the plugin in the backup set */
  private BackupTree backupTree;
  private RestoreTreeBuilder restoreTreeBuilder;
  /**
   * Set by init and returned by getPluginInstance; it holds the most recently initialized
   * instance.
   */
  private static MSSQLPlugin pluginInstance;
  /**
   * Framework logger taken from the current backup processor or restore command. It is null until
   * one of those events arrives, so most uses check it first.
   */
  private com.jalvelio.agentframework.logging.Logger logger=null;
  private BackupProcessor processor=null;

  private static PluginEvent tmpEventObj;    //for firePlugin event

  /**
   * Dump folder of the current backup. Backup event id 1 sets it and id 0 clears it;
   * getBackupDumpFolders returns it even when it is null.
   */
  private File dumpfolder;

  public void init() throws PluginException
  {
    // Loading the driver class here turns a missing driver into a PluginException, so init fails
    // instead of a later backup.
    try
    { mssqlVersion.getDriverURL();
    }
    catch(MSSQLServer.DriverNotFoundException e)
    { throw new PluginException(this,e.getMessage(),e);
    }
    // The tree and the builder are created before registering for events, because the event
    // handlers use backupTree.
    pluginInstance=this;
    backupTree=new BackupTree();
    restoreTreeBuilder=new RestoreTreeBuilder();
    Manager.getInstance().getCoreFactory().getBackupEventDispatcher().add(this);

    RunContextI context=Manager.getInstance().getContext();
    context.addContextListener(this);
  }

  public void stop()
  {
    RunContextI context=Manager.getInstance().getContext();
    context.removeContextListener(this);
    Manager.getInstance().getCoreFactory().getBackupEventDispatcher().remove(
    this);
  }

  public PluginFile getFile(String path,String originalPath)
  { return new PluginFile(path,originalPath);
  }

  public PluginFile getRestoreFile(String path,String originalPath)
  { return new PluginFile(path,originalPath);
  }

  public PluginRestoreNode handleRestoreNode(String path,
                                             DefaultMutableTreeNode rootNode,
                                             String dbPath)
  {return restoreTreeBuilder.AddNode(path,rootNode);
  }

  public void init(RunContextI ctxt)
  { //nothing to do
  }

  /**
   * Paths ending in a backslash are instance directories. Other paths are dump files: the parent
   * directory names the instance and the file's base name names the database.
   */
  public boolean keepResourceInBackup(SelectionNode pluginRootNode,
                                      String pathToResource)
  {
    if(!(pluginRootNode instanceof RootNode))
    {
      if(logger!=null)
        logger.logError("[MS SQL Server Plugin] Plug-in root node is expected to be an instance of "+RootNode.class.getName());
      // A root node of the wrong type keeps the resource rather than dropping it.
      return true;
    }
    RootNode root=(RootNode)pluginRootNode;
    boolean isDir=pathToResource.endsWith("\\");
    File file=new File(pathToResource);
    // For a file path ending in HOST_SQL1\sales.bak, the instance directory is HOST_SQL1. For a
    // directory path ending in HOST_SQL1\, the name is taken from the path itself.
    String sqlSvrInstDirName=isDir?file.getName():file.getParentFile().getName();
    // Every underscore becomes a colon to match the instance node name, so HOST_SQL1 is looked up
    // as HOST:SQL1.
    String sqlSvrInsNodeName=sqlSvrInstDirName.replace('_',':');
    // Paths outside the root's dump folder are dropped; String.startsWith makes this a
    // case-sensitive prefix test.
    if(!pathToResource.startsWith(root.getDumpFolder()))
      return false; //this should never happen
    SelectionNode n=root.findChild(sqlSvrInsNodeName);
    if(n==null)
      return false; //bad SQL Server instance?
    if(!(n instanceof InstanceNode))
    {
      if(logger!=null)
        logger.logError("[MS SQL Server Plugin] Plug-in root node is expected to be an instance of "+RootNode.class.getName());
      return true;
    }
    InstanceNode instNode=(InstanceNode)n;
    // An included instance keeps everything under it and an excluded one drops everything. Only a
    // partial selection reaches the checks below.
    SelectionFlagSet sel=instNode.getSelectionFlagSets();
    if (sel==null)
      return false; //SQL Server instance is not selected?
    if(sel.isIncluded())
      return true;
    if(sel.isExcluded())
      return false;
    // With a partial selection, the instance directory itself is kept.
    if(isDir)
      return true;
    //here: check to see if the DB is selected.
    SelectionNode[] children=instNode.getChildren();
    // An instance node with no database children keeps all of its files.
    if(children==null||children.length==0)
      return true;
    String s=file.getName();
    // The database name is the file name up to its last dot, so sales.bak looks up sales and
    // my.db.bak looks up my.db.
    String dbName=s.substring(0,s.lastIndexOf('.'));
    SelectionNode dbNode=instNode.findChild(dbName);
    if(dbNode==null)
      return false;
    SelectionFlagSet dbsel=dbNode.getSelectionFlagSets();
    // Only an explicitly included database node keeps its file; databases that are unselected or
    // partly selected are dropped.
    return dbsel!=null&&dbsel.isIncluded();
  }

  /**
   * Event id 0 rebuilds the backup tree under the event's root node. Id 1 applies an XML selection
   * to it, but only when the element's pluginid matches this plugin's UID.
   */
  public void contextEvent(ContextEvent event)
  {
    switch(event.getId())
    {
      case 0 :
      {
        if(!(event.getSourceNode() instanceof RootNode))
        {
          if(logger!=null)
            logger.logError("[MS SQL Server Plugin] Root node is expected to be an instance of "+RootNode.class.getName());
          break;
        }
        RootNode rootNode=(RootNode)event.getSourceNode();
        backupTree.buildBackupTree(rootNode);
      }
      break;
      case 1 :
      {
        SelectionNode selNode=event.getSourceNode();
        if(!(selNode instanceof RootNode))
        {
          if(logger!=null)
            logger.logError("[MS SQL Server Plugin] Node should be an instance of "+RootNode.class.getName());
          break;
        }
        Element node=event.getSourceAsElement();
        String id=node.getAttribute("pluginid");
        // Defaulting to -1 makes a null id fail the UID match instead of throwing.
        if(id==null)
          id="-1";
        if(id.equals(mssqlVersion.getPluginUid()))
          backupTree.applyXmlSelection((RootNode)selNode,node,XmlNodeSelector.getInstance());
      }
      break;
    }
  }

  /**
   * For a root node, first clears any manual selection of the dump folder in the backup set, then
   * exports the selected databases through a ResourceExporter.
   */
  public void pluginAddFiles(ContextEvent evt,
                             PluginNode oldNode)
                      throws IndexException
  {
    SelectionNode node=evt.getSourceNode();
    if(node instanceof RootNode)
    {
      // Without a logger, which backup event id 1 sets, nothing is exported.
      if(logger==null)
        return;
      RootNode rootNode=(RootNode)node;
      try
      {
        // deselect the dump folder if it was selected explicitly
        String dumpfolder=rootNode.getDumpFolder();
        try
        {
          BackupSetI backupSet=evt.getBackupSet();
          SelectionNode bsnode=backupSet.findFileSystemSelectionNode(dumpfolder,false,false);
          if (bsnode!=null)
          {
            // A selection still present after clearing means the clear did not take, which is
            // logged as a warning.
            bsnode.setSelection(null);
            if(bsnode.getSelection()!=null)
            {
              logger.logWarning(MSSQLPlugin.LOG_PREFIX+"Unable to deselect previously selected folder. It is not available."); //$NON-NLS-1$
            }
          }
          else
          {
            log.debug(MSSQLPlugin.LOG_PREFIX+"Unable to deselect previously selected folder. It is not available."); //$NON-NLS-1$
          }
        }
        catch(Exception e)
        {
          // Failing to deselect is only logged, and the export still goes ahead.
          log.warn(MSSQLPlugin.LOG_PREFIX+"Unable to deselect manually selected folder.",e); //$NON-NLS-1$
        }
        // The exporter gets the dump folder path from the root node and the current processor,
        // which may be null.
        ResourceExporter exporter=new ResourceExporter(this,logger,dumpfolder,processor);
        // onExportStart receives the event source cast to PluginIndexingHandle, so the source must
        // be that type. onExportEnd runs only if the traversal finishes without throwing.
        exporter.onExportStart((PluginIndexingHandle)evt.getSource());
        backupTree.traverse(exporter,(NodeI)node);
        exporter.onExportEnd();
      }
      catch(SQLException e)
      {
        // The server's own message, the text after the last ']' in the exception message, goes to
        // the log4j log, the framework log and the progress log. The error is also counted in the
        // backup analysis when a processor is set.
        String msg=LOG_PREFIX+MSSQLServer.getSQLErrorMessage(e);
        log.error(msg,e);
        logger.logError(msg);
        logger.prlogErr(msg);
        if(processor!=null)
          processor.getBackupStats().backupAnalysis.addException("error.plugin.sqlserver");
      }
      catch(IndexException e)
      {
        // Index errors are counted and rethrown, unlike the other failures here, which are
        // swallowed after logging.
        if(processor!=null)
          processor.getBackupStats().backupAnalysis.addException("error.plugin.sqlserver");
        throw e;
      }
      catch(Exception e)
      {
        String msg=LOG_PREFIX+e.getMessage();
        log.error(msg,e);
        logger.logError(msg);
        logger.prlogErr(msg);
        if(processor!=null)
          processor.getBackupStats().backupAnalysis.addException("error.plugin.sqlserver");
      }
    }
  }

  public void pluginUpdateRestorePopup(DefaultMutableTreeNode node,
                                       JPopupMenu popup)
  { //here: add plugin specific items to popup menu
  }

  /**
   * For a BackupProcessor source, id 0 clears the logger, processor and dumpfolder. Id 1 takes the
   * processor's logger, logs the version, resets the legacy selection and records the dump folder.
   * For a RestoreCommandI source, ids 16 and 19 log the start and end of the restore, and id 19
   * clears the logger.
   */
  public void handleBackupEvent(BackupEvent eventObj)
  {
    if(eventObj.getSource() instanceof BackupProcessor)
    {
      // This is assigned before the switch, so every backup event id replaces the processor,
      // including ids the switch ignores.
      processor=(BackupProcessor)eventObj.getSource();
      switch(eventObj.getId())
      {
        case 0:
          logger=null;
          processor=null;
          dumpfolder=null;
        break;
        case 1:
        {
          BackupSetI backupSet=eventObj.getBackupSet();
          logger=processor.getLogger();
          logger.logInfo(LOG_PREFIX+"Version: "+getVersionString()); //$NON-NLS-1$
          logger.prlog("Starting MS SQL Server Backup."); //$NON-NLS-1$
          // This runs before the root lookup, so it happens even if the lookup fails.
          backupTree.killLegacySelection();
          RootNode rootNode;
          try
          {
            // A null root is turned into an exception so it goes through the generic warning path.
            // A root of the wrong type throws ClassCastException and gets its own message.
            rootNode=(RootNode)backupSet.getPluginBackupSet(this).getPluginRootNode();
            if(rootNode==null)
              throw new Exception(LOG_PREFIX+"Progress event/BACKUP_START: Could not find plugin root node in backup set"); //$NON-NLS-1$
          }
          catch(ClassCastException e)
          {
            String msg=LOG_PREFIX+"Progress event/BACKUP_START: A plugin root node of type "+RootNode.class.getName()+" was expected"; //$NON-NLS-1$ //$NON-NLS-2$
            log.warn(msg,e);
            if(logger!=null)
              logger.logWarning(msg);
            // Leaving here keeps the dump folder from the previous run or from id 0.
            break;
          }
          catch(Exception e)
          {
            log.warn(LOG_PREFIX+"Progress event/BACKUP_START",e); //$NON-NLS-1$
            if(logger!=null)
              logger.logWarning(LOG_PREFIX+"Progress event/BACKUP_START: "+e.getMessage()); //$NON-NLS-1$
            break;
          }
          // backupTree is set in init, so this block runs only once init has completed.
          if(backupTree!=null)
          {
            // The dump folder is recorded before deselection is tried, so a failure there does not
            // stop getBackupDumpFolders from reporting it.
            dumpfolder=new File(rootNode.getDumpFolder());
            try
            {
              SelectionNode bsnode=backupSet.findFileSystemSelectionNode(dumpfolder.getAbsolutePath(),false,false);
              if (bsnode!=null)
              {
                bsnode.setSelection(null);
                if(bsnode.getSelection()!=null)
                { if(logger!=null)
                    logger.logWarning(LOG_PREFIX+"Unable to deselect previously selected folder. It is not available."); //$NON-NLS-1$
                }
              }
            }
            catch(Exception e)
            {
              log.warn(LOG_PREFIX+"Unable to deselect manually selected folder.",e); //$NON-NLS-1$
            }
          }
          break;
        }
        default:
        break;
      }
    }
    else if(eventObj.getSource() instanceof RestoreCommandI)
    {
      RestoreCommandI rcmd=(RestoreCommandI)eventObj.getSource();
      // Restore events replace the logger for every id, not only ids 16 and 19.
      logger=rcmd.getLogger();
      switch(eventObj.getId())
      {
        case 16:
          logger.logInfo(LOG_PREFIX+"Version: "+getVersionString()); //$NON-NLS-1$
          logger.prlog("Starting MS SQL Server Restore."); //$NON-NLS-1$
        break;
        case 19:
          logger.prlog("MS SQL Server Restore Done."); //$NON-NLS-1$
          logger.logInfo(LOG_PREFIX+"Done"); //$NON-NLS-1$
          logger=null;
        break;
        default:
      }
    }
  }


  public String getVersionString()
  { return getMetaInfo()+""; //$NON-NLS-1$
  }

  public boolean isGUIContext()
  { return Manager.getInstance().getContext().isForeground();
  }

  /**
   * Hands the event to the framework context on the Swing event thread.
   */
  public static void firePluginEvent(PluginEvent eventObj)
  {
    if(eventObj==null)
      throw new IllegalArgumentException("null plugin event object");
    tmpEventObj=eventObj;         //NOTE tmpEventObj may be overwritten before invokeLater is executed.
    // Delivery is deferred, so the caller returns before the framework context sees the event.
    SwingUtilities.invokeLater(new Runnable()
                               { public void run()
                                   { Manager.getInstance().getCoreFactory().getContext().firePluginEvent(tmpEventObj);
                                   }
                               });
  }

  public static MSSQLPlugin getPluginInstance()
  {
    return pluginInstance;
  }

  /**
   * A null or empty path returns the parent itself. Otherwise the search starts at path index 0 in
   * the root node, passing build and add through.
   */
  public SelectionNode findChildNode(SelectionNode parent,String[] path, boolean build, boolean add)
  {
    if(path==null||path.length==0)
      return parent;
    if(!(parent instanceof RootNode))
      throw new IllegalArgumentException("Parent is expected to be an instance of "+RootNode.class.getName());
    return ((RootNode)parent).findChildNode(path,0,build,add);
  }

  public SelectionNode createRootNode(SelectionNode parent)
  { return new RootNode(parent,this);
  }

  /**
   * Only when both the port and the host are absent is the instance added with defaults. Host db1
   * with port 0 still takes the host-and-port branch.
   */
  public String addServerInstance(SelectionNode node,String host,int port)
  {
    if (!(node instanceof RootNode))
      throw new IllegalArgumentException("An instance of "+RootNode.class.getName()+" is expected as parameter");
    if (port<=0&& !StringUtils.hasText(host))
      return backupTree.addNewServerInstance((RootNode)node);
    else
      return backupTree.addNewServerInstance((RootNode)node,host,port);
  }

  /**
   * Removes the node from its parent, so the node must have one.
   */
  public void deleteServerInstance(InstanceNode instance)
  { instance.getParent().removeChild(instance);
  }

  public void setPluginDetail(SelectionNode node,
                              LogMaintenanceAction logBackupStrategy,
                              String dumpFolder) throws Exception
  {
    // A wrong node type is reported as JSONException, the exception type performRequest uses for
    // its failures.
    if (!(node instanceof RootNode))
      throw new JSONException("An instance of "+RootNode.class.getName()+" is expected as parameter");
    RootNode rootNode=(RootNode)node;
    rootNode.setDumpFolder(dumpFolder);
    rootNode.setLogBackupStrategy(logBackupStrategy);
  }

  public void setServerDetail(SelectionNode node,ServerInstance server) throws Exception
  {
    if (!(node instanceof InstanceNode))
      throw new JSONException("An instance of "+InstanceNode.class.getName()+" is expected as parameter");
    InstanceNode instNode=(InstanceNode) node;
    instNode.setParameters(server);
  }

  /**
   * Action names are matched case-insensitively. Failures in the add, plugin-detail and
   * server-detail actions are wrapped in JSONException. deleteInstance casts the node without
   * wrapping, and an unknown action throws IllegalArgumentException.
   */
  public String performRequest(SelectionNode node,String action,Map<String,String> params) throws JSONException
  {
    if(action.equalsIgnoreCase("addServerInstance"))
    {
      try
      { return addServerInstance(node,params.get("host"),Cast.toInt(params.get("port")));
      }
      catch(Exception e)
      { throw new JSONException(e);
      }
    }
    if(action.equalsIgnoreCase("setPluginDetail"))
    {
      try
      { LogMaintenanceAction strategy=Cast.cast(params.get("log.maintenance"),LogMaintenanceAction.class);
        String dumpFolder=Cast.toString(params.get("dump.folder"));
        setPluginDetail(node,strategy,dumpFolder);
        return "OK";
      }
      catch(Exception e)
      { throw new JSONException(e);
      }
    }
    if(action.equalsIgnoreCase("setServerDetail"))
    {
      try
      { setServerDetail(node,(ServerInstance) BeanUtils.mapToBean(params,new ServerInstance(),false));
        return "OK";
      }
      catch(Exception e)
      { throw new JSONException(e);
      }
    }
    if(action.equalsIgnoreCase("deleteInstance"))
    { deleteServerInstance((InstanceNode)node);
      return "OK";
    }
    throw new IllegalArgumentException("Unknown action: "+action);
  }

//-- NodeSvrController interface

  public void getXmlSelection(SelectionNode pluginRootNode,
                              Document document,
                              Element pluginElement,
                              XmlNodeSelector selector)
  {
    // A root node of any other type is only logged, and the element is left as it was.
    if(pluginRootNode instanceof RootNode)
    { RootNode node=(RootNode)pluginRootNode;
      node.getXmlSelection(document,pluginElement,selector);
    }
    else
      Logger.getLogger(MSSQLPlugin.class).error("Expected a plugin root node of type "+RootNode.class.getName());
  }

  /**
   * Creates a new root under the application root and adds it as a child there.
   */
  public void applyXmlSelection(SelectionNode appRootNode,Element node,XmlNodeSelector selector)
  {
    RootNode rootNode=new RootNode(appRootNode,this);
    appRootNode.addChildren(new SelectionNode[] {rootNode});
    // The root is attached and its backup tree built before the XML selection is applied to it.
    backupTree.buildBackupTree(rootNode);
    rootNode.applyXmlSelection(node,selector);
  }

//-- NodeSvrController interface

  public Iterator<File> getBackupDumpFolders()
  { return Arrays.asList(new File[] {this.dumpfolder}).iterator();
  }

}
