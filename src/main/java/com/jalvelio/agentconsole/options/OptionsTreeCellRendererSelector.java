package com.jalvelio.agentconsole.options;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/**
 * Mux renderer. It switches between the category, top page, and sub page renderers as appropriate.
 *
 */
class OptionsTreeCellRendererSelector implements TreeCellRenderer {
  private final TreeCellRenderer categoryTreeCellRenderer;
  private final TreeCellRenderer topPageTreeCellRenderer;
  private final TreeCellRenderer subPageTreeCellRenderer;

  /**
   * Constructor. Sets the renderer for top pages, sub pages, and category pages.
   */
  public OptionsTreeCellRendererSelector(TreeCellRenderer categoryTreeCellRenderer,
                                         TreeCellRenderer topPageTreeCellRenderer,
                                         TreeCellRenderer subPageTreeCellRenderer) {
    this.categoryTreeCellRenderer = categoryTreeCellRenderer;
    this.topPageTreeCellRenderer = topPageTreeCellRenderer;
    this.subPageTreeCellRenderer = subPageTreeCellRenderer;
  }

  /*
   * (non-Javadoc)
   * @see javax.swing.tree.TreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree,
   *      java.lang.Object, boolean, boolean, boolean, int, boolean)
   */
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                boolean leaf, int row, boolean hasFocus) {
    TreeCellRenderer renderer;
    // A page without a category is rendered as a top page, and a page inside a category as a sub
    // page.
    if(value instanceof PageTreeNode) {
      PageTreeNode node = (PageTreeNode)value;
      if(!node.hasCategory()) {
        renderer = topPageTreeCellRenderer;
      } else {
        renderer = subPageTreeCellRenderer;
      }
    } else if(value instanceof CategoryTreeNode) {
      renderer = categoryTreeCellRenderer;
    } else {
      // Any other node type gets a new empty label on every call, so its cell is drawn blank
      // instead of failing.
      return new JLabel();
    }

    // The tree's own selected flag is passed through unchanged, and the chosen renderer decides
    // how to use it.
    return renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
  }

}
