package com.jalvelio.backup5.plugin.mssql;

public class ResourceResolver{
	public static enum ResourceType{
		DATABASE, SERVER_INSTANCE
	}
	public static final String DB_BAK_FILE_EXTENTION = "bak";
	
	/**Name of the backup file for a database.*/
	public static String getExportedName(Database db){
		StringBuilder s = new StringBuilder();
		s.append(db.getName());
		s.append(".");
		s.append(ResourceResolver.DB_BAK_FILE_EXTENTION);
		return s.toString();
	}
	
	/**Name of the export directory for a server instance, built from server and port.*/
	public static String getExportedName(ServerInstance inst){
		return inst.server+"_"+inst.port;
	}
}
