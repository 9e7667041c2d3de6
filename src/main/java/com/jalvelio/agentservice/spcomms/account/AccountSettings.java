/*
 * Holds the account details parsed from a login-style XML reply. The reply's AccountDetails
 * children become name=value properties, and the constructor turns them into typed fields,
 * trimming addresses and falling back to defaults for missing keys. valueOfLoginReplyXML builds
 * the object and validates it before returning. Only the account server address can change after
 * construction, and setAccountServer writes the change back to the backing properties so
 * toProperties and getProperty stay consistent with the fields.
 */
package com.jalvelio.agentservice.spcomms.account;

import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.xml.XmlUtil;

import java.util.Properties;

import javax.xml.transform.TransformerException;

/**
 * Value object representing the details of the account.
 */

public class AccountSettings
{
	public final int backupLimit;
	public final boolean displayAdvertOn;
	private String accountServerIP;
	private int accountServerPort;
	public final String fileserverIP;
	public final int fileserverPort;
	public final String accountGuid;
	public final float hardlimit;
	public final int latestVersion;
	public final boolean profilingUsed;
	public final String slaveNameserverIP;
	public final int userStatus;
	public final String newGroupName;
	public final String newUserName;

	/**
	 * The backing map the fields were parsed from. Keys without a matching field remain reachable
	 * through getProperty.
	 */
	private Properties props;

	private AccountSettings(Properties props)
	{
		this.props = props;
		String accountServerIPStr = props.getProperty("AccountServerIP");
		if (accountServerIPStr != null)
			accountServerIPStr = accountServerIPStr.trim();
		accountServerIP = accountServerIPStr;
		
		String accountServerPortStr = props.getProperty("AccountServerPort");
		// Defaults to 8443 when absent. A value that is not a number makes Integer.parseInt throw
		// NumberFormatException, which is an IllegalArgumentException. The other numeric fields
		// below follow the same rule.
		accountServerPort = accountServerPortStr != null ? Integer
				.parseInt(accountServerPortStr) : 8443;
		
		String fileServerIPStr = props.getProperty("FileServerIP");
		if (fileServerIPStr != null)
			fileServerIPStr = fileServerIPStr.trim();
		fileserverIP = fileServerIPStr;

		String fileserverPortStr = props.getProperty("FileServerPort");
		fileserverPort = fileserverPortStr != null ? Integer
				.parseInt(fileserverPortStr) : 8443;
		
		accountGuid = props.getProperty("Username");

		newGroupName = props.getProperty("NewGroupName");
		newUserName = props.getProperty("NewUserName");

		String slaveNameserverIPStr = props.getProperty("SlaveNameServerIP", null);
		if (slaveNameserverIPStr != null)
			slaveNameserverIPStr = slaveNameserverIPStr.trim();
		slaveNameserverIP = slaveNameserverIPStr;

		String userStatusStr = props.getProperty("UserStatus");
		userStatus = userStatusStr != null ? Integer.parseInt(userStatusStr) : 0;

		String backupLimitStr = props.getProperty("Limit");
		backupLimit = backupLimitStr != null ? Integer.parseInt(backupLimitStr) : 0;
		
		String hardLimitStr = props.getProperty("HardLimit");
		hardlimit = hardLimitStr != null ? Float.parseFloat(hardLimitStr) : 0f;

		String latestVersionStr = props.getProperty("LatestVersion");
		latestVersion = latestVersionStr != null ? Integer.parseInt(latestVersionStr) : 0;

		String val = props.getProperty("DisplayAdvert", "false");
		// The match is case-sensitive, so "true" or "on" gives true, while "TRUE" or "yes" gives
		// false.
		displayAdvertOn = val.equals("true") || val.equals("on");

		val = props.getProperty("DynamicProfiling", "false");
		profilingUsed = val.equals("true") || val.equals("on");
	}

	public String getAccountServerIP()
	{
		return accountServerIP;
	}

	public int getAccountServerPort()
	{
		return accountServerPort;
	}
	
	public void setAccountServer(String name, int port)
	{
		// Both arguments are checked before anything is assigned. For example, ("host", 0) throws
		// and leaves the field and the properties unchanged.
		if (name != null && name.length() >= 1)
		{
			if (port >= 1 && port <= 65535)
			{
				accountServerIP = name;
				accountServerPort = port;
				// The backing properties are updated together with the field, so toProperties
				// reports the new server.
				props.setProperty("AccountServerIP",name);
				props.setProperty("AccountServerPort",Integer.toString(port));
				return;
			}
			throw new IllegalArgumentException("Invalid account server port: " + port);
		}
		throw new IllegalArgumentException("Invalid account server address: " + name);
	}

	/**
	 * Checks the essential fields are non-null and sensible.
	 * @throws IllegalArgumentException if not.
	 */
	private void validateSettings() throws IllegalArgumentException
	{
		if (accountServerIP == null || accountServerIP.length() < 1)
			throw new IllegalArgumentException("Invalid account server address: " + accountServerIP);
		if (accountServerPort < 1 || accountServerPort > 65535)
			throw new IllegalArgumentException("Invalid account server port: " + accountServerPort);
		
		// an account move needs no file server details
		if (newGroupName != null && newGroupName.length() > 0)
			return;
				
		if (fileserverIP == null || fileserverIP.length() < 1)
			throw new IllegalArgumentException("Null file server address");
		if (fileserverPort < 1 || fileserverPort > 65535)
			throw new IllegalArgumentException("Invalid File server port: " + fileserverPort);		
		
		if (accountGuid == null || accountGuid.length() < 1)
			throw new IllegalArgumentException("Null account GUID");
	}	

	/**
	 * Creates a new instance given the reply XML from the login, or other command
	 * using the standard 'attix:NameServerResponse' schema and account details sub-element
	 * @throws TransformerException
	 * @throws IllegalArgumentException if the settings received are found to be invalid
	 */
	public static AccountSettings valueOfLoginReplyXML(String accountServerIP, int accountServerPort, String xml)
			throws TransformerException
	{
		// The stylesheet emits one name=value line for each child of AccountDetails, with a
		// newline only between entries. For example, Limit 100 and UserStatus 1 give
		// "Limit=100\nUserStatus=1". It appends DynamicProfiling=true when ProfiledSettings is
		// present.
		String xmlAsProps = XmlUtil						
								.transform(
										xml,
										"<?xml version='1.0' encoding='utf-8'?>"
												+ "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' "
												+ " xmlns:attix='http://www.jalvelio.com/BackupProfessional/StoragePlatform'>"
												+ "<xsl:output omit-xml-declaration='yes' method='text'/>"
												+ "<xsl:template match='/'>"
												+ "  <xsl:for-each select='/attix:NameServerResponse/attix:AccountDetails/*'>"
												+ "    <xsl:value-of select='name()'/>"
												+ "    <xsl:text>=</xsl:text>"
												+ "    <xsl:value-of select='.'/>"
												+ "    <xsl:if test='position() != last()'>"
												+ "      <xsl:text>&#10;</xsl:text>"
												+ "    </xsl:if>"
												+ "  </xsl:for-each>"
												+ "  <xsl:if test=\"count(/attix:NameServerResponse/attix:ProfiledSettings) > 0\">"
												+ "    <xsl:text>&#10;</xsl:text>"
												+ "    <xsl:text>DynamicProfiling=true</xsl:text>"
												+ "  </xsl:if>"
												+ "</xsl:template>"
												+ "</xsl:stylesheet>");

		Properties props = new Properties();
		props.put("AccountServerIP",accountServerIP);
		props.put("AccountServerPort",Integer.toString(accountServerPort));
		// The map is added after the caller's server entries, so an AccountServerIP or
		// AccountServerPort inside the reply replaces the arguments.
		props.putAll(StringUtils.splitStringIntoMap(xmlAsProps));

		AccountSettings newInstance = new AccountSettings(props);
		
		// Validation runs before the instance is returned, so callers never receive settings that
		// fail these checks.
		newInstance.validateSettings();
		
		return newInstance;
	}

	public Properties toProperties()
	{
		// Returns a new Properties filled from the backing map, so changes a caller makes to it do
		// not reach this instance.
		Properties copy = new Properties();
		copy.putAll(props);
		return copy;
	}

	public String getProperty(String key, String defaultVal)
	{
		return props.getProperty(key,defaultVal);
	}
	
	@Override
	public String toString()
	{
		return "AccountSettings [backupLimit=" + backupLimit + ", displayAdvertOn=" + displayAdvertOn + ", accountServerIP=" + accountServerIP + ", accountServerPort=" + accountServerPort + ", fileserverIP="
				+ fileserverIP + ", fileserverPort=" + fileserverPort + ", accountGuid=" + accountGuid + ", hardlimit=" + hardlimit + ", latestVersion=" + latestVersion + ", profilingUsed=" + profilingUsed
				+ ", slaveNameserverIP=" + slaveNameserverIP + ", userStatus=" + userStatus + ", newGroupName=" + newGroupName + ", newUserName=" + newUserName + "]";
	}

	public int getBackupLimit()
	{
		return backupLimit;
	}

	public boolean isDisplayAdvertOn()
	{
		return displayAdvertOn;
	}

	public String getFileserverIP()
	{
		return fileserverIP;
	}

	public int getFileserverPort()
	{
		return fileserverPort;
	}

	public String getAccountGuid()
	{
		return accountGuid;
	}

	public float getHardlimit()
	{
		return hardlimit;
	}

	public int getLatestVersion()
	{
		return latestVersion;
	}

	public boolean isProfilingUsed()
	{
		return profilingUsed;
	}

	public String getSlaveNameserverIP()
	{
		return slaveNameserverIP;
	}

	public int getUserStatus()
	{
		return userStatus;
	}

	public String getNewGroupName()
	{
		return newGroupName;
	}

	public String getNewUserName()
	{
		return newUserName;
	}

}
