package com.jalvelio.agentframework.selection.beantable;

import com.jalvelio.util.gui.xuml.Refreshable;
import com.jalvelio.util.gui.xuml.TextComponentFactoryI;
import com.jalvelio.util.gui.xuml.TextComponentI;
import com.jalvelio.util.gui.xuml.TextRequestListenerI;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * A detail page of plug-in items shown as a table. The definition (the text of the metadata's content element) names
 * the columns, separated by commas; the page's text is CSV, one item a line (see {@link CsvItem}).
 */
public class BeanTableDef implements TextComponentFactoryI {
  public static final String METADATA_TYPE_NAME = "beantable";

  private final List<String> columnNames;

  public BeanTableDef(final Element definition) {
    this.columnNames = definition != null ? CsvItem.split(definition.getTextContent().trim()) : new ArrayList<String>();
  }

  @Override
  public String getContentType() {
    return METADATA_TYPE_NAME + ":" + String.join(",", columnNames);
  }

  @Override
  public TextComponentI createComponent() {
    return new ItemTablePane();
  }

  /** The scroll pane with the item table; its text gives the rows. */
  private class ItemTablePane extends BeanTableScrollPane<CsvItem, CsvItem> implements TextComponentI {
    private static final long serialVersionUID = 1L;

    private final FileBeanTableModel<CsvItem, CsvItem> model = new FileBeanTableModel<>();

    ItemTablePane() {
      super(CsvItem.class);
      model.addColumn(new BeanTableColumn("", Icon.class, 20) {
        @Override
        public Object getValue(final Object bean) {
          return ((CsvItem) bean).getSelection() != null ? ((CsvItem) bean).getSelection().getInclusionIcon() : null;
        }
      });
      for (int i = 0; i < columnNames.size(); i++) {
        final int column = i;
        model.addColumn(new BeanTableColumn(columnNames.get(i), String.class, 150) {
          @Override
          public Object getValue(final Object bean) {
            return ((CsvItem) bean).getValue(column);
          }
        });
      }
      new BeanTableSorter(getTable(), model);
      getTable().setModel(model);
    }

    @Override
    public void setText(final String text) {
      model.clear();
      List<CsvItem> items = new ArrayList<>();
      for (String line : text.split("\r?\n")) {
        CsvItem item = CsvItem.parse(line);
        if (item != null) items.add(item);
      }
      model.addData(false, items.toArray(new CsvItem[items.size()]));
    }

    @Override
    public void clear() {
      model.clear();
    }

    @Override
    public void complete() {
      model.sortDataAndDisplay();
    }

    @Override
    public JComponent getComponent() {
      return this;
    }

    /** The table never asks its parent to refresh: the listener is not kept. */
    @Override
    public void addRefreshListener(final Refreshable listener) {
    }

    /** The table sends no text requests (selections go through the table's mouse adapter): not kept. */
    @Override
    public void addRequestListener(final TextRequestListenerI listener) {
    }
  }
}
