package com.jalvelio.agentconsole.options;

import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.invoke.constructs.Transform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renderer used to adjust colors and the cell width in a JTree for the Options Tree Display.
 *
 */
class OptionNodeTreeCellRenderer<T> extends DefaultTreeCellRenderer {
  private final int                       width;
  private final Transform<T, String>      titleTransform;
  private final Transform<T, Boolean>     selectedTransform;
  private Color                           foregroundSelectionColor;
  private Color                           foregroundNonSelectionColor;

  /**
   * Simple constructor.
   */
  public OptionNodeTreeCellRenderer(String resourceId, Transform<T, Boolean> selectedTransform,
      Transform<T, String> titleTransform) {
    super();

    this.selectedTransform = selectedTransform;
    this.titleTransform = titleTransform;

    // Every cell gets this width, 180 pixels unless the resource overrides it.
    width = Shortcuts.$int("options.cell.width", 180);

    //set colors
    setForegroundSelectionColor(Shortcuts.$Clr(resourceId + ".foreground.selected", Color.BLACK));
    // These two colors are fields of this class, not the superclass text colors. They are applied
    // after the superclass call, so they override the foreground it sets.
    setForegroundNonSelectionColor(Shortcuts.$Clr(resourceId + ".foreground.deselected", Color.BLACK));
    setBackgroundSelectionColor(Shortcuts.$Clr(resourceId + ".background.selected", Color.decode("#5555CC")));
    setBackgroundNonSelectionColor(Shortcuts.$Clr(resourceId + ".background.deselected", Color.decode("#AAAAAA")));

    //add the white edge and inset the text
    Border b = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.WHITE, 1),
        BorderFactory.createEmptyBorder(5, Shortcuts.$int(resourceId + ".inset.left", 10), 5, 5));

    setBorder(b);

    //set the icons to null
    setDisabledIcon(null);
    // With every icon null, cells show text only.
    setLeafIcon(null);
    setClosedIcon(null);
    setOpenIcon(null);

    setOpaque(true);
    // The focus border uses the selection background color, so it does not stand out on a selected
    // cell.
    setBorderSelectionColor(getBackgroundSelectionColor());
  }

  /**
   * Foreground selection color getter
   */
  public Color getForegroundSelectionColor() {
    return foregroundSelectionColor;
  }

  /**
   * Foreground selection color setter
   */
  public void setForegroundSelectionColor(Color foregroundSelectionColor) {
    this.foregroundSelectionColor = foregroundSelectionColor;
  }

  /**
   * Foreground non selection color getter.
   */
  public Color getForegroundNonSelectionColor() {
    return foregroundNonSelectionColor;
  }

  /**
   * Foreground non selection color setter.
   */
  public void setForegroundNonSelectionColor(Color foregroundNonSelectionColor) {
    this.foregroundNonSelectionColor = foregroundNonSelectionColor;
  }

  /*
   * (non-Javadoc)
   * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree,
   *      java.lang.Object, boolean, boolean, boolean, int, boolean)
   */
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
      boolean leaf, int row, boolean hasFocus) {
    @SuppressWarnings("unchecked")
    T node = (T) value;
    // The tree's selected flag is replaced by the transform, so highlighting follows the node's
    // own state rather than the tree selection. The cast is unchecked, so every value rendered
    // must be a T.
    selected = selectedTransform.transform(node);

    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

    //Fix the node width
    Dimension d = getPreferredSize();
    // Only the width is forced and the preferred height is kept. Setting the minimum, preferred
    // and maximum sizes alike stops layouts from stretching or shrinking the cell.
    d.width = width;
    setMinimumSize(d);
    setPreferredSize(d);
    setMaximumSize(d);
    
    // The superclass call sets the text from the value's toString, so the transform's title must
    // be set afterwards to take effect.
    setText(titleTransform.transform(node));

    //Set the colors of the foreground and background
    if(selected) {
      setForeground(getForegroundSelectionColor());
      setBackground(getBackgroundSelectionColor());
    } else {
      setForeground(getForegroundNonSelectionColor());
      setBackground(getBackgroundNonSelectionColor());
    }

    return this;
  }
}
