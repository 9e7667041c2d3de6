package com.jalvelio.agentconsole.options;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node representing a category in the options tree.
 */
class CategoryTreeNode extends DefaultMutableTreeNode {
  private final String title;

  CategoryTreeNode(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Whether the given page belongs to this category.
   */
  public boolean contains(PageTreeNode node) {
    // This is an identity check, so a page belongs only to this exact category instance, not to
    // another category with the same title.
    return node.hasCategory() && node.getCategory() == this;
  }
}
