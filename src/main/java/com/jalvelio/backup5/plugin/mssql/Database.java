/*
 * Names a SQL Server database and ties it to the server instance that does the work. The backup,
 * log backup and log truncation methods each pass this object to its ServerInstance, and toXML
 * writes only the name attribute.
 */
package com.jalvelio.backup5.plugin.mssql;

import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.File;
import java.sql.SQLException;

import net.n3.nanoxml.IXMLElement;

import org.w3c.dom.Element;

/**
 * Describes a Microsoft SQL Server database.
 *
 */
public class Database
{
  private final String name;
  private final ServerInstance serverInstance;

  public Database(String name, ServerInstance inst)
  {
    // The name must be non-null and non-empty, and the instance must be non-null, so the
    // delegating methods always have both.
    if(name==null || name.length()==0)
      throw new IllegalArgumentException("Database name cannot be empty.");
    if(inst==null)
      throw new IllegalArgumentException("Database must have a server instance.");
    this.name=name;
    this.serverInstance=inst;
  }

  /**
   * Reads the name from the element's name attribute, so an empty attribute fails the main
   * constructor's check.
   */
  public Database(Element element,ServerInstance serverInstance)
  { this(element.getAttribute("name"),serverInstance);
  }

  public void backupToFile(File path) throws SQLException, MSSQLServer.DriverNotFoundException
  { serverInstance.backupDBToDisk(this,path);
  }

  public void backupLogToFile(File path) throws SQLException, MSSQLServer.DriverNotFoundException
  { serverInstance.backupDBLogToDisk(this,path);
  }

  public void truncateLog() throws SQLException, MSSQLServer.DriverNotFoundException
  { serverInstance.truncateLog(this);
  }

  public String getName()
  { return name;
  }

  public String toString()
  { return name;
  }

  public void toXML(IXMLElement element)
  {
    if(element==null)
      throw new ArgumentNullException("null element");
    element.setAttribute("name",name);
  }

}
