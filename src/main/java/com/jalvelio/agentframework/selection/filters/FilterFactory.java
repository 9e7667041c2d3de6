package com.jalvelio.agentframework.selection.filters;

import com.jalvelio.util.setting.PropertyStore;

import java.util.Properties;

/**
 * The named filter types of the agent (name to definition), read once: the user's named filters over the default
 * filters shipped with the agent.
 */
public final class FilterFactory {
  private static FilterFactory instance;

  private final Properties types;

  private FilterFactory(final Properties types) {
    this.types = types;
  }

  public static synchronized FilterFactory getInstance() {
    if (instance == null) {
      Properties types = new Properties();
      types.putAll(PropertyStore.getDefaultFiltersPropertyStore().getPropertiesOrDefaults());
      types.putAll(PropertyStore.getFiltersPropertyStore().getPropertiesOrDefaults());
      instance = new FilterFactory(types);
    }
    return instance;
  }

  /** @return the definition of the named filter type, or null if there is none */
  public String getFilenameFilterTypeDescription(final String name) {
    return types.getProperty(name);
  }
}
