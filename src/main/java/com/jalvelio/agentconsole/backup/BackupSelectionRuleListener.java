/*
 * Connects selection-rule requests to the backup tree service, which is fetched from Manager on
 * every call, and keeps a local list of named file filters. Creating or modifying a filter goes to
 * the service, and the returned rule is merged into the list. Removing a filter, or a null result,
 * makes a ReadNamedFiltersTask re-read the list on a new thread. Applying a rule to a node adds
 * its inclusive or exclusive form, or removes it, and then asks the selection panel to refresh.
 * Service failures are logged rather than thrown, so callers see null, an empty result or nothing.
 */
package com.jalvelio.agentconsole.backup;

import com.jalvelio.agentconsole.backup.tasks.ReadNamedFiltersTask;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.FileSelectionRule;
import com.jalvelio.agentframework.selection.SelectionMode;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionRuleListener;
import com.jalvelio.agentframework.selection.SelectionRuleSet;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.util.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>Listener that can create, apply and determine the state of named file 
 * filters.</p>
 */
public class BackupSelectionRuleListener implements SelectionRuleListener
{
  private static final Logger log = Logger.getLogger(BackupSelectionRuleListener.class);
  private final BackupSelectionPanel backupSelectionPanel;
  /**
   * Cache of named filters. The same list object is given to ReadNamedFiltersTask and returned by
   * getNamedFilters, so all of them share one list.
   */
  private final List<SelectionRule> namedFilters = new ArrayList<SelectionRule>(20);
 
  public BackupSelectionRuleListener (BackupSelectionPanel backupSelectionPanel)
  {
    this.backupSelectionPanel = backupSelectionPanel;
  }

  /*
   * (non-Javadoc)
   * @see com.jalvelio.agentframework.selection.SelectionRuleListener#createRule(java.lang.String, java.lang.String, java.lang.String)
   */
  public SelectionRule createRule (String type, String name, String definition)
  {
    try {
      // A type with no text, or "filename" in any case and with surrounding blanks, creates a
      // named file filter; any other type is logged and yields null.
      if (StringUtils.hasText(type) == false 
          || (type.trim().equalsIgnoreCase("filename"))) {
        
        SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
        // The service's result passes through updateNamedFilters, so it is cached, or a null
        // result triggers a re-read.
        return updateNamedFilters(service.createNamedFileFilter(name, definition));

      } else {
        log.error("Unknown selection rule type: \"" + type + "\"");
        return null;
      }
    } catch (Exception e) {
      log.error("Could not get selection rule", e);
      return null;
    }
  }

  /*
   * (non-Javadoc)
   * @see com.jalvelio.agentframework.selection.SelectionRuleListener#modifyRule(java.lang.String, java.lang.String)
   */
  public SelectionRule modifyRule (String name, String definition)
  {
    try {
      SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
      return updateNamedFilters(service.modifyNamedFileFilter(name, definition));
    } catch (Exception e) {
      log.error("Could not get selection rule", e);
      return null;
    } finally {
      // In finally, so the details table is fully refreshed whether the modification succeeded,
      // returned null or threw.
      backupSelectionPanel.refresh(DetailTableRefreshAction.CompleteRefresh);
    }
  }
  
  /*
   * (non-Javadoc)
   * @see com.jalvelio.agentframework.selection.SelectionRuleListener#addSelectionRule(com.jalvelio.agentframework.selection.SelectionRule)
   */
  public void addSelectionRule (SelectionRule rule)
  {
    // A null rule also fails this check and is rejected with the exception, not logged.
    if (rule instanceof FileSelectionRule == false) {
      throw new IllegalArgumentException("Selection rule is expected to be an instance of " +
          FileSelectionRule.class.getName());
    }
    try {
      String definition = rule.getDefinition();
      SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
      // Registers the rule as a named filter under its own name and definition. The result is
      // cached but not returned, and no panel refresh follows.
      updateNamedFilters(service.createNamedFileFilter(
          rule.getName(), definition));
    } catch (Exception e) {
      log.error("Could not get selection rule", e);
    }
  }
  
  /*
   * (non-Javadoc)
   * @see com.jalvelio.agentframework.selection.SelectionRuleListener#applySelectionRule(com.jalvelio.agentframework.selection.SelectionNode, com.jalvelio.agentframework.selection.SelectionRule, com.jalvelio.agentframework.selection.SelectionMode)
   */
  public void applySelectionRule (SelectionNode node, SelectionRule rule, 
      SelectionMode mode)
  {
    if (node == null || rule == null) {
      log.error("applySelectionRule(): node or rule is null");
      return;
    }
    if (node instanceof BackupTreeNode == false) {
      log.error("applySelectionRule(): node is expected to be an instanceof " +
          BackupTreeNode.class.getName());
      return;
    }
    // A null mode means removal: it becomes NOT_APPLICABLE, which removes the rule as given
    // instead of a derived form.
    if (mode == null) {
    	mode = SelectionMode.NOT_APPLICABLE;
    }
    
    BackupTreeNode btnode = (BackupTreeNode)node;
    SelectionRule srule;
    boolean add;
    // INCLUDE adds rule.getInclusiveRule() and EXCLUDE adds rule.getExclusiveRule() to the node;
    // any other mode value is logged and nothing changes.
    switch (mode) {
    case INCLUDE:
      srule = rule.getInclusiveRule();
      add = true;
      break;
      
    case EXCLUDE:
      srule = rule.getExclusiveRule();
      add = true;
      break;
      
    case NOT_APPLICABLE:
      srule = rule;
      add = false;
      break;

    default:
      log.warn("Unexpected selection mode: " + mode);
      return;
    } 

    try {
      SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
      if (add) {
        service.addRule(btnode, srule);
      } else {
        service.removeRule(btnode, srule);
      }
    
      // Runs only after the add or remove succeeded; on an exception the panel is not refreshed.
      backupSelectionPanel.refresh(DetailTableRefreshAction.UpdateSelectionState);
    } catch (Exception e) {
      log.error("Could not apply selection rule", e);
    }
  }
  
  /*
   * (non-Javadoc)
   * @see com.jalvelio.agentframework.selection.SelectionRuleListener#getSelectionRules()
   */
  public SelectionRule[] getSelectionRules ()
  {
    try {
      SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
      SelectionRuleSet rules = service.getNamedFileFilters();
      // A missing set or a null rule array both give an empty array, while an exception gives
      // null, so callers must handle both.
      SelectionRule result[] = rules != null ? rules.getRules() : null;
      return result != null ? result : new SelectionRule[0];
    } catch (Exception e) {
      log.error("Could not get selection rule", e);
      return null; 
    }
  }
  
  /**
   * <p>Get the named file selection rule.</p>
   *
   * @param name the <em>name</em> of the selection rule.
   * @return the file selection rule; null if no rule could be found.
   */
  public SelectionRule getSelectionRule (String name)
  {
    if (name == null) {
      log.warn("getSelectionRule(): set is null");
      return null;
    }
    
    try {
      SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
      SelectionRuleSet rules = service.getNamedFileFilters();
      // Returns null when the service has no filter set; otherwise the set's own lookup by name
      // decides the result.
      return rules != null ? rules.get(name) : null;
    } catch (Exception e) {
      log.error("Could not get selection rule", e);
      return null; 
    }
  }

  /*
   * (non-Javadoc)
   * @see com.jalvelio.agentframework.selection.SelectionRuleListener#removeSelectionRule(com.jalvelio.agentframework.selection.SelectionRule)
   */
  public void removeSelectionRule (SelectionRule rule)
  {
    if (rule == null) {
      log.warn("removeSelectionRule(): rule is null");
      return;
    }
    
    try {
      SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
      service.removeNamedFileFilter(rule.getName());
      // The cache is re-read on another thread, so the complete refresh just below does not wait
      // for the list to be repopulated.
      readNamedFilters(this.namedFilters);
      backupSelectionPanel.refresh(DetailTableRefreshAction.CompleteRefresh);
    } catch (Exception e) {
      log.error("Could not remove selection rule", e);
    }
  }
  
  /**
   * <p>Remove the selection rule from the specified node.</p>
   *
   * @param node the node from which to remove the rule.
   * @param rule the rule to remove.
   */
  public void removeSelectionRule (SelectionNode node, SelectionRule rule)
  {
    if (node == null || rule == null) {
      log.warn("removeSelectionRule(): node or rule is null");
      return;
    }
        
    // The null mode is what turns applySelectionRule into a removal of this exact rule from the
    // node.
    applySelectionRule(node, rule, null);
  }

  /**
   * <p>Read the named file filters from the client.</p>
   */
  public void readNamedFilters ()
  {
    readNamedFilters(this.namedFilters);
  }
  
  /**
   * <p>Read the named file filters from the client.</p>
   *
   * @param filters the list to add the filters.
   */
  private void readNamedFilters (List<SelectionRule> filters)
  {
    // Each call starts a separate thread, and the task is given this listener and the target list.
    Runnable task = new ReadNamedFiltersTask(this, filters);
    new Thread(task).start();
  }

  /**
   * <p>Update the named filters.</p>
   * @param rule the named file filter rule to replace or add to the list of named filters.
   *
   * @return the updated rule.
   */
  public SelectionRule updateNamedFilters (SelectionRule rule)
  {
    // A null rule re-reads the cache in the background instead of changing it, and null is
    // returned.
    if (rule == null) {
      this.readNamedFilters(namedFilters);
      return rule;
    }
    // indexOf compares with equals, so a rule equal to a cached one replaces it in place. With [A,
    // B] and a rule equal to B, the list stays two long with the new object at index 1, while an
    // unmatched C gives [A, B, C].
    int i = namedFilters.indexOf(rule);
    if (i >= 0) {
      namedFilters.set(i, rule);
    } else {
      namedFilters.add(rule);
    }
    
    return rule;
  }
  
  /**
   * <p>Get the current list of named filters.</p>
   *
   * @return the list of named filters.
   */
  public List<SelectionRule> getNamedFilters ()
  {
    // Returns the cached list itself, so changes by the caller or by the background read show up
    // in it.
    return this.namedFilters;
  }
}
