package com.jalvelio.agentframework.selection.filters;

/** A set of filters. */
public interface FilterSetI {

  boolean add(FilterI filter);

  Filter[] toArray();
}
