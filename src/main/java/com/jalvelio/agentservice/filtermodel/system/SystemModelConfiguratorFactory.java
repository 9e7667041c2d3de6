package com.jalvelio.agentservice.filtermodel.system;

import com.jalvelio.agentservice.selectionmodel.SelectionModelConfigurator;

/**
 * Makes the configurators of the system's own selection rules.
 */
public interface SystemModelConfiguratorFactory {
	Iterable<SelectionModelConfigurator> createConfigurators();
}
