/* STAND-IN for Microsoft's SQL Server 2000 JDBC driver, which cannot be had here, nor can a SQL Server run here. */
package com.microsoft.jdbc.sqlserver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver the MS SQL Server plug-in loads for its "jdbc:microsoft:sqlserver://host:port" URLs. No SQL Server runs
 * on these machines, so every connection fails as the real driver's does when no server answers at the address.
 */
public class SQLServerDriver implements Driver {

	private static final String URL_PREFIX = "jdbc:microsoft:sqlserver://";

	static {
		try {
			DriverManager.registerDriver(new SQLServerDriver());
		} catch (SQLException x) {
			throw new ExceptionInInitializerError(x);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		// Unlike the real driver, which opens a socket, every accepted URL fails here with
		// SQLState 08S01 (communication link failure).
		throw new SQLException("[Microsoft][SQLServer 2000 Driver for JDBC]Error establishing socket to "
				+ url.substring(URL_PREFIX.length()) + ": no SQL Server here (stand-in driver)", "08S01");
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 2;
	}

	@Override
	public int getMinorVersion() {
		return 2;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
