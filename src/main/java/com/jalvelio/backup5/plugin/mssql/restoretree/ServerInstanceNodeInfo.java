/*
 * Restore tree node for one server instance, labelled as server and port joined by a colon, e.g.
 * "SQL01:1433", with both values kept in its own ServerInstance.
 */
package com.jalvelio.backup5.plugin.mssql.restoretree;

import com.jalvelio.backup5.plugin.mssql.ServerInstance;

class ServerInstanceNodeInfo extends NodeInfo
{
	private ServerInstance serverInstance = new ServerInstance();
	
	ServerInstanceNodeInfo(String serverName, int port)
	{
		super(serverName + ":" + port);
		serverInstance.server = serverName;
		serverInstance.port = port;
	}
}
