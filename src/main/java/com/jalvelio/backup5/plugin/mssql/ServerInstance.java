/*
 * Holds the address, port and credentials of one SQL Server instance and runs backup statements
 * against it. openConnection stores one shared connection, which backupDBToDisk, backupDBLogToDisk
 * and truncateLog require, and closeConnection releases it. listDatabases instead opens and closes
 * its own connection. valueOf and toXML move the fields to and from element attributes.
 */
package com.jalvelio.backup5.plugin.mssql;

import com.jalvelio.util.text.StringUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class ServerInstance {
	
	public static final String DEFAULT_SERVER = "localhost";
	public static final int DEFAULT_PORT = 1433;
	
	/**
	 * Null means closed. openConnection and closeConnection are the only methods that change it.
	 */
	private Connection connection = null;
	
	public String password = "";
	public int port = DEFAULT_PORT;
	public String server = DEFAULT_SERVER; //Either IP or DNS name
	/**
	 * Read from MSSQLPlugin.mssqlVersion at construction, so each instance keeps the version that
	 * was current when it was built.
	 */
	public final MSSQLServer.Version serverVersion;
	public String username = "";
	
	public ServerInstance() {
		super();
		this.serverVersion = MSSQLPlugin.mssqlVersion;
	}
	
	/**
	 * A missing or blank server or port attribute falls back to localhost or 1433, and a
	 * non-numeric port throws NumberFormatException. The credential attributes pass through a
	 * StringUtils helper, and a null result becomes an empty string.
	 */
	public static ServerInstance valueOf(Element element) {
		ServerInstance obj = new ServerInstance();
		obj.server = element.getAttribute("server");
		String portnum = element.getAttribute("port");
		if (!StringUtils.hasText(obj.server)) obj.server = ServerInstance.DEFAULT_SERVER;
		if (!StringUtils.hasText(portnum)) portnum=Integer.toString(ServerInstance.DEFAULT_PORT);
		obj.port = Integer.valueOf(portnum);
		obj.username = StringUtils.deObfuscateStr(element.getAttribute("username"));
		obj.password = StringUtils.deObfuscateStr(element.getAttribute("password"));
		if(obj.username==null) obj.username="";
		if(obj.password==null) obj.password="";
		return obj;
	}
	
	
	/** Backup a db to disk. the connection must have been open
	 * @throws MSSQLServer.DriverNotFoundException */
	public void backupDBToDisk(Database database, File path) throws SQLException, MSSQLServer.DriverNotFoundException {
		if(connection==null)
			throw new SQLException("Connection not opened");
		// The target's parent directory is created if it is missing. The BACKUP statement quotes
		// the database name by doubling double quotes and the path by doubling single quotes, so a
		// database named a"b becomes "a""b".
		File parentDir = path.getParentFile();
		if(!parentDir.isDirectory())
			parentDir.mkdirs();
		Statement stmt = connection.createStatement();
		try{
			stmt.execute("BACKUP DATABASE \""+String.valueOf(database.getName()).replace("\"", "\"\"")+"\" TO DISK = '"+path.getAbsolutePath().replace("'", "''")+"'");
		}
		finally{
			stmt.close();
		}
	}
	
	/** Backup a db's log to disk. the connection must have been open
	 * @throws MSSQLServer.DriverNotFoundException */
	public void backupDBLogToDisk(Database database, File path) throws SQLException, MSSQLServer.DriverNotFoundException {
		if(connection==null)
			throw new SQLException("Connection not opened");
		File parentDir = path.getParentFile();
		if(!parentDir.isDirectory())
			parentDir.mkdirs();
		Statement stmt = connection.createStatement();
		try{
			stmt.execute("BACKUP LOG \""+String.valueOf(database.getName()).replace("\"", "\"\"")+"\" TO DISK = '"+path.getAbsolutePath().replace("'", "''")+"'");
		}
		finally{
			stmt.close();
		}
	}
	
	/** Truncate a db's log. the connection must have been open
	 * @throws MSSQLServer.DriverNotFoundException */
	public void truncateLog(Database database) throws SQLException, MSSQLServer.DriverNotFoundException {
		if(connection==null)
			throw new SQLException("Connection not opened");
		Statement stmt = connection.createStatement();
		try{
			// Backing the log up to the NUL: device discards the log backup, so no file is
			// written.
			stmt.execute("BACKUP LOG \""+String.valueOf(database.getName()).replace("\"", "\"\"")+"\" TO DISK = 'NUL:'");
		}
		finally{
			stmt.close();
		}
	}
	
	/**
	 * Setting the field back to null lets a later openConnection connect again.
	 */
	public void closeConnection() throws SQLException{
		if (connection==null) return;
		connection.close();
		connection = null;
	}
	/**Does not require a previous call to open connection. Will open its own connection if necessary.*/
	public List<Database> listDatabases() throws SQLException, MSSQLServer.DriverNotFoundException{
		Connection con = MSSQLServer.getConnection(
				serverVersion, server, port, username, password);
		try{
			ArrayList<Database> list = new ArrayList<Database>();
			Statement stmt = con.createStatement();
			try{
				ResultSet rset = stmt.executeQuery("select name from master.dbo.sysdatabases"); //$NON-NLS-1$
				try{
					while(rset.next()){
						list.add(new Database(rset.getString(1), this));
					}
				}
				finally{
					rset.close();
				}
			}
			finally{
				stmt.close();
			}
			return list;
		}
		finally{
			con.close(); //Remember to close connection.
		}
	}
	
	/**
	 * Does nothing when a connection is already open, so repeated calls share one connection and
	 * the first closeConnection ends it.
	 */
	public void openConnection() throws SQLException, MSSQLServer.DriverNotFoundException {
		if(connection != null) return;
		connection = MSSQLServer.getConnection(
				serverVersion, server, port, username, password);
	}
    
    /**
     * Stores all relevant data about an SQL server instance as XML in an existing element of the configuration file 
     */
    public void toXML(Element element) {
    	element.setAttribute("server", server);
		element.setAttribute("port", Integer.valueOf(port).toString());
		element.setAttribute("username", StringUtils.obfuscateStr(username));
		element.setAttribute("password", StringUtils.obfuscateStr(password));
	}
	
	/**
	 * These getters and setters replace null server text with localhost, null credentials with
	 * empty text and a negative port with 1433; a port of 0 is kept.
	 */
	public String getServer(){
		return this.server!=null?this.server:ServerInstance.DEFAULT_SERVER;
	}
	public int getPort() {
		return this.port>=0?this.port:ServerInstance.DEFAULT_PORT;
	}
	public String getUsername(){
		return this.username!=null?this.username:"";
	}
	public String getPassword(){
		return this.password!=null?this.password:"";
	}
	public void setServer(String value) {
		this.server = value!=null?value:ServerInstance.DEFAULT_SERVER;
	}
	public void setPort(int value) {
		this.port = value>=0?value:ServerInstance.DEFAULT_PORT;
	}
	public void setUsername(String value) {
		this.username = value!=null?value:"";
	}
	public void setPassword(String value) {
		this.password = value!=null?value:"";
	}
}
