/*
 * Holds one backup selection and keeps its tree of selection nodes, loaded on first demand from an
 * XML file on disk or created empty when the file is missing. getRootNode is the gate every tree
 * operation passes through: one thread loads and interprets the XML while others wait, and older
 * selection versions are rewritten in the current format. Loading pulls the schedule out of the
 * tree into a field, adds root nodes for registered tree plugins that have none, and reapplies
 * global filters. save puts the schedule back in only while generating XML. buildFileList and
 * getFilesToBackup hand scanned files from a producer to a consumer through a bounded queue.
 */
package com.jalvelio.agentservice.collector;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.plugin.todeprecate.TreePlugin;
import com.jalvelio.agentframework.schedule.AdvancedSchedule;
import com.jalvelio.agentframework.schedule.AdvancedScheduleInfo;
import com.jalvelio.agentframework.schedule.DailySchedule;
import com.jalvelio.agentframework.schedule.DailyScheduleInfo;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.BackupTreeUtils;
import com.jalvelio.agentframework.selection.FileProxy;
import com.jalvelio.agentframework.selection.FileScanEvent;
import com.jalvelio.agentframework.selection.FileScanListener;
import com.jalvelio.agentframework.selection.GlobalFileSelectionRule;
import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.PluginBackupSetI;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionUtils;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlFactory;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlGenerator;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlInterpreter;
import com.jalvelio.agentframework.selection.nodes.ComputerNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.NodeFactory;
import com.jalvelio.agentframework.selection.nodes.PluginItemNode;
import com.jalvelio.agentframework.selection.nodes.PluginRootNode;
import com.jalvelio.agentframework.selection.nodes.RootNode;
import com.jalvelio.agentframework.selection.nodes.ScheduleNode;
import com.jalvelio.agentframework.selection.nodes.VirtualFileSystemNode;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.collector.bsxml.DefaultBackupSetXmlFactory;
import com.jalvelio.util.Empty;
import com.jalvelio.util.file.FileTemplate;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.file.WriterCallback;
import com.jalvelio.util.gui.xuml.Refreshable;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.tree.PreOrderIterator;
import com.jalvelio.util.tree.TreeI;
import com.google.common.base.Optional;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeoutException;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Equality and hash code come from the id alone, so two instances loaded from different files with
 * equal ids compare equal.
 */
public class BackupSet implements BackupSetI {
  private static Logger log4j = Logger.getLogger(BackupSet.class);
  
  /**
   * Selections whose stored version is below this are backed up and rewritten by getRootNode the
   * first time they load.
   */
  private static final int BACKUPSET_VERSION = 6;
  
  private static final int INITIAL_CAPACITY = 200;
  
  private final BackupSetId id;
  
  /**
   * XML file the tree is loaded from and that save() writes back to; it need not exist yet.
   */
  private final File residentFile;
  
  /**
   * Passed unchanged to the XML interpreter on every interpret call.
   */
  private final Set<NodeFlag> attributes;
  
  /**
   * Result of loadingState: READY when a tree is present, LOADING when another thread holds the
   * load, PLEASE_LOAD when the caller has just claimed the load.
   */
  private enum LoadState {
    READY, LOADING, PLEASE_LOAD;
  }
  
  /**
   * Insertion-ordered, so listeners are notified in the order they were added; adding the same
   * listener twice has no effect.
   */
  private final Set<FileScanListener> listeners = new LinkedHashSet<FileScanListener>(5);
  
  /**
   * Bounded to 200 files, so filesScanned blocks in put while a scan has produced that many files
   * that getFilesToBackup has not yet drained.
   */
  private final ArrayBlockingQueue<File> filesToBackup = new ArrayBlockingQueue<File>(200);
  
  /**
   * Null until the first load and again after refresh or at the start of copySelection; reads and
   * writes of it happen under Selection.LOCK.
   */
  private SelectionNode rootNode;
  
  /**
   * Taken out of the loaded tree by interpret and put back into it only for the length of a save.
   */
  private Schedule schedule;
  
  /**
   * busyScanning and busyBackingup are set together by buildFileList under the class-level lock;
   * scanning clears when the scan ends, backing up only once getFilesToBackup has drained the
   * queue.
   */
  private boolean busyScanning;
  
  private boolean busyBackingup;
  
  /**
   * True while one thread runs load; set only by loadingState and cleared in the finally block of
   * getRootNode.
   */
  private boolean busyLoading;
  
  /**
   * Clearing this flag through its setter also clears backupInProgress; setting it leaves
   * backupInProgress as it was.
   */
  private boolean queuedOrBusyWithBackup;
  
  /**
   * Kept only in this object; save does not write it into the XML.
   */
  private Date lastBackupAttemptTime;
  
  
  private boolean backupInProgress;
  
  /**
   * Both containsExclusion overloads delegate their lookup to this object.
   */
  private SelectionPaths selectionPaths = new SelectionPaths();
  
  
  /**
   * A null id is replaced by the default backup set id, so id is never null and isDefaultSet,
   * hashCode and equals can use it without a check.
   */
  public BackupSet(final BackupSetId id, final File backupSet, final Set<NodeFlag> attributes) {
    this.id = (id != null)? id : BackupSetIdUtils.getDefaultInstance();
    this.residentFile = backupSet;
    this.attributes = attributes;
  }
  
  public boolean containsExclusion(String[] path) {
    return selectionPaths.containsExclusion(path);
  }
  
  public boolean containsExclusion(String path) {
    return selectionPaths.containsExclusion(path);
  }
  
  public boolean isDefaultSet() {
    return id.isDefaultBackupSet();
  }
  
  public static BackupSetI getTestInstance(final File file, EnumSet<NodeFlag> attribs) {
    return new BackupSet(BackupSetIdUtils.getDefaultInstance(), file, attribs);
  }
  
  public Optional<Date> getLastBackupAttemptTime() {
    return Optional.fromNullable(lastBackupAttemptTime);
  }
  
  public void setLastBackupAttemptTime(Date lastBackupAttemptTime) {
    this.lastBackupAttemptTime = lastBackupAttemptTime;
  }
  
  public UUID getGUID() {
    return id.getGUID();
  }
  
  public BackupSetId getId() {
    return id;
  }
  
  public String getName() {
    return id.getName();
  }
  
  public File getFile() {
    return residentFile;
  }
  
  public boolean isQueuedOrBusyWithBackup() {
    return this.queuedOrBusyWithBackup;
  }
  
  public void setQueuedOrBusyWithBackup(boolean queuedOrBusyWithBackup) {
    this.queuedOrBusyWithBackup = queuedOrBusyWithBackup;
    if (!queuedOrBusyWithBackup) {
      this.backupInProgress = false;
    }
  }
  
  public boolean isBackupInProgress() {
    return backupInProgress;
  }
  
  public void setBackupInProgress(boolean backupInProgress) {
    this.backupInProgress = backupInProgress;
  }
  
  /**
   * Reads the time stored on the RootNode; when the root is another type or loading throws, the
   * exception is logged and null is returned.
   */
  public Optional<Date> getLastBackupTime() {
    try {
      SelectionNode root = getRootNode();
      if (!(root instanceof RootNode))
        return null; 
      return ((RootNode)root).getLastBackupTime();
    } catch (Exception e) {
      Logger.getLogger(BackupSet.class).error(e);
      return null;
    } 
  }
  
  public void setLastBackupTime(Date time) {
    try {
      if (time != null) {
        // truncate to whole seconds
        long dateTime = time.getTime() / 1000L * 1000L;
        // Dividing then multiplying in whole-number arithmetic drops the milliseconds, e.g.
        // 1700000012345 becomes 1700000012000; the caller's Date object is changed in place.
        time.setTime(dateTime);
      } 
      SelectionNode root = getRootNode();
      if (!(root instanceof RootNode))
        throw new IllegalStateException("The root node of a backup set is expected to be an instance of " + RootNode.class.getName()); 
      ((RootNode)root).setLastBackupTime(time);
    } catch (Exception e) {
      Logger.getLogger(BackupSet.class).error(e);
    } 
  }
  
  /**
   * A null time is ignored here, while setLastBackupTime passes null on to the root node.
   */
  public void setLastFailTime(Date time) {
    if (time == null)
      return; 
    try {
      SelectionNode root = getRootNode();
      if (!(root instanceof RootNode))
        throw new IllegalStateException("The root node of a backup set is expected to be an instance of " + RootNode.class.getName()); 
      ((RootNode)root).setLastFailTime(time);
    } catch (Exception e) {
      Logger.getLogger(BackupSet.class).error(e);
    } 
  }
  
  public void rename(String newName) throws Exception {
    this.id.setName(newName);
  }
  
  public Schedule getSchedule() throws Exception {
    // Called only for its side effect: loading runs interpret, which sets this.schedule from the
    // XML before the null check below.
    getRootNode();
    synchronized (Selection.LOCK) {
      if (this.schedule == null)
        this.schedule = Schedule.getUpgradeInstance(); 
      // For the default set, the daily and advanced settings are overwritten from the stored user
      // settings on every call, so values set directly on this schedule do not last past the next
      // getSchedule.
      if (this.id.isDefaultBackupSet()) {
        DailyScheduleInfo defaultDailySchedule = (new DailySchedule()).parseUserSettings();
        this.schedule.getDailySchedule().setEnabled(defaultDailySchedule.isEnabled());
        this.schedule.getDailySchedule().setTime(defaultDailySchedule.getTime());
        AdvancedScheduleInfo advancedSchedule = (new AdvancedSchedule()).parseUserSettings();
        this.schedule.setAdvancedSchedule(advancedSchedule);
      } 
      return this.schedule;
    } 
  }
  
  public void setSchedule(Schedule schedule) {
    synchronized (Selection.LOCK) {
      this.schedule = schedule;
    } 
  }
  
  /**
   * Runs cleanup on the loaded tree; save calls this before generating XML.
   */
  public void cleanup() throws Exception {
    getRootNode().cleanup();
  }
  
  /**
   * Reads the resident file when it exists, otherwise builds a fresh document root for this id;
   * either way the result is interpreted and, when it is a RootNode, linked back to this set.
   */
  private SelectionNode load() throws Exception {
    SelectionNode result;
    if (this.residentFile.exists()) {
      // Handed to parse, which runs it only when the file cannot be parsed or read, so the
      // unreadable file is copied aside before an empty selection replaces it.
      Runnable backupTask = new Runnable() {
          public void run() {
            FileUtils.backupFile(BackupSet.this.residentFile);
          }
        };
      Element root = parse(new FileInputStream(this.residentFile), this.id, backupTask);
      result = interpret(root);
    } else {
      // A missing file gives a new empty selection that carries the USER source flag.
      DefaultBackupSetXmlFactory factory = (new DefaultBackupSetXmlFactory(new NodeFlag[] { NodeFlag.USER }));
      Element root = factory.createNewDocumentRoot(this.id);
      result = interpret(root);
    } 
    if (result instanceof RootNode)
      ((RootNode)result).setBackupSet(this); 
    return result;
  }
  
  /**
   * Turns the parsed XML into the node tree and brings it into line with the running system; the
   * steps run in this order because filter reset and recalculation need the plugin nodes and
   * virtual links in place.
   */
  private SelectionNode interpret(Element root) {
    DefaultBackupSetXmlFactory factory = (new DefaultBackupSetXmlFactory(new NodeFlag[] { NodeFlag.USER }));
    BackupSetXmlInterpreter interpreter = factory.getInterpreter(root, this.attributes);
    SelectionNode result = interpreter.interpret(null, root);
    // Virtual nodes are linked to their real file-system peers before anything else walks the
    // tree.
    linkVirtualNodes(result, result);
    if (result instanceof RootNode) {
      RootNode rootNode = (RootNode)result;
      // Mismatches between the stored id and this set's id are only logged; the tree is still
      // used.
      if (!rootNode.getBackupSetID().equals(this.id))
        Logger.getLogger(BackupSet.class).error(Shortcuts.$S("B_S_GUID_match_failed", new Object[0])); 
      if (rootNode.getBackupSetID().getNumber() != this.id.getNumber())
        Logger.getLogger(BackupSet.class).error(Shortcuts.$S("B_S_ID_match_failed", new Object[0])); 
      if (!rootNode.getBackupSetID().equals(this.id))
        Logger.getLogger(BackupSet.class).error(Shortcuts.$S("B_S_Name_match_failed", new Object[0])); 
    } 
    // The schedule is moved out of the tree into the field, so tree walks never meet a schedule
    // node and save must reinsert it.
    Schedule schedule = null;
    if (result instanceof RootNode) {
      schedule = ((RootNode)result).getSchedule();
      ((RootNode)result).removeSchedule();
    } 
    if (schedule == null) {
      Logger.getLogger(BackupSet.class).error("No schedule defined in backupset");
      schedule = Schedule.getUpgradeInstance();
    } 
    setSchedule((schedule != null) ? schedule : Schedule.getUpgradeInstance());
    NodeFactory nodeFactory = NodeFactory.getInstance();
    // Every registered plugin that offers a TreePlugin interface and has no root node in the
    // stored tree gets a new plugin root node below.
    Plugin[] plugins = Manager.getInstance().getRegisteredPlugins();
    List<PluginRootNode> loaded = new ArrayList<PluginRootNode>(20);
    // Plugin roots already in the tree are collected and keyed by hex UID so that existing plugin
    // selections are not duplicated.
    getPluginRootNodes(result, loaded);
    Set<String> loadedIds = new HashSet<String>(50);
    for (PluginRootNode prn : loaded)
      loadedIds.add(prn.getPlugin().getHexUID()); 
    SelectionNode pluginRoot = result;
    try {
      // New plugin roots go under the computer node; if finding it throws, the error is logged and
      // the tree root is used.
      pluginRoot = SelectionUtils.getComputerNode(result, (File)null);
    } catch (Exception e) {
      Logger.getLogger(BackupSet.class).error(e);
    } 
    // A failure to create one plugin's node is logged and the loop goes on with the next plugin.
    for (Plugin plugin : plugins) {
      TreePlugin<?> tp = (TreePlugin<?>)PluginUtil.queryPluginInterface(plugin, TreePlugin.class);
      if (tp != null) {
        if (!loadedIds.contains(plugin.getHexUID()))
          try {
            PluginRootNode r = nodeFactory.createPluginRootNode(pluginRoot, tp);
            if (r != null)
              pluginRoot.addChildren(new SelectionNode[] { r }); 
          } catch (Exception e) {
            log4j.warn("Exception", e);
          }  
      } 
    } 
    // Global rules from the filter manager replace any stored in the XML, so the tree always
    // follows the current global filters.
    resetGlobalFilters(result, Manager.getInstance().getCoreFactory().getFilterManager());
    // Recalculation runs last, once rules, virtual links and plugin nodes are final.
    SelectionUtils.recalculateSelectionTree(result);
    return result;
  }
  
  /**
   * Returns the document element of the XML read from data, or a new empty root for id when
   * parsing fails, so callers always get an element.
   */
  private static Element parse(final InputStream data, final BackupSetId id, final Runnable backup) throws Exception {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // external entities and DTDs are never resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.parse(data);
      return doc.getDocumentElement();
    } catch (SAXException e) {
      Logger.getLogger(BackupSet.class).error("Invalid backup selection", e);
      // On SAX and IO errors the backup task, when one is given, copies the bad file aside before
      // it is replaced by an empty selection.
      if (backup != null)
        backup.run(); 
      return (new DefaultBackupSetXmlFactory(new NodeFlag[] { NodeFlag.USER }))
        .createNewDocumentRoot(id);
    } catch (IOException e) {
      Logger.getLogger(BackupSet.class).error("IO exception occured when reading backup selection", e);
      if (backup != null)
        backup.run(); 
      return (new DefaultBackupSetXmlFactory(new NodeFlag[] { NodeFlag.USER }))
        .createNewDocumentRoot(id);
    } catch (ParserConfigurationException e) {
      // A parser configuration error falls back to an empty root without running the backup task.
      Logger.getLogger(BackupSet.class).error("Error reading backup selection", e);
      return (new DefaultBackupSetXmlFactory(new NodeFlag[] { NodeFlag.USER }))
        .createNewDocumentRoot(id);
    } 
  }
  
  /**
   * Reads only the identifying metadata of an element, without building a node tree.
   */
  public static BackupSetId extractIdFromElement(Element rootElement) {
    DefaultBackupSetXmlFactory factory = (new DefaultBackupSetXmlFactory(new NodeFlag[] { NodeFlag.USER }));
    return factory.getMetaExtractor(rootElement).extract(rootElement);
  }
  
  /**
   * Replaces this set's tree with a copy of the source's selection by writing the source to XML in
   * memory and interpreting it again; this set's own id stays unchanged.
   */
  public void copySelection(BackupSetI source) throws Exception {
    if (source == null)
      return; 
    synchronized (Selection.LOCK) {
      // The tree is dropped first so that, if serializing or parsing fails, the next getRootNode
      // reloads from disk.
      this.rootNode = null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Writer writer = new OutputStreamWriter(out);
      try {
        // The same options as save(Writer): schedule, statistics, plugins and shares included,
        // rule definitions left out, USER sources only.
        source.save(writer, true, true, true, true, false, new NodeFlag[] { NodeFlag.USER });
      } finally {
        writer.close();
      } 
      InputStream in = new ByteArrayInputStream(out.toByteArray());
      try {
        // No backup task is passed, so a failed in-memory parse leaves an empty selection and has
        // no file to copy aside.
        this.rootNode = interpret(parse(in, this.id, null));
      } finally {
        in.close();
      } 
      // The copied selection is written to the resident file at once.
      save();
    } 
  }
  
  /**
   * Copies the source schedule and saves; nothing happens when the source or its schedule is null.
   */
  public void copySchedule(BackupSetI source) throws Exception {
    if (source == null)
      return; 
    synchronized (Selection.LOCK) {
      Schedule schedule = source.getSchedule();
      if (schedule == null)
        return; 
      // Streaming and parsing the schedule again gives this set its own Schedule instance rather
      // than sharing the source's.
      setSchedule(Schedule.parse(schedule.stream()));
      save();
    } 
  }
  
  /**
   * Strips GlobalFileSelectionRule entries from one node and resets the global part of its flag
   * sets; it does not recurse.
   */
  private void removeGlobalFilters(SelectionNode node) {
    List<SelectionRule> rules = node.getNodeRules();
    if (rules == null)
      return; 
    // Iterates over an array copy, so removeRule can change the node's rule list without
    // disturbing this loop.
    for (SelectionRule r : rules.<SelectionRule>toArray(new SelectionRule[rules.size()])) {
      if (r instanceof GlobalFileSelectionRule)
        node.removeRule(r); 
    } 
    SelectionFlagSet sel = node.getSelectionFlagSets();
    if (sel != null)
      sel.resetGlobalFilters(); 
  }
  
  /**
   * Walks the tree, removing existing global rules from each node it visits and adding the given
   * rules to the first FileSystemNode reached on each branch.
   */
  private void resetGlobalFilters(SelectionNode node, GlobalFileSelectionRule... rules) {
    // Non-default sets drop rules that are both PROFILED and INCLUDED; since this runs at each
    // level of the recursion, the rules are filtered again on every call, to the same result.
    if (!getId().isDefaultBackupSet())
      rules = removeProfiledIncludeRules(rules); 
    removeGlobalFilters(node);
    // Virtual nodes keep no global rules and their subtrees are not visited.
    if (node instanceof VirtualFileSystemNode)
      return; 
    // Rules are attached only to the topmost file-system node and reach deeper nodes through it,
    // so the recursion stops here.
    if (node instanceof FileSystemNode) {
      for (SelectionRule rule : rules)
        node.addRule(rule); 
      return;
    } 
    // Plugin roots, plugin items and schedule nodes are cleared of global rules but not descended
    // into.
    if (node instanceof PluginRootNode)
      return; 
    if (node instanceof PluginItemNode)
      return; 
    if (node instanceof ScheduleNode)
      return; 
    SelectionNode[] children = node.getChildren();
    if (children == null)
      return; 
    for (SelectionNode child : children)
      resetGlobalFilters(child, rules); 
  }
  
  /**
   * Keeps each rule except those whose flags hold both PROFILED and INCLUDED; rules with null
   * flags are kept, and a null or empty array is returned as is.
   */
  private static GlobalFileSelectionRule[] removeProfiledIncludeRules(GlobalFileSelectionRule[] rules) {
    if (rules == null || rules.length == 0)
      return rules; 
    List<GlobalFileSelectionRule> result = new ArrayList<GlobalFileSelectionRule>(rules.length);
    for (GlobalFileSelectionRule rule : rules) {
      Set<NodeFlag> flags = rule.getSelectionFlags();
      if (flags == null || !flags.contains(NodeFlag.PROFILED) || !flags.contains(NodeFlag.INCLUDED))
        result.add(rule); 
    } 
    return result.<GlobalFileSelectionRule>toArray(new GlobalFileSelectionRule[result.size()]);
  }
  
  /**
   * Fetches every global file-system rule, sorts it with the priority comparator and applies it
   * through the recursive overload; a null manager or null rule array yields an empty array, which
   * still strips the old global rules.
   */
  public void resetGlobalFilters(SelectionNode root, FilterManagerI filterManager) {
    GlobalFileSelectionRule[] rules = (filterManager != null) ? filterManager.getAllGlobalFileSystemRules() : new GlobalFileSelectionRule[0];
    if (rules != null) {
      Arrays.sort(rules, SelectionRule.PRIORITY_COMPARATOR);
    } else {
      rules = new GlobalFileSelectionRule[0];
    } 
    resetGlobalFilters(root, rules);
  }
  
  public void resetGlobalFilters(FilterManagerI filterManager) throws Exception {
    resetGlobalFilters(getRootNode(), filterManager);
  }
  
  /**
   * Calls refresh on each Refreshable rule throughout the subtree; rules on the RootNode itself
   * are skipped, but its children are visited.
   */
  public void refreshRefreshableFilters(SelectionNode node) throws Exception {
    if (node == null)
      return; 
    if (!(node instanceof RootNode)) {
      List<SelectionRule> rules = node.getNodeRules();
      if (rules != null)
        for (SelectionRule rule : rules) {
          if (rule instanceof Refreshable)
            ((Refreshable)rule).refresh(); 
        }  
    } 
    List<SelectionNode> children = node.getChildrenList();
    if (children == null)
      return; 
    for (SelectionNode child : children)
      refreshRefreshableFilters(child); 
  }
  
  public void refreshRefreshableFilters() throws Exception {
    refreshRefreshableFilters(getRootNode());
  }
  
  /**
   * Removes USER-sourced rules equal to filter across the subtree and returns how many were
   * removed; e.g. a matching user rule on three nodes gives 3, while an equal rule without the
   * USER flag stays.
   */
  public int removeUserFilter(SelectionNode node, SelectionRule filter) throws Exception {
    if (node == null || filter == null)
      return 0; 
    int result = 0;
    if (!(node instanceof RootNode)) {
      List<SelectionRule> rules = node.getNodeRules();
      if (rules != null)
        // at most one matching user rule is removed per node
        for (SelectionRule rule : rules) {
          // The loop breaks right after removeRule, so the list is not iterated further after
          // being changed, and at most one rule goes per node.
          if (rule.equals(filter) && rule.getSelectionFlags().contains(NodeFlag.USER)) {
            node.removeRule(rule);
            result++;
            break;
          } 
        }  
    } 
    List<SelectionNode> children = node.getChildrenList();
    if (children == null)
      return result; 
    for (SelectionNode child : children)
      result += removeUserFilter(child, filter); 
    return result;
  }
  
  public int removeUserFilter(SelectionRule filter) throws Exception {
    if (filter == null)
      return 0; 
    return removeUserFilter(getRootNode(), filter);
  }
  
  /**
   * Finds each VirtualFileSystemNode below branch and sets as its peer the real file-system node
   * for its file, building that node when it is missing.
   */
  private void linkVirtualNodes(SelectionNode root, SelectionNode branch) {
    if (branch instanceof VirtualFileSystemNode) {
      VirtualFileSystemNode vfsnode = (VirtualFileSystemNode)branch;
      File peer = vfsnode.getFile();
      try {
        if (peer != null) {
          // The peer's absolute path is split into components; its first component names the
          // volume root.
          String[] path = FileUtils.toTreePath(peer.getAbsolutePath());
          if (path == null || path.length == 0)
            throw new Exception("Invalid peer path: " + peer.getAbsolutePath()); 
          String volume = FileUtils.normalizeVolumeName(path[0]);
          SelectionNode volRoot = SelectionUtils.findFileSystemRoot(root, volume);
          if (!(volRoot instanceof FileSystemNode))
            throw new Exception("Invalid volume root: " + volRoot); 
          // The two true arguments let the lookup build and attach any missing nodes along the
          // path.
          FileSystemNode peerNode = SelectionUtils.findFileSystemSelectionNode((FileSystemNode)volRoot, path, true, true);
          if (peerNode != null) {
            // NO_CLEAN is added to the peer node the virtual node is linked to.
            peerNode.addAttribute(NodeFlag.NO_CLEAN);
            vfsnode.setPeer(peerNode);
          } else {
            Logger.getLogger(BackupSet.class).error("Could not find peer node for virtual node \"" + vfsnode + "\" (file: " + peer + ")");
          } 
        } else {
          Logger.getLogger(BackupSet.class).error("Virtual node \"" + vfsnode + "\" has no peer file");
        } 
      } catch (Exception e) {
        StringUtils.logStackTraceMessage(this, e);
      } 
      return;
    } 
    // Real file-system, plugin and schedule subtrees cannot hold virtual nodes in this walk and
    // are skipped.
    if (branch instanceof FileSystemNode)
      return; 
    if (branch instanceof PluginRootNode)
      return; 
    if (branch instanceof PluginItemNode)
      return; 
    if (branch instanceof ScheduleNode)
      return; 
    List<SelectionNode> children = new ArrayList<SelectionNode>();
    List<SelectionNode> tmp = branch.getChildrenList();
    if (tmp != null)
      children.addAll(tmp); 
    // User-documents nodes of a computer node are walked too, along with its ordinary children
    // list.
    if (branch instanceof ComputerNode) {
      List<SelectionNode> myDocsNodes = ((ComputerNode)branch).getUserDocumentsNodes();
      if (myDocsNodes != null)
        children.addAll(myDocsNodes); 
    } 
    for (SelectionNode child : children)
      linkVirtualNodes(root, child); 
  }
  
  /**
   * Marks node with the flags in selection and returns the node's recomputed selection; a null
   * node gives null.
   */
  public Selection setSelection(SelectionNode node, SelectionFlagSet selection) throws Exception {
    if (node == null)
      return null; 
    Set<NodeFlag> flags = (selection != null) ? selection.getNodeFlags() : null;
    // Null flags default to USER and PERSISTENT; flags with no source among PROFILED,
    // ADMINISTRATOR and USER gain USER.
    if (flags == null) {
      flags = EnumSet.of(NodeFlag.USER, NodeFlag.PERSISTENT);
    } else if (!flags.contains(NodeFlag.PROFILED) && !flags.contains(NodeFlag.ADMINISTRATOR) && !flags.contains(NodeFlag.USER)) {
      flags.add(NodeFlag.USER);
    } 
    // Any node-type flag is replaced by the one matching this node's real type, so flags copied
    // from another node type cannot carry over.
    flags = NodeFlag.removeNodeTypeFlags(flags);
    flags.add(NodeFlag.getInstance(node.getNodeType()));
    node.setSelectionSet(flags);
    return node.getSelection();
  }
  
  /**
   * Writes through FileTemplate, which hands a writer to the callback below.
   */
  public void save(final File file) throws Exception {
    FileTemplate fileTemplate = new FileTemplate();
    fileTemplate.writeObject(file, new WriterCallback() {
          public void write(Writer writer) throws Exception {
            BackupSet.this.save(writer);
          }
        });
  }
  
  /**
   * Default save: schedule, statistics, plugins and network shares included, rule definitions left
   * out, USER sources only.
   */
  public void save(Writer writer) throws Exception {
    save(writer, true, true, true, true, false, new NodeFlag[] { NodeFlag.USER });
  }
  
  /**
   * Writes only the file-system selection from every source (USER, ADMINISTRATOR, PROFILED),
   * optionally with rule definitions, leaving out schedule, statistics, plugins and shares.
   */
  public void saveCompleteFileSystemSelection(Writer writer, boolean includeRuleDefinition, boolean newBackupSet) throws Exception {
    save(writer, false, false, false, false, includeRuleDefinition, new NodeFlag[] { NodeFlag.USER, NodeFlag.ADMINISTRATOR, NodeFlag.PROFILED });
  }
  
  /**
   * The include flags and allowed sources configure the XML factory; allowedSources picks whose
   * selections are written.
   */
  public void save(Writer writer, boolean includeSchedule, boolean includeStatistics, boolean includePlugins, boolean includeShares, boolean includeRuleDefinition, NodeFlag... allowedSources) throws Exception {
    // cleanup runs before Selection.LOCK is taken.
    cleanup();
    synchronized (Selection.LOCK) {
      SelectionNode rootNode = getRootNode();
      Schedule schedule = getSchedule();
      try {
        // The schedule is attached to the tree only while the generator walks it; the finally
        // block below removes it again.
        if (rootNode instanceof RootNode) {
          ((RootNode)rootNode).setSchedule(schedule);
          ((RootNode)rootNode).setBackupSet(this);
        } else {
          Logger.getLogger(BackupSet.class).error("Root node is expected to be an instance of " + RootNode.class.getName());
        } 
        BackupSetXmlFactory factory = new DefaultBackupSetXmlFactory(allowedSources);
        factory.setScheduleIncluded(includeSchedule);
        factory.setStatisticsIncluded(includeStatistics);
        factory.setPluginsIncluded(includePlugins);
        factory.setNetworkSharesIncluded(includeShares);
        factory.setRuleDefinitionsIncluded(includeRuleDefinition);
        BackupSetXmlGenerator generator = factory.getGenerator(rootNode);
        Document doc = generator.getDocument();
        Element root = doc.getDocumentElement();
        generator.generate(root, getRootNode());
        // Output is indented by two spaces, uses CRLF line ends and wraps at 200 characters.
        OutputFormat fmt = new OutputFormat();
        fmt.setIndent(2);
        fmt.setLineSeparator("\r\n");
        fmt.setLineWidth(200);
        XMLSerializer serializer = new XMLSerializer(fmt);
        serializer.setOutputCharStream(writer);
        doc = generator.getDocument();
        serializer.serialize(doc);
      } finally {
        // Runs even when generation or writing throws, so the in-memory tree never keeps a
        // schedule node.
        if (rootNode instanceof RootNode)
          ((RootNode)rootNode).removeSchedule(); 
      } 
    } 
  }
  
  public void save() throws Exception {
    save(this.residentFile);
  }
  
  /**
   * Checks and claims the load under one lock, so only one caller at a time gets PLEASE_LOAD;
   * later callers see LOADING until busyLoading clears.
   */
  private LoadState loadingState() {
    synchronized (Selection.LOCK) {
      if (this.rootNode != null)
        return LoadState.READY; 
      if (this.busyLoading)
        return LoadState.LOADING; 
      // The caller that gets PLEASE_LOAD must run the load and clear this flag, which getRootNode
      // does in its finally block.
      this.busyLoading = true;
      return LoadState.PLEASE_LOAD;
    } 
  }
  
  /**
   * True when no node in the subtree holds a selection or rule made by the user.
   */
  private boolean isEmpty(SelectionNode node) {
    if (node == null)
      return true; 
    SelectionFlagSet sel = node.getSelectionFlagSets();
    if (sel != null) {
      Set<NodeFlag>[] flagSets = sel.getFlagSets();
      if (flagSets != null)
        for (Set<NodeFlag> flags : flagSets) {
          // A flag set counts only when it is INCLUDED or EXCLUDED and carries none of PROFILED,
          // ADMINISTRATOR, CALC_UPSTREAM and CALC_DOWNSTREAM; e.g. a set of USER and INCLUDED
          // makes the set non-empty, while PROFILED and INCLUDED does not.
          if (!flags.contains(NodeFlag.PROFILED) && !flags.contains(NodeFlag.ADMINISTRATOR) && !flags.contains(NodeFlag.CALC_UPSTREAM) && !flags.contains(NodeFlag.CALC_DOWNSTREAM) && (flags.contains(NodeFlag.INCLUDED) || flags.contains(NodeFlag.EXCLUDED)))
            return false; 
        }  
    } 
    List<SelectionRule> rules = node.getRulesList();
    if (rules != null)
      for (SelectionRule rule : rules) {
        Set<NodeFlag> flags = rule.getSelectionFlags();
        // Rules follow the same test without the calculated flags: a rule not from PROFILED or
        // ADMINISTRATOR that includes or excludes makes the set non-empty.
        if (flags != null)
          if (!flags.contains(NodeFlag.PROFILED) && !flags.contains(NodeFlag.ADMINISTRATOR))
            if (flags.contains(NodeFlag.INCLUDED) || flags.contains(NodeFlag.EXCLUDED))
              return false;   
      }  
    List<SelectionNode> children = node.getChildrenList();
    // A leaf that passed both checks is empty, and a branch is empty only when all its children
    // are.
    if (children == null || children.size() == 0)
      return true; 
    for (SelectionNode child : children) {
      if (!isEmpty(child))
        return false; 
    } 
    return true;
  }
  
  /**
   * A failure to load is logged and reported as an empty set.
   */
  public boolean isEmpty() {
    try {
      return isEmpty(getRootNode());
    } catch (Exception e) {
      Logger.getLogger(BackupSet.class).error(e);
      return true;
    } 
  }
  
  /**
   * Collects in pre-order each node whose flag sets contain both EXCLUDED and PERSISTENT, the
   * start node included.
   */
  private void searchForExclusions(SelectionNode node, List<SelectionNode> excludedNodes) {
    SelectionFlagSet flagSet = node.getSelectionFlagSets();
    if (flagSet.contains(new NodeFlag[] { NodeFlag.EXCLUDED, NodeFlag.PERSISTENT }))
      excludedNodes.add(node); 
    SelectionNode[] children = node.getChildren();
    if (children == null)
      return; 
    for (SelectionNode child : children)
      searchForExclusions(child, excludedNodes); 
  }
  
  public List<SelectionNode> getDownstreamExclusions(SelectionNode node) {
    ArrayList<SelectionNode> excludedNodes = new ArrayList<SelectionNode>();
    searchForExclusions(node, excludedNodes);
    return excludedNodes;
  }
  
  /**
   * Returns the tree, loading it when absent; callers wait while another thread loads, polling
   * every 20 ms for up to 30 seconds.
   */
  public SelectionNode getRootNode() throws Exception {
    long timeout = System.currentTimeMillis() + 30000L;
    waitForLoad: while (timeout > System.currentTimeMillis()) {
      switch (loadingState()) {
        case READY:
          synchronized (Selection.LOCK) {
            SelectionNode result = this.rootNode;
            if (result == null)
              throw new IllegalStateException("rootNode is expected to be initialized"); 
            return result;
          } 
        case LOADING:
          // Another thread is loading; sleep briefly and ask again rather than load twice.
          Thread.sleep(20L);
          continue waitForLoad;
      } 
      try {
        // Only the thread that got PLEASE_LOAD reaches here; the load runs outside the lock and
        // its result is published under it.
        SelectionNode tmpRoot = load();
        synchronized (Selection.LOCK) {
          this.rootNode = tmpRoot;
        } 
        // selections from older versions are rewritten in the current format
        if (this.rootNode instanceof RootNode) {
          int version = ((RootNode)this.rootNode).getSelectionVersion();
          // A stored version below the current one is backed up, saved to a versioned file and
          // moved over the resident file, so the next load reads the new format.
          if (version < BACKUPSET_VERSION) {
            FileUtils.backupFile(this.residentFile);
            File newBackupSet = FileUtils.getVersionedFile(this.residentFile, BACKUPSET_VERSION);
            // If the versioned file is already present, its backup-file name is written instead,
            // leaving the existing file alone.
            if (newBackupSet.exists())
              newBackupSet = FileUtils.getBackupFile(newBackupSet); 
            save(newBackupSet);
            this.residentFile.delete();
            newBackupSet.renameTo(this.residentFile);
          } 
        } 
        if (log4j.isDebugEnabled())
          log4j.debug(debugToString(this.rootNode)); 
        return this.rootNode;
      } finally {
        // Cleared even when loading throws, so waiting threads are not left on LOADING and one of
        // them gets PLEASE_LOAD on its next try.
        synchronized (Selection.LOCK) {
          this.busyLoading = false;
        } 
      } 
    } 
    // Reached only when the loop ran for 30 seconds without the tree becoming ready.
    throw new TimeoutException("Timed out waiting for backup set to load");
  }
  
  /**
   * Drops the tree so the next getRootNode reloads from disk; changes not yet saved are lost.
   */
  public void refresh() {
    synchronized (Selection.LOCK) {
      this.rootNode = null;
    } 
  }
  
  public SelectionNode getComputerNode(String computerNodeName) throws Exception {
    return SelectionUtils.getComputerNode(getRootNode(), computerNodeName);
  }
  
  public SelectionNode getComputerNode(File userDocumentsFolder) throws Exception {
    return SelectionUtils.getComputerNode(getRootNode(), userDocumentsFolder);
  }
  
  /**
   * Walks down the tree matching path[index] against node names, case-sensitive only on
   * case-sensitive systems, and returns the deepest node reached.
   */
  private SelectionNode findAncestorSelectionNode(SelectionNode branch, String[] path, int index, boolean scanAncestorsOnly) throws Exception {
    if (index < 0)
      throw new IllegalArgumentException("Invalid index: " + index); 
    // With scanAncestorsOnly and a path of two or more components, reaching the last index returns
    // the node passed in at that depth without comparing its name.
    if (scanAncestorsOnly && path.length > 1 && index == path.length - 1)
      return branch; 
    if (branch == null || index >= path.length)
      return branch; 
    boolean same = OperatingSystem.isCaseSensitive() ? path[index].equals(branch.getName()) : path[index].equalsIgnoreCase(branch.getName());
    // A name mismatch returns null so that the caller moves on to the next sibling.
    if (!same)
      return null; 
    if (index == path.length - 1)
      return branch; 
    SelectionNode[] children = branch.getChildren();
    // A matched node with no children is returned as the deepest match even when path components
    // remain.
    if (children == null || children.length == 0)
      return branch; 
    index++;
    for (SelectionNode ch : children) {
      SelectionNode result = findAncestorSelectionNode(ch, path, index, scanAncestorsOnly);
      if (result != null)
        return result; 
    } 
    // When no child matches the next component, the node that matched so far is returned.
    return branch;
  }
  
  public SelectionNode findFileSystemRoot(String name) throws Exception {
    return SelectionUtils.findFileSystemRoot(getRootNode(), name);
  }
  
  /**
   * Converts each component of a Swing TreePath to its toString text; a null or empty component
   * becomes the root, e.g. components [null, "etc"] give ["/", "etc"] on non-Windows systems and
   * ["C:", "etc"] on Windows.
   */
  public static String[] toTreePath(TreePath path) {
    if (path == null)
      return null; 
    Object[] tmp = path.getPath();
    if (tmp == null || tmp.length == 0)
      return null; 
    String[] parts = new String[tmp.length];
    for (int i = 0; i < parts.length; i++) {
      parts[i] = (tmp[i] != null) ? tmp[i].toString() : null;
      if (parts[i] == null || parts[i].length() == 0)
        if (OperatingSystem.isWindows()) {
          parts[i] = "C:";
        } else {
          parts[i] = "/";
        }  
    } 
    return parts;
  }
  
  /**
   * Returns parent when it is a ComputerNode, otherwise the first direct child that is one.
   */
  public static SelectionNode getComputerNode(SelectionNode parent) throws Exception {
    if (parent instanceof ComputerNode)
      return (ComputerNode)parent; 
    SelectionNode[] children = parent.getChildren();
    if (children == null)
      return null; 
    for (SelectionNode child : children) {
      if (child instanceof ComputerNode)
        return (ComputerNode)child; 
    } 
    // Second pass by node type: the first SET child is searched and its result returned, even when
    // null, before later children are looked at; a COMPUTER-typed child is returned as is.
    for (SelectionNode child : children) {
      switch (child.getNodeType()) {
        case SET:
          return getComputerNode(child);
        case COMPUTER:
          return child;
      } 
    } 
    return null;
  }
  
  /**
   * Fails with an exception instead of returning null, separating a COMPUTER-typed node of the
   * wrong class from no computer node at all.
   */
  public ComputerNode getComputerNode() throws Exception {
    SelectionNode result = getComputerNode(getRootNode());
    if (result instanceof ComputerNode)
      return (ComputerNode)result; 
    if (result != null)
      throw new Exception("A node with type " + BackupTreeNodeType.COMPUTER + " found, but exptected to be an instance of " + ComputerNode.class.getName()); 
    throw new Exception("No " + BackupTreeNodeType.COMPUTER + " node was found");
  }
  
  /**
   * Splits the path, finds the volume root named by its first component, then the node below;
   * build and add are passed on to SelectionUtils.
   */
  public FileSystemNode findFileSystemSelectionNode(String path, boolean build, boolean add) throws Exception {
    String[] searchpath = FileUtils.toTreePath(path);
    if (searchpath == null || searchpath.length == 0)
      throw new IllegalArgumentException("Invalid path"); 
    FileSystemNode root = SelectionUtils.findFileSystemRoot(getRootNode(), searchpath[0]);
    // A one-component path such as a bare volume returns the volume root itself, and a missing
    // volume gives null.
    if (root == null || searchpath.length == 1)
      return root; 
    return SelectionUtils.findFileSystemSelectionNode(root, searchpath, build, add);
  }
  
  /**
   * Same lookup as the String overload, for a Swing TreePath; a one-component path still goes
   * through the full lookup.
   */
  public FileSystemNode findFileSystemSelectionNode(TreePath path, boolean build, boolean add) throws Exception {
    String[] searchpath = toTreePath(path);
    if (searchpath == null || searchpath.length == 0)
      throw new IllegalArgumentException("Invalid path"); 
    FileSystemNode root = SelectionUtils.findFileSystemRoot(getRootNode(), searchpath[0]);
    if (root == null)
      return null; 
    return SelectionUtils.findFileSystemSelectionNode(root, 
        toTreePath(path), build, add);
  }
  
  /**
   * Collects plugin root nodes in pre-order; it does not look inside file-system subtrees or
   * inside a plugin root for nested ones.
   */
  private static void getPluginRootNodes(SelectionNode branch, List<PluginRootNode> result) {
    if (branch == null || branch instanceof FileSystemNode)
      return; 
    if (branch instanceof PluginRootNode) {
      result.add((PluginRootNode)branch);
      return;
    } 
    SelectionNode[] children = branch.getChildren();
    if (children == null || children.length == 0)
      return; 
    for (SelectionNode ch : children)
      getPluginRootNodes(ch, result); 
  }
  
  public PluginRootNode[] getPluginRootNodes() throws Exception {
    List<PluginRootNode> result = new ArrayList<PluginRootNode>(10);
    getPluginRootNodes(getRootNode(), result);
    return result.<PluginRootNode>toArray(new PluginRootNode[0]);
  }
  
  /**
   * Collects the topmost non-virtual file-system nodes, skipping plugin and virtual subtrees; e.g.
   * a computer node with two volume roots yields those two nodes.
   */
  private void getFileSystemRootNodes(SelectionNode branch, List<FileSystemNode> result) {
    synchronized (Selection.LOCK) {
      if (branch == null || branch instanceof PluginRootNode)
        return; 
      if (branch instanceof VirtualFileSystemNode)
        return; 
      if (branch instanceof FileSystemNode) {
        result.add((FileSystemNode)branch);
        return;
      } 
      SelectionNode[] children = branch.getChildren();
      if (children == null || children.length == 0)
        return; 
      for (SelectionNode ch : children)
        getFileSystemRootNodes(ch, result); 
    } 
  }
  
  public FileSystemNode[] getFileSystemRootNodes() throws Exception {
    List<FileSystemNode> result = new ArrayList<FileSystemNode>(10);
    getFileSystemRootNodes(getRootNode(), result);
    return result.<FileSystemNode>toArray(new FileSystemNode[result.size()]);
  }
  
  /**
   * Tries the path against each plugin root in turn and returns the first lookup that yields a
   * plugin root node.
   */
  private PluginRootNode findPluginSelectionNode(String[] path, boolean build, boolean add) throws Exception {
    synchronized (Selection.LOCK) {
      List<PluginRootNode> plugins = new ArrayList<PluginRootNode>(20);
      getPluginRootNodes(getRootNode(), plugins);
      if (plugins == null || plugins.size() == 0)
        return null; 
      for (PluginRootNode plugin : plugins) {
        SelectionNode result = SelectionUtils.findSelectionNode(plugin, path, 0, build, add);
        if (result instanceof PluginRootNode)
          return (PluginRootNode)result; 
        // A path that resolves to any node other than a plugin root is treated as an error instead
        // of being returned.
        if (result != null)
          throw new IllegalStateException("Path " + path + " was expected to map to a plugin node"); 
      } 
      return null;
    } 
  }
  
  /**
   * Finds the plugin root whose plugin equals the given one, or creates one when build is set.
   */
  protected static PluginRootNode getPluginRootNode(SelectionNode root, TreePlugin<?> plugin, boolean build, boolean add) {
    synchronized (Selection.LOCK) {
      List<PluginRootNode> plugins = new ArrayList<PluginRootNode>(20);
      getPluginRootNodes(root, plugins);
      if (plugins == null || plugins.size() == 0)
        return null; 
      for (PluginRootNode pluginNode : plugins) {
        if (pluginNode.getPlugin().equals(plugin))
          return pluginNode; 
      } 
      // Building is reached only when the tree already has at least one plugin root; a new node is
      // attached under root only when add is also set.
      if (build) {
        PluginRootNode result = NodeFactory.getInstance().createPluginRootNode(root, plugin);
        if (result == null)
          throw new IllegalStateException("Could not create plugin node for plugin " + plugin.getHexUID()); 
        if (add)
          root.addChildren(new SelectionNode[] { result }); 
        return result;
      } 
      return null;
    } 
  }
  
  public PluginRootNode getPluginRootNode(TreePlugin<?> plugin, boolean build, boolean add) throws Exception {
    synchronized (Selection.LOCK) {
      return getPluginRootNode(getRootNode(), plugin, build, add);
    } 
  }
  
  public PluginRootNode findPluginSelectionNode(String path, boolean build, boolean add) throws Exception {
    return findPluginSelectionNode(FileUtils.toTreePath(path), build, add);
  }
  
  public PluginRootNode findPluginSelectionNode(TreePlugin<?> plugin, TreePath path, boolean build, boolean add) throws Exception {
    return findPluginSelectionNode(toTreePath(path), build, add);
  }
  
  /**
   * Resolves the TreePlugin for a node: plugin item nodes defer to their parent until a PLUGIN
   * node is reached.
   */
  private TreePlugin<?> getNodePlugin(BackupTreeNode node) throws Exception {
    synchronized (Selection.LOCK) {
      if (node == null)
        return null; 
      switch (node.getNodeType()) {
        case PLUGIN: {
          String name = node.getName();
          // The UID is taken from the node name first, then from the node id; only when neither
          // gives one is the plugin looked up by the name taken from the node name.
          String uid = PluginUtil.extractPluginID(name);
          if (uid == null)
            uid = node.getID(); 
          if (uid != null)
            return PluginUtil.queryPluginInterface(Manager.getInstance()
                .getPluginByUID(uid), TreePlugin.class); 
          String pluginName = PluginUtil.extractPluginName(name);
          return PluginUtil.queryPluginInterface(Manager.getInstance()
              .getPluginByName(pluginName), TreePlugin.class);
        }
        // Plugin item and plugin node types walk up one level; any other type throws
        // IllegalArgumentException.
        case PLUGIN_NODE:
        case PLUGIN_ITEM:
          return getNodePlugin(node.getParent());
      } 
      throw new IllegalArgumentException("Cannot get a plugin from a node of type " + node.getNodeType());
    } 
  }
  
  /**
   * Maps a tree node from a plugin view to this set's node by climbing to its PLUGIN ancestor and
   * asking that plugin to resolve the collected path below its root node.
   */
  public SelectionNode findPluginSelectionNode(BackupTreeNode node, boolean build, boolean add) throws Exception {
    synchronized (Selection.LOCK) {
      String tmpPath = node.getAbsolutePath();
      List<String> path = new ArrayList<String>(10);
      // Names are inserted at the front, so the path runs from the plugin root down; e.g. PLUGIN >
      // "A" > "B" gives ["A", "B"].
      while (node != null && node.getNodeType() != BackupTreeNodeType.PLUGIN) {
        path.add(0, node.getName());
        node = node.getParent();
      } 
      if (node == null)
        throw new IllegalArgumentException("Plugin root node for " + tmpPath + " not found"); 
      TreePlugin<?> plugin = getNodePlugin(node);
      PluginRootNode rootNode = getPluginRootNode(plugin, build, add);
      if (path.size() == 0)
        return rootNode; 
      String[] treePath = path.<String>toArray(new String[path.size()]);
      SelectionNode result = plugin.findChildNode(rootNode, treePath, build, add);
      // When add is set, the node is looked up again through SelectionUtils, so the returned
      // instance is the one reached through the tree.
      if (add && result != null)
        return SelectionUtils.findSelectionNode(rootNode, treePath, 0, build, add); 
      return result;
    } 
  }
  
  public SelectionNode findSelectionNode(String path, boolean build, boolean add) throws Exception {
    return SelectionUtils.findSelectionNode(getRootNode(), FileUtils.toTreePath(path), 0, build, add);
  }
  
  public SelectionNode findSelectionNode(TreePath path, boolean build, boolean add) throws Exception {
    return SelectionUtils.findSelectionNode(getRootNode(), toTreePath(path), 0, build, add);
  }
  
  public SelectionNode findAncestorNode(String path, boolean scanAncestorsOnly) throws Exception {
    return findAncestorSelectionNode(getRootNode(), FileUtils.toTreePath(path), 0, scanAncestorsOnly);
  }
  
  public SelectionNode findAncestorNode(TreePath path, boolean scanAncestorsOnly) throws Exception {
    return findAncestorSelectionNode(getRootNode(), toTreePath(path), 0, scanAncestorsOnly);
  }
  
  /**
   * Recursively reports files to back up: a selected plain file is sent to filesScanned, a
   * directory is scanned for selected children and then each child is visited.
   */
  public void buildNodeFileList(SelectionNode node) throws Exception {
    if (node instanceof RootNode) {
      for (SelectionNode child : node.getChildren())
        buildNodeFileList(child); 
      return;
    } 
    if (!(node instanceof FileSystemNode))
      return; 
    Selection sel = node.getSelection();
    // Nodes with a selection that is neither included nor partly included are skipped with their
    // whole subtree; a null selection is still visited.
    if (sel != null && 
      !sel.included() && !sel.partial())
      return; 
    FileSystemNode fsnode = (FileSystemNode)node;
    File f = fsnode.getFile();
    if (!f.exists())
      return; 
    // A single file is reported with its parent directory and a false done flag.
    if (!f.isDirectory()) {
      filesScanned(new FileScanEvent(this, f
            .getParentFile(), false, 
            Arrays.asList(new File[] { f })));
    } else {
      // The newly scanned children are attached to the node before the loop walks its children
      // list.
      node.addChildren(node.scanSelectedChildren(this));
      for (SelectionNode child : node.getChildrenList())
        buildNodeFileList(child); 
    } 
  }
  
  /**
   * Runs a full scan that fills the file queue; the flags are checked and set under the lock on
   * the class, which is shared by all backup sets, so a second scan or an unfinished consumer
   * makes this throw IOException.
   */
  public void buildFileList(final Object lock) throws Exception {
    synchronized (BackupSet.class) {
      if (this.busyScanning)
        throw new IOException("Building of file list in progress"); 
      if (this.busyBackingup)
        throw new IOException("Some files are still queued to be backed up"); 
      this.busyScanning = true;
      this.busyBackingup = true;
    } 
    try {
      this.filesToBackup.clear();
      // The queue is cleared and the flags set before a thread waiting on lock is woken, so that
      // thread sees the new scan state.
      if (lock != null)
        synchronized (lock) {
          lock.notify();
        }  
      SelectionNode root = getRootNode();
      buildNodeFileList(root);
      List<File> f = Empty.getList();
      // A final event with an empty list and a true done flag tells listeners the scan has ended.
      filesScanned(new FileScanEvent(this, null, true, f));
    } finally {
      // Only busyScanning is cleared here; busyBackingup stays set until getFilesToBackup has
      // drained the queue.
      synchronized (BackupSet.class) {
        this.busyScanning = false;
      } 
    } 
  }
  
  public FileScanListener[] getListeners() {
    return this.listeners.<FileScanListener>toArray(new FileScanListener[this.listeners.size()]);
  }
  
  public void addListener(FileScanListener listener) {
    if (listener == null)
      return; 
    this.listeners.add(listener);
  }
  
  public void removeListener(FileScanListener listener) {
    if (listener == null)
      return; 
    this.listeners.remove(listener);
  }
  
  /**
   * Consumer side of the queue: while a scan is running it returns each available batch or sleeps
   * for a second; once scanning stops it returns what is left, or null when nothing is, and clears
   * busyBackingup.
   */
  public Collection<File> getFilesToBackup() {
    Collection<File> result;
    // The flag is read without the lock; each time round the loop it is read again, and the queue
    // is drained under the lock.
    while (this.busyScanning) {
      synchronized (BackupSet.class) {
        int available = this.filesToBackup.size();
        if (available > 0) {
          result = new ArrayList<File>(available);
          this.filesToBackup.drainTo(result);
          return result;
        } 
      } 
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        Logger.getLogger(BackupSet.class).error("Backup thread interrupted, backup terminated", e);
      } 
    } 
    // A caller can keep calling until it gets null; that final call is the one that lets
    // buildFileList run again.
    result = null;
    synchronized (BackupSet.class) {
      int available = this.filesToBackup.size();
      if (available > 0) {
        result = new ArrayList<File>(available);
        this.filesToBackup.drainTo(result);
      } 
      this.filesToBackup.clear();
      this.busyBackingup = false;
    } 
    return result;
  }
  
  /**
   * Puts each reported file on the queue, waiting while the queue is full, then passes the event
   * to every listener in turn.
   */
  public void filesScanned(FileScanEvent event) throws Exception {
    Collection<File> files = event.getFiles();
    if (files == null)
      return; 
    for (File f : files)
      this.filesToBackup.put(f); 
    // A done event whose source is another object is replaced by a new event built from it with
    // false, so the only done event listeners see from this set is the one buildFileList raises
    // itself.
    if (event.isDone() && event.getSource() != this) {
      event = new FileScanEvent(event, false);
    } 
    for (FileScanListener l : this.listeners)
      l.filesScanned(event); 
  }
  
  public int hashCode() {
    return this.id.hashCode();
  }
  
  /**
   * Only BackupSet instances can be equal, and only when their ids are equal.
   */
  public boolean equals(Object ref) {
    if (!(ref instanceof BackupSet))
      return false; 
    BackupSetI bsref = (BackupSetI)ref;
    return this.id.equals(bsref.getId());
  }
  
  public String toString() {
    return this.id.toString();
  }
  
  /**
   * Builds a slash-separated path from the names below the computer node; e.g. computer > "X" >
   * "Y" gives "/X/Y".
   */
  private String buildNodePath(SelectionNode node) {
    if (node == null || node instanceof RootNode || node instanceof ComputerNode)
      return null; 
    String parent = buildNodePath(node.getParent());
    return ((parent != null) ? parent : "") + "/" + node.getName();
  }
  
  /**
   * Writes each node below the root and computer nodes as "type:path", with its flag sets on the
   * next line.
   */
  private void debugToString(SelectionNode node, StringBuilder result) {
    if (node == null)
      return; 
    if (!(node instanceof RootNode) && !(node instanceof ComputerNode)) {
      String path;
      if (result.length() > 0)
        result.append("\r\n"); 
      String type = node.getNodeType().toString().toLowerCase();
      if (node instanceof FileProxy) {
        path = ((FileProxy)node).getFile().getAbsolutePath();
      } else {
        path = buildNodePath(node);
      } 
      result.append(type);
      result.append(':');
      result.append(path);
      SelectionFlagSet sel = node.getSelectionFlagSets();
      if (sel != null) {
        String ssel = sel.toString();
        if (ssel != null) {
          result.append("\r\n");
          // Square brackets are removed from the flag-set text so the sets read as a plain list.
          result.append(ssel.replaceAll("\\[", " ").replaceAll("\\]", ""));
          result.append("\r\n");
        } 
      } 
    } 
    List<SelectionNode> children = node.getChildrenList();
    if (children == null)
      return; 
    for (SelectionNode child : children)
      debugToString(child, result); 
  }
  
  private String debugToString(SelectionNode root) {
    StringBuilder result = new StringBuilder();
    debugToString(root, result);
    return result.toString();
  }
  
  public void printDebugInfo(String title) {
    if (!log4j.isDebugEnabled())
      return; 
    if (title != null)
      log4j.debug(title); 
    log4j.debug(debugToString(this.rootNode));
  }
  
  /**
   * Prints each file's absolute path between a header and footer line; a null stream or collection
   * prints nothing.
   */
  public static void print(PrintStream writer, Collection<File> files) {
    if (writer == null || files == null)
      return; 
    writer.println("* BackupSet *");
    for (File f : files)
      writer.println(f.getAbsolutePath()); 
    writer.println("* end *");
  }
  
  /**
   * Orders nodes with null first, then by node type with higher ordinals first, then by name; e.g.
   * two nodes of the same type order as "a" before "b".
   */
  public static class SelectionNodeComparator implements Comparator<SelectionNode> {
    public int compare(SelectionNode node1, SelectionNode node2) {
      if (node1 == node2)
        return 0; 
      if (node1 == null || node2 == null)
        return (node1 == null) ? -1 : 1; 
      // The negation turns the ordinal difference into descending type order.
      int result = node1.getNodeType().ordinal() - node2.getNodeType().ordinal();
      if (result != 0)
        return -result; 
      return node1.getName().compareTo(node2.getName());
    }
  }
  
  /**
   * The returned view captures the tree current at this call; after refresh it keeps working on
   * that tree.
   */
  public PluginBackupSetI getPluginBackupSet(final TreePlugin<?> plugin) throws Exception {
    final SelectionNode root = getRootNode();
    return new PluginBackupSetI() {
        public TreePlugin<? extends TreeNode> getPlugin() {
          return plugin;
        }
        
        public SelectionNode getPluginRootNode() {
          // Builds and attaches the plugin root when it is missing, as long as the tree already
          // holds some plugin root.
          return BackupSet.getPluginRootNode(root, plugin, true, true);
        }
        
        public List<SelectionNode> getPluginNodeChildren(SelectionNode pluginNode, NodeChildFilter filter) {
          return BackupSet.this.getPluginNodeChildren(plugin, pluginNode, filter);
        }
        
        public PreOrderIterator<SelectionNode> getPluginTreeIterator(SelectionNode startnode, PluginBackupSetI.TraverseFilter spec) {
          Transform<SelectionNode, Boolean> yieldCondition = null;
          Transform<SelectionNode, Boolean> descendCondition = null;
          // A null spec would fail in this switch; the default case leaves both conditions null.
          switch (spec) {
            default:
              break;
            // This case has no break, so it also runs the IGNORE_EXCLUDED case: yield every node
            // and descend by the rule below.
            case INCLUSION_CANDIDATES:
              yieldCondition = new Transform<SelectionNode, Boolean>() {
                  public Boolean transform(SelectionNode input) {
                    return Boolean.valueOf(true);
                  }
                };
            // Descends unless the node is marked excluded, and then only when the node or an
            // ancestor is marked included or the node may hold an inclusion.
            case IGNORE_EXCLUDED:
              descendCondition = new Transform<SelectionNode, Boolean>() {
                  public Boolean transform(SelectionNode input) {
                    if (SelectionUtils.isMarkedExcluded(input))
                      return Boolean.valueOf(false); 
                    for (SelectionNode p = input; p != null; p = p.getParent()) {
                      if (SelectionUtils.isMarkedInluded(p))
                        return Boolean.valueOf(true); 
                    } 
                    if (SelectionUtils.hasPotentialInclusion(input))
                      return Boolean.valueOf(true); 
                    return Boolean.valueOf(false);
                  }
                };
              break;
          } 
          return BackupSet.this.getPluginTreeIterator(plugin, startnode, yieldCondition, descendCondition);
        }
      };
  }
  
  /**
   * Lists a plugin node's children by running a PluginNodeCollector for the item path from the
   * plugin root down to pluginNode and taking its chunk at once.
   */
  private List<SelectionNode> getPluginNodeChildren(TreePlugin<?> plugin, SelectionNode pluginNode, NodeChildFilter filter) {
    if (!(pluginNode instanceof PluginItemNode) && !(pluginNode instanceof PluginRootNode))
      throw new IllegalArgumentException("pluginNode is not a plugin node"); 
    List<SelectionNode> path = new ArrayList<SelectionNode>();
    // Only PluginItemNode ancestors are collected, so a PluginRootNode gives an empty path and a
    // null TreePath.
    for (SelectionNode p = pluginNode; p instanceof PluginItemNode; p = p.getParent())
      path.add(p); 
    Collections.reverse(path);
    try {
      // Each call gets a fresh random collector id; any failure is rethrown unchecked with the
      // original message only.
      PluginNodeCollector col = new PluginNodeCollector(this, UUID.randomUUID().toString(), plugin, (path.size() > 0) ? new TreePath(path.toArray()) : null, filter);
      col.start();
      return col.getChunk(-1, -1);
    } catch (Exception e) {
      throw new RuntimeException("Error getting plugin children: " + e.getMessage());
    } 
  }
  
  /**
   * Wraps the plugin tree in a TreeI for PreOrderIterator, starting at startnode and applying the
   * yield and descend conditions, either of which may be null.
   */
  private PreOrderIterator<SelectionNode> getPluginTreeIterator(final TreePlugin<?> plugin, final SelectionNode startnode, Transform<SelectionNode, Boolean> yieldCondition, Transform<SelectionNode, Boolean> descendCondition) {
    // Children are fetched from the plugin on each visit through getPluginNodeChildren with
    // NodeChildFilter.ALL; every node is treated as able to have children.
    class Tree implements TreeI<SelectionNode> {
      public boolean canHaveChildren(SelectionNode node) {
        return true;
      }
      
      @Override
	public SelectionNode getChild(SelectionNode parent, String childSuid) {
        // Lookup of a child by suid is not supported; the iterator uses getChildIterator only.
        throw new UnsupportedOperationException();
      }
      
      public SelectionNode getRoot() {
        return startnode;
      }
      
      public String getSuid(SelectionNode node) {
        return node.getName();
      }
      
      @Override
	public Iterator<SelectionNode> getChildIterator(SelectionNode parent) {
        return BackupSet.this.getPluginNodeChildren(plugin, parent, NodeChildFilter.ALL).iterator();
      }
    };
    return PreOrderIterator.of(new Tree()).setStartNode(startnode).setDescendCondition(descendCondition).setYieldCondition(yieldCondition).build();
  }
  
  /**
   * Does nothing unless debug logging is on; then it loads the tree and checks its structure,
   * logging any failure as a warning.
   */
  public void validate() {
    if (!log4j.isDebugEnabled())
      return; 
    try {
      SelectionNode root = getRootNode();
      if (!(root instanceof RootNode))
        log4j.debug("Backup set root node is expected to be an instance of " + RootNode.class.getName()); 
      BackupTreeUtils.validateTreeStructure(root);
    } catch (Exception e) {
      log4j.warn("Exception", e);
    } 
  }
}
