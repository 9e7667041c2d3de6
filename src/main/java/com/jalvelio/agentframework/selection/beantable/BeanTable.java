package com.jalvelio.agentframework.selection.beantable;

import com.jalvelio.agentframework.gui.ItemListI;
import com.jalvelio.agentframework.gui.tasks.TaskFinishedCallBack;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.Selectable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

/**
 * The detail table of the backup selection: the files of the folder selected in the tree (its parent node), of
 * which the selected rows can be included or excluded.
 *
 * @param <T> the type of the rows' beans
 * @param <P> the type of the parent whose children are shown
 */
@SuppressWarnings("rawtypes")
public class BeanTable<T, P> extends JTable implements ItemListI {
  private static final long serialVersionUID = 1L;

  private BackupTreeNode parentNode;

  public BeanTable() {
    setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    setShowGrid(false);
    setFillsViewportHeight(true);
  }

  @SuppressWarnings("unchecked")
  private FileBeanTableModel<T, P> getBeanModel() {
    TableModel model = getModel();
    return model instanceof FileBeanTableModel ? (FileBeanTableModel<T, P>) model : null;
  }

  /** @param parentNode the tree node whose children the table shows, or null */
  public void setParentNode(final BackupTreeNode parentNode) {
    this.parentNode = parentNode;
  }

  public BackupTreeNode getParentNode() {
    return parentNode;
  }

  /** @return the beans of the selected rows that have a selection state */
  @Override
  public Selectable[] getSelectedItems() {
    List<Selectable> result = new ArrayList<>();
    FileBeanTableModel<T, P> model = getBeanModel();
    if (model != null) {
      for (int row : getSelectedRows()) {
        Object bean = model.get(convertRowIndexToModel(row));
        if (bean instanceof Selectable) result.add((Selectable) bean);
      }
    }
    return result.toArray(new Selectable[result.size()]);
  }

  /** Loads the children of the parent shown again. */
  public void refresh() {
    final FileBeanTableModel<T, P> model = getBeanModel();
    if (model == null || model.getActiveParent() == null || model.getLoader() == null) {
      repaint();
      return;
    }
    model.load(model.getActiveParent(), new TaskFinishedCallBack() {
      @Override
      public void setResult(final Object resultObject) {
      }

      @Override
      public void finished() {
        model.sortDataAndDisplay();
      }
    });
  }
}
