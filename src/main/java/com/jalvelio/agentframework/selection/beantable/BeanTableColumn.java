package com.jalvelio.agentframework.selection.beantable;

import java.util.Comparator;

/**
 * A column of a bean table: its header, width, value class and how it reads the value of a row's bean. Columns
 * are equal when their names are.
 */
public abstract class BeanTableColumn {
  private final String name;
  private final Class<?> valueClass;
  private final int preferredWidth;

  protected BeanTableColumn(final String name, final Class<?> valueClass, final int preferredWidth) {
    this.name = name;
    this.valueClass = valueClass;
    this.preferredWidth = preferredWidth;
  }

  public String getName() {
    return name;
  }

  public Class<?> getValueClass() {
    return valueClass;
  }

  public int getPreferredWidth() {
    return preferredWidth;
  }

  /** @return the value shown for the bean */
  public abstract Object getValue(Object bean);

  /** @return the value the column sorts by (by default the shown value) */
  protected Object getSortValue(final Object bean) {
    return getValue(bean);
  }

  /** @return the order of the beans by this column: comparable sort values, else their text */
  public Comparator<Object> getComparator() {
    return new Comparator<Object>() {
      @SuppressWarnings({"unchecked", "rawtypes"})
      @Override
      public int compare(final Object a, final Object b) {
        Object va = getSortValue(a);
        Object vb = getSortValue(b);
        if (va == null || vb == null) return va == null ? (vb == null ? 0 : -1) : 1;
        if (va instanceof Comparable && va.getClass() == vb.getClass()) return ((Comparable) va).compareTo(vb);
        return va.toString().compareToIgnoreCase(vb.toString());
      }
    };
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof BeanTableColumn && name.equals(((BeanTableColumn) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
