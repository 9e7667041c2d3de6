/*
 * Lists the log maintenance choices. toString gives each choice's display text, which the combo
 * box built from values() shows in declaration order.
 */
package com.jalvelio.backup5.plugin.mssql;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public enum LogMaintenanceAction
{
  NONE("None"), TRUNCATE("Truncate Log");
  private final String description;

  private LogMaintenanceAction(String description)
  { this.description=description;
  }

  public String toString()
  { return description;
  }

  public static JComboBox toComboBox()
  { return new JComboBox(new DefaultComboBoxModel(values()));
  }

}
