package com.jalvelio.backup5.plugin.mssql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * An MS SQL Server class with static methods.
 *
 */
public class MSSQLServer
{
  public static final String DATABASE_NAMES_SQL="select name from master.dbo.sysdatabases"; //$NON-NLS-1$
  private static final String DRIVER="net.sourceforge.jtds.jdbc.Driver"; //$NON-NLS-1$
  private static final String DRIVER_MS="com.microsoft.jdbc.sqlserver.SQLServerDriver"; //$NON-NLS-1$
  private static final String MS_URL="jdbc:microsoft:sqlserver://"; //$NON-NLS-1$
  private static final String JTDS_URL="jdbc:jtds:sqlserver://"; //$NON-NLS-1$

  public static class DriverNotFoundException extends Exception
  { private static final long serialVersionUID=6325163093661302659L;
    /**
     * @param version MS SQL Server version we tested the JDBC driver for
     * @param cause exception thrown by the JDBC driver loader
     */
    public DriverNotFoundException(Version version,Throwable cause)
    { super("Driver not found for "+version.toString(),cause); //$NON-NLS-1$
    }
  }

  /**
   * Only the two constants exist, since the constructor is private. Each pairs a JDBC URL prefix,
   * a driver class and a plugin id.
   */
  public static final class Version
  {
    public static final Version v2000Plus=new Version("MS SQL Server 2000/2005/2008/2012",MS_URL,DRIVER_MS,"7");
    public static final Version v7=new Version("MS SQL Server 7",JTDS_URL,DRIVER,"14");
    private final String name;
    private final String driverURL;
    private final String driverClass;
    private final String pluginUid;

    private Version(String name,String driverURL,String driverClass,String pluginUid)
    { this.name=name;
      this.driverURL=driverURL;
      this.driverClass=driverClass;
      this.pluginUid=pluginUid;
    }

    public String toString()
    { return name;
    }

    /**
     * Getter for the JDBC driver URL prefix
     * @return JDBC driver URL prefix
     * @throws DriverNotFoundException thrown if the JDBC driver is not available
     *         on the class path
     */
    public String getDriverURL() throws DriverNotFoundException
    { try
      { Class.forName(driverClass);
      }
      catch(ClassNotFoundException e)
      { throw new DriverNotFoundException(this,e);
      }
      return driverURL;
    }

    public String getPluginUid()
    { return pluginUid;
    }

  }

  public static Connection getConnection(Version version,String server,int port,String username,String password) throws SQLException, DriverNotFoundException
  { String url=version.getDriverURL()+server+":"+port;
    return DriverManager.getConnection(url,username,password);
  }

  /**
   * Extracted from SQLException.getMessage(). Will return the original error returned by the server.
   */
  public static String getSQLErrorMessage(SQLException e)
  {
    if(e.getMessage()==null)
      return null;
    int idx=e.getMessage().lastIndexOf(']');
    if (idx>-1)
      return e.getMessage().substring(idx+1);
    else
      return e.getMessage();
  }

}
