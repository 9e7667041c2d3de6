package com.jalvelio.agentframework.selection.beantable;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selectable;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionFlagSet;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A plug-in item of a table detail page, read from one CSV line: its ID, its attributes (node flags separated by
 * blanks, e.g. "plugin_item included user") and the values of the table's columns.
 */
public class CsvItem implements Selectable {
  private final String id;
  private final Set<NodeFlag> attributes;
  private final String[] values;
  private SelectionFlagSet selection;

  public CsvItem(final String id, final Set<NodeFlag> attributes, final String[] values) {
    this.id = id;
    this.attributes = attributes;
    this.values = values.clone();
    this.selection = new SelectionFlagSet(NodeFlag.removeNodeTypeFlags(attributes));
  }

  /** @return the item of the CSV line, or null for a line without ID */
  public static CsvItem parse(final String line) {
    List<String> fields = split(line);
    if (fields.isEmpty() || fields.get(0).isEmpty()) return null;
    Set<NodeFlag> attributes = EnumSet.noneOf(NodeFlag.class);
    if (fields.size() > 1) {
      for (String flag : fields.get(1).trim().split("[\\s|]+")) {
        if (flag.isEmpty()) continue;
        try {
          attributes.add(NodeFlag.valueOf(flag.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
          // not a node flag: ignored
        }
      }
    }
    List<String> values = fields.size() > 2 ? fields.subList(2, fields.size()) : new ArrayList<String>();
    return new CsvItem(fields.get(0), attributes, values.toArray(new String[values.size()]));
  }

  /** Splits a CSV line on commas outside double quotes; "" within quotes is a quote. */
  static List<String> split(final String line) {
    List<String> result = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c == '"') {
        if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
          field.append('"');
          i++;
        } else {
          quoted = !quoted;
        }
      } else if (c == ',' && !quoted) {
        result.add(field.toString());
        field.setLength(0);
      } else {
        field.append(c);
      }
    }
    result.add(field.toString());
    return result;
  }

  public String getID() {
    return id;
  }

  public Set<NodeFlag> getAttributes() {
    return attributes;
  }

  /** @return the value of the column, empty if the line has none */
  public String getValue(final int column) {
    return column < values.length ? values[column] : "";
  }

  @Override
  public synchronized Selection getSelection() {
    return selection.getSelection(NodeFlag.getNodeTypeFlag(attributes));
  }

  @Override
  public synchronized void setSelection(final Selection selection) {
    if (selection != null) this.selection.set(NodeFlag.getInstance(NodeFlag.getNodeTypeFlag(attributes)), selection.getFlags());
  }

  @Override
  public synchronized SelectionFlagSet getSelectionFlagSets() {
    return selection;
  }

  @Override
  public synchronized void setSelectionFlagSet(final SelectionFlagSet selection) {
    this.selection = selection != null ? selection : new SelectionFlagSet();
  }

  @Override
  public String toString() {
    return id;
  }
}
