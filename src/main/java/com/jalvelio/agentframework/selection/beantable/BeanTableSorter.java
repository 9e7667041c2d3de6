package com.jalvelio.agentframework.selection.beantable;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Sorts a bean table by the column whose header is clicked; a second click reverses the order. */
public class BeanTableSorter extends MouseAdapter {
  private final BeanTable<?, ?> table;
  private final FileBeanTableModel<?, ?> model;

  public BeanTableSorter(final BeanTable<?, ?> table, final FileBeanTableModel<?, ?> model) {
    this.table = table;
    this.model = model;
    table.getTableHeader().addMouseListener(this);
  }

  @Override
  public void mouseClicked(final MouseEvent e) {
    int column = table.columnAtPoint(e.getPoint());
    if (column < 0) return;
    model.setSortColumn(table.convertColumnIndexToModel(column));
    model.sortDataAndDisplay();
  }
}
