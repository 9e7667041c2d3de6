package com.jalvelio.agentframework.selection.filters;

import com.jalvelio.agentframework.selection.GlobalFileSelectionRule;
import com.jalvelio.agentframework.selection.SelectionRule;

import java.io.IOException;
import java.util.Date;

/** Keeps the named filters of the agent, the lock-down exclusions and the global file selection rules. */
public interface FilterManagerI {

  FilterSetI newSet();

  /** @return the filter of that name, made without definition if it did not exist */
  FilterI getFilter(String name);

  /** @return the filter of that name, made with or merged with {@code definition} */
  FilterI getFilter(String name, String definition);

  Filter[] getAll();

  boolean containsFilterByName(String filterName, boolean mustHaveDefinition);

  void removeFilter(FilterI filter);

  /** @return the selection rule of the named filter, or null */
  SelectionRule getRule(String name);

  GlobalFileSelectionRule[] getAllGlobalFileSystemRules();

  /** @return the date before which modified files are excluded by the administrator, or null */
  Date getExclusionDate();

  void reloadExclusionsFilter();

  void save() throws IOException;
}
