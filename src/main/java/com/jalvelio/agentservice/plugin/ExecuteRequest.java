package com.jalvelio.agentservice.plugin;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.plugin.todeprecate.NodeSvrController;
import com.jalvelio.agentframework.plugin.todeprecate.TreePlugin;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionUtils;
import com.jalvelio.agentframework.selection.nodes.PluginRootNode;
import com.jalvelio.agentservice.collector.BackupSetManager;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.util.text.StringUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Executes a plugin request given as a URI starting with "prp://".<br>
 * The port of the URI is used as the id of the plugin to call. The last
 * non-empty path element is the action; the remaining path elements identify
 * the selection node in the plugin's root node of the active backup set. The
 * query is passed to the plugin as request parameters.<br>
 * The plugin must implement {@link NodeSvrController}; the result of the
 * request is returned as a string.
 */
public class ExecuteRequest
{
  private static Logger logger = Logger.getLogger(ExecuteRequest.class);
  private String request;

  public ExecuteRequest(String request) {
    this.request = request;
  }

  /**
   * A blank request returns null without throwing. Parse errors and unknown schemes are logged
   * with the request and then rethrown.
   */
  public String execute() throws Exception {
    if (!StringUtils.hasText(request)) {
      logger.error("Invalid request");
      return null;
    }

    try {

      URI uri = new URI(request);
      // A URI without a scheme makes getScheme() null; the resulting exception is logged and
      // rethrown by the generic catch.
      if (uri.getScheme().equalsIgnoreCase("prp")) {
        return executePluginRequest(String.valueOf(uri.getPort()), uri.getPath(), StringUtils.parseUriQuery(uri.getQuery()));
      }
      else {
        throw new Exception("Unknown request protocol (" + uri.getScheme() + ")");
      }

    }
    catch (URISyntaxException e) {
      logger.error("Invalid request (" + request + ")");
      throw e;
    }
    catch (Exception e) {
      logger.error(e.getMessage() + " (" + request + ")");
      throw e;
    }
  }

  /**
   * See class description for details. Plugin request parser. This is all about
   * locating a plugin, identifying a node in the tree structure, calling an
   * action and returning the result.
   */
  private String executePluginRequest(String pluginID, String path, Map<String, String> params) throws Exception {

    if (!StringUtils.hasText(path)) {
      throw new Exception("Path may not be empty");
    }
    path = path.trim();

    /*
     * Remove the last non-empty path element and use it as the action.
     * Trailing slashes are skipped.
     */
    String action = null;

    // Example: "/a/b/run//" takes three passes: action "" with path "/a/b/run/", then action ""
    // with path "/a/b/run", then action "run" with path "/a/b". The loop also ends when the path
    // runs out, as it does for "/", which leaves an empty action.
    do {
      int pos = path.lastIndexOf('/');
      action = path.substring(pos + 1);
      path = pos > 0 ? path.substring(0, pos) : "";
    } while (path.length() > 0 && !StringUtils.hasText(action));

    // validates the path did contain a valid action, see above.
    if (!StringUtils.hasText(action)) {
      throw new Exception("Path does not contain a valid action");
    }

    String[] nodePath;

    if (path.length() > 0) {
      // A path starting with '/' splits into a leading empty element, e.g. "/a/b" gives "", "a",
      // "b". Only elements that decode to null are dropped.
      nodePath = path.split("/");
      // remove null entries
      List<String> tmp = new ArrayList<String>(nodePath.length);

      for (int i = 0; i < nodePath.length; i++) {
        String part = StringUtils.urlDecode(nodePath[i]);
        if (part != null) {
          tmp.add(part);
        }
      }

      nodePath = tmp.toArray(new String[tmp.size()]);
    }
    else {
      nodePath = new String[0];
    }

    // Look for a plugin by this id, throw if not found
    Plugin plugin = Manager.getInstance().getContext().getPluginById(pluginID);
    if (plugin == null) {
      throw new Exception("Plugin " + pluginID + " not found");
    }

    if (!(plugin instanceof NodeSvrController)) {
      throw new IllegalStateException("Plugin " + pluginID + " does not implment the " + NodeSvrController.class.getName() + " interface");
    }

    BackupSetManager mgr = BackupSetManagerFactory.getInstance();
    BackupSetI backupSet = mgr.getBackupSet(mgr.getActiveBackupSetID());
    
    PluginRootNode root = null;
    SelectionNode node = null;
    
    //Attempt to get the plugin root node and the selection node
    //Might be missing for this plugin if it does not implement the TreePlugin interface
    TreePlugin<?> tp = (TreePlugin<?>) PluginUtil.queryPluginInterface(plugin, TreePlugin.class);
    if (tp != null) {
      root = backupSet.getPluginRootNode(tp, true,true);
      if (root != null && nodePath != null && nodePath.length > 0) {
        node = SelectionUtils.findSelectionNode(root, nodePath, 0, true,true);
      }
    }
    
    // An empty node path or a node that was not found falls back to the plugin's root node.
    if (node == null) {
      node = root;
    }
    
    Object result = ((NodeSvrController) plugin).performRequest(node,action,params);
    
    // The active backup set is saved after every successful request. If performRequest throws,
    // nothing is saved.
    backupSet.save();

    return result != null ? result.toString() : null;
  }

}
