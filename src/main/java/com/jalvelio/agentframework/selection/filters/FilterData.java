/*
 * A serializable snapshot of filter settings: a Properties object that maps names to definitions,
 * the lock-down definition, an exclusion date and a volume flag, all set once in the constructor.
 */
package com.jalvelio.agentframework.selection.filters;

import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

/** The filters of a filter manager as data: name to definition, the lock-down definition and exclusion date. */
public class FilterData implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Properties filters;
  private final String deniedDefinition;
  private final Date exclusionDate;
  private final boolean hostOSVolumeBased;

  /**
   * The Properties and Date are stored as passed, not copied, so later changes the caller makes to
   * them show through the getters.
   */
  public FilterData(final Properties filters, final String deniedDefinition, final Date exclusionDate, final boolean hostOSVolumeBased) {
    this.filters = filters;
    this.deniedDefinition = deniedDefinition;
    this.exclusionDate = exclusionDate;
    this.hostOSVolumeBased = hostOSVolumeBased;
  }

  public Properties getFilters() {
    return filters;
  }

  public String getDeniedDefinition() {
    return deniedDefinition;
  }

  public Date getExclusionDate() {
    return exclusionDate;
  }

  public boolean isHostOSVolumeBased() {
    return hostOSVolumeBased;
  }
}
