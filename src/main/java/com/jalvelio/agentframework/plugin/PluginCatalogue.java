package com.jalvelio.agentframework.plugin;

/**
 * The plug-ins the program knows by UID, whether installed or not. The Exchange single item restore and SharePoint
 * plug-ins are not part of this code base: their UIDs here are only ones no other plug-in uses.
 */
public enum PluginCatalogue {
	MSSQL("7", "MS SQL Server"),
	MSSQL_7("14", "MS SQL Server 7"),
	EXCHANGE_SIR("12", "Exchange Single Item Restore"),
	EXCHANGE_SIR2("2a", "Exchange Single Item Restore 2"),
	SHAREPOINT("30", "SharePoint"),
	VSS("29", "VSS"),
	UNC_PATH("100", "Network Volumes");

	private final String hexUid;

	private final String name;

	PluginCatalogue(String hexUid, String name) {
		this.hexUid = hexUid;
		this.name = name;
	}

	public String getHexUid() {
		return hexUid;
	}

	public String getName() {
		return name;
	}

	/** @throws IllegalArgumentException if no known plug-in has the UID */
	public static PluginCatalogue findById(String hexUid) {
		for (PluginCatalogue plugin : values())
			if (plugin.hexUid.equalsIgnoreCase(hexUid))
				return plugin;
		throw new IllegalArgumentException("Unknown plug-in " + hexUid);
	}
}
