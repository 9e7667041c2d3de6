package com.jalvelio.agentframework.selection.beantable;

import java.awt.Color;

import javax.swing.JScrollPane;

/**
 * A scroll pane holding a bean table.
 *
 * @param <T> the type of the rows' beans
 * @param <P> the type of the parent whose children are shown
 */
public class BeanTableScrollPane<T, P> extends JScrollPane {
  private static final long serialVersionUID = 1L;

  private final BeanTable<T, P> table = new BeanTable<>();
  private final Class<T> beanType;

  public BeanTableScrollPane(final Class<T> beanType) {
    this.beanType = beanType;
    setViewportView(table);
    getViewport().setBackground(Color.WHITE);
  }

  public BeanTable<T, P> getTable() {
    return table;
  }

  public Class<T> getBeanType() {
    return beanType;
  }
}
