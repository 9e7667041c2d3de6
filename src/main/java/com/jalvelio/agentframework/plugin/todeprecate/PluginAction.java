package com.jalvelio.agentframework.plugin.todeprecate;

import java.io.Serializable;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A menu action a plug-in offers the console: its definition is a request URI ("prp://host/&lt;path&gt;/&lt;action&gt;")
 * or an XUML dialog definition.
 */
public class PluginAction implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String pluginID;

	private final String name;

	private final String definition;

	private final String iconResource;

	/** @param iconResource the class path resource of the icon, or null */
	public PluginAction(String pluginID, String name, String definition, String iconResource) {
		this.pluginID = pluginID;
		this.name = name;
		this.definition = definition;
		this.iconResource = iconResource;
	}

	public String getPluginID() {
		return pluginID;
	}

	public String getName() {
		return name;
	}

	public String getDefinition() {
		return definition;
	}

	/** @return the action's icon, or null if it has none */
	public Icon findIcon() {
		URL url = iconResource != null ? PluginAction.class.getClassLoader().getResource(iconResource) : null;
		return url != null ? new ImageIcon(url) : null;
	}
}
