package com.jalvelio.agentframework.selection.beantable;

import com.jalvelio.agentframework.gui.backupselectiontree.DataLoadListener;
import com.jalvelio.agentframework.gui.backupselectiontree.RpcFileTableLoader;
import com.jalvelio.agentframework.gui.tasks.TaskFinishedCallBack;
import com.jalvelio.agentframework.selection.FileBean;
import com.jalvelio.agentframework.selection.Selectable;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.util.Shortcuts;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.AbstractTableModel;

/**
 * The rows of a bean table: the files (beans) of a parent folder, loaded by a loader or added directly, sorted by
 * one of the columns.
 *
 * @param <T> the type of the rows' beans
 * @param <P> the type of the parent whose children are shown
 */
public class FileBeanTableModel<T, P> extends AbstractTableModel implements DataLoadListener<T, T[]> {
  private static final long serialVersionUID = 1L;

  private final List<BeanTableColumn> columns = new ArrayList<>();
  private final List<T> data = new ArrayList<>();
  private RpcFileTableLoader loader;
  private P activeParent;
  private int sortColumn = -1;
  private boolean ascending = true;

  public synchronized void addColumn(final BeanTableColumn column) {
    if (!columns.contains(column)) {
      columns.add(column);
      fireTableStructureChanged();
    }
  }

  public synchronized void removeColumn(final BeanTableColumn column) {
    if (columns.remove(column)) fireTableStructureChanged();
  }

  public synchronized BeanTableColumn getColumn(final int index) {
    return columns.get(index);
  }

  @Override
  public synchronized int getColumnCount() {
    return columns.size();
  }

  @Override
  public String getColumnName(final int column) {
    return getColumn(column).getName();
  }

  @Override
  public Class<?> getColumnClass(final int column) {
    return getColumn(column).getValueClass();
  }

  public synchronized int[] getPreferredColumnSizes() {
    int[] result = new int[columns.size()];
    for (int i = 0; i < result.length; i++) result[i] = columns.get(i).getPreferredWidth();
    return result;
  }

  @Override
  public synchronized int getRowCount() {
    return data.size();
  }

  public synchronized T get(final int row) {
    return data.get(row);
  }

  @Override
  public Object getValueAt(final int row, final int column) {
    return getColumn(column).getValue(get(row));
  }

  public synchronized void clear() {
    data.clear();
    fireChanged();
  }

  /** Adds rows; sorts and shows them if {@code sort}, else only tells the table. */
  public void addData(final boolean sort, final T[] beans) {
    synchronized (this) {
      data.addAll(Arrays.asList(beans));
    }
    if (sort) sortDataAndDisplay();
    else fireChanged();
  }

  /** Adds rows loaded for {@code source}, if it is still the parent shown. */
  @Override
  public void addData(final boolean sort, final T source, final T[] beans) {
    synchronized (this) {
      if (activeParent != null && !activeParent.equals(source)) return;
    }
    addData(sort, beans);
  }

  public RpcFileTableLoader getLoader() {
    return loader;
  }

  public void setLoader(final RpcFileTableLoader loader) {
    this.loader = loader;
  }

  public synchronized P getActiveParent() {
    return activeParent;
  }

  /** Shows the children of {@code parent}, as the loader delivers them; the callback runs when it is done. */
  @SuppressWarnings("unchecked")
  public void load(final P parent, final TaskFinishedCallBack callBack) {
    synchronized (this) {
      activeParent = parent;
      data.clear();
    }
    fireChanged();
    loader.startChildrenLoad((File) parent, (DataLoadListener<File, File[]>) (DataLoadListener<?, ?>) this, callBack);
  }

  /** Sorts by {@code column}; sorting again by the same column reverses the order. */
  public synchronized void setSortColumn(final int column) {
    ascending = column != sortColumn || !ascending;
    sortColumn = column;
  }

  public synchronized int getSortColumn() {
    return sortColumn;
  }

  public void sortDataAndDisplay() {
    synchronized (this) {
      if (sortColumn >= 0 && sortColumn < columns.size()) {
        Comparator<Object> order = columns.get(sortColumn).getComparator();
        Collections.sort(data, ascending ? order : Collections.reverseOrder(order));
      }
    }
    fireChanged();
  }

  private void fireChanged() {
    if (SwingUtilities.isEventDispatchThread()) fireTableDataChanged();
    else SwingUtilities.invokeLater(this::fireTableDataChanged);
  }

  // the columns of files

  /** @return the column of the selection icon of selectable files, else the system icon */
  public static BeanTableColumn createFileIconColumn() {
    return new BeanTableColumn("", Icon.class, 20) {
      @Override
      public Object getValue(final Object bean) {
        if (bean instanceof Selectable) {
          Selection selection = ((Selectable) bean).getSelection();
          if (selection != null) return selection.getInclusionIcon();
        }
        return FileSystemView.getFileSystemView().getSystemIcon((File) bean);
      }

      @Override
      protected Object getSortValue(final Object bean) {
        Selection selection = bean instanceof Selectable ? ((Selectable) bean).getSelection() : null;
        return selection != null ? selection.ordinal() : -1;
      }
    };
  }

  public static BeanTableColumn createFileNameColumn() {
    return new BeanTableColumn(Shortcuts.$S("Name"), String.class, 250) {
      @Override
      public Object getValue(final Object bean) {
        return ((File) bean).getName();
      }
    };
  }

  /** @return the column of the sizes in KB (empty for folders) */
  public static BeanTableColumn createFileSizeColumn() {
    return new BeanTableColumn(Shortcuts.$S("Size"), String.class, 80) {
      @Override
      public Object getValue(final Object bean) {
        File file = (File) bean;
        return file.isDirectory() ? "" : String.format("%,d KB", (file.length() + 1023) / 1024);
      }

      @Override
      protected Object getSortValue(final Object bean) {
        File file = (File) bean;
        return file.isDirectory() ? -1L : file.length();
      }
    };
  }

  public static BeanTableColumn createFileModifiedColumn() {
    return new BeanTableColumn(Shortcuts.$S("Modified"), Date.class, 140) {
      @Override
      public Object getValue(final Object bean) {
        long time = ((File) bean).lastModified();
        return time > 0 ? new Date(time) : null;
      }
    };
  }

  public static BeanTableColumn createFileTypeColumn() {
    return new BeanTableColumn(Shortcuts.$S("Type"), String.class, 120) {
      @Override
      public Object getValue(final Object bean) {
        if (bean instanceof FileBean && ((FileBean) bean).getTypeDescription() != null) {
          return ((FileBean) bean).getTypeDescription();
        }
        return FileSystemView.getFileSystemView().getSystemTypeDescription((File) bean);
      }
    };
  }
}
