/*
 * Decides whether a path on one volume is selected for indexing by walking a tree of user
 * selection nodes one path component at a time. The walk starts at the volume node's parent, so
 * the first component (a drive such as "C:", or "/" for an absolute Unix path) must name the
 * volume node. An included node on the way marks the path included, and an excluded node stops the
 * walk and rejects it. For files, the named-file rules met along the path are then matched against
 * the file name and can change the answer.
 */
package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.selection.NamedFileSelectionRule;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.util.file.AntPathMatcher;
import com.jalvelio.util.text.StringUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class VolumeIndexingUserSelectionHelper {
  /**
   * Cleared and refilled on each call, so calls on one instance must not overlap.
   */
  private List<SelectionRule> collectedFilters = new LinkedList<SelectionRule>();
  final AntPathMatcher matcher = new AntPathMatcher();
  final SelectionNode volumeNode;
  final SelectionNode startNode;
  final Pattern pathComponentSplitPattern = Pattern.compile("\\" + File.separator);

  public VolumeIndexingUserSelectionHelper(SelectionNode volumeNode) {
    if (volumeNode == null) {
      throw new IllegalArgumentException("volume node can't be null");
    }
    matcher.setPathSeparator(File.separator);
    this.volumeNode = volumeNode;
    this.startNode = volumeNode.getParent();
  }

  public boolean isUserIncluded(String fullPath, boolean isDir) {
    if (fullPath == null)
      return false;
    String[] pathComponents = pathComponentSplitPattern.split(fullPath, 0);
    // A leading separator yields an empty first component, which is renamed "/" so it can match
    // the root node.
    if (pathComponents[0].length() == 0)
      pathComponents[0] = "/";
    String filename = pathComponents[pathComponents.length - 1];

    collectedFilters.clear();
    boolean included = false;
    SelectionNode node = startNode;
    for (String e : pathComponents) {
      node = node.findChild(e);
      if (node == null)
        break; // no selections node found; default not included.
      if (node.isExcluded()) { // is an excluded node; break;
        included = false;
        collectedFilters.clear();
        break;
      }
      if (!isDir) {
        List<SelectionRule> filters = node.getRulesList();
        if (filters != null) {
          for (SelectionRule filter : filters) {
            if (filter instanceof NamedFileSelectionRule) {
              collectedFilters.add(filter);
            }
          } // end for rules
        }
      }
      if (node.isIncluded()) { //included or include-children;
        included = true;
      }
    } // end for

    // Rules apply in path order, root first, so a matching rule on a deeper node wins; e.g.
    // "*.tmp" flagged EXCLUDED on C:\docs rejects C:\docs\a.tmp even though docs is included.
    if (!isDir) {
      // apply the file name filters collected along the path.
      for (SelectionRule filter : collectedFilters) {
        String s = filter.getDefinition();
        for (String fil : StringUtils.tokenizeToStringArray(s, ";")) {
          if (matcher.match(fil, filename)) {
            Set<NodeFlag> sel = filter.getSelectionFlags();
            if (sel != null) {
              if (sel.contains(NodeFlag.EXCLUDED)) {
                included = false;
                // Leaves only this rule's pattern list; later collected rules are still applied.
                break;
              } else {
                included = true;
              }
            }
          }
        }
      }
    }
    return included ? true : false;
  }
}
