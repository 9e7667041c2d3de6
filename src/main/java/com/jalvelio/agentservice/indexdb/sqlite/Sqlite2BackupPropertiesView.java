/*
 * Reads and writes name/value pairs in the backupproperties table of an index database, including
 * the schema version and client version markers. For NameSpace.NEW, queries target tables prefixed
 * with "newdatabase.", so the same connection can reach a second database by that name. Reads
 * first call the inherited createIndexes, which ensures the name index once per view instance.
 * getSchemaVersion turns the stored schema.version string into an IndexDbSchemaVersion and treats
 * a missing table as the oldest layout.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.index.shared.NameSpace;
import com.jalvelio.sqlite.Database;
import com.jalvelio.sqlite.Index;
import com.jalvelio.sqlite.SQLiteException;
import com.jalvelio.sqlite.Table;
import com.jalvelio.sqlite.TableSchema;
import com.jalvelio.util.NameValuePair;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.Itq;

import java.util.Arrays;
import java.util.Iterator;

class Sqlite2BackupPropertiesView extends Sqlite2DatabaseView {

  private final Database db;
  private static final String BACKUP_PROPERTIES_TABLE_NAME = "backupproperties";
  /**
   * The name column is unique, so insert or replace overwrites a property by name instead of
   * adding a second row.
   */
  private final static TableSchema BACKUP_PROPERTIES_TABLE_SCHEMA =
      new TableSchema(BACKUP_PROPERTIES_TABLE_NAME, "(name varchar(20) unique, value varchar(20))");
  public static final String PROPERTY_VERSION = "schema.version";
  public static final String PROPERTY_CREATED_BY_CLIENT_VERSION = "created-by.client-version";
  public static final String PROPERTY_LAST_ACCESSED_CLIENT_VERSION = "last-accessed.client-version";
  private final Table backupPropertiesTable;
  private final Iterable<Table> tables;
  private final Iterable<Index> indexes;

  Sqlite2BackupPropertiesView(Database db) {
    super(BACKUP_PROPERTIES_TABLE_NAME);
    this.db = db;
    backupPropertiesTable = new Table(db, BACKUP_PROPERTIES_TABLE_SCHEMA);
    tables = Arrays.asList(backupPropertiesTable);
    // The single index on name is not built here; createIndexes ensures it lazily before each
    // read.
    indexes = Arrays.asList(backupPropertiesTable.createIndexObject("pnameidx", "name"));
  }

  @Override
  protected Iterable<Table> getTables() {
    return tables;
  }

  @Override
  protected Iterable<Index> getIndexes() {
    return indexes;
  }

  public boolean exists() throws SQLiteException {
    return backupPropertiesTable.exists();
  }

  /**
   * Returns null when no row matches. The property name goes through Database.encodeString before
   * it is placed inside the quoted literal.
   */
  public String getBackupProperty(String property, NameSpace namespace) throws SQLiteException {
    createIndexes();
    String sql = String.format("select value from %s%s where name = '%s'",
        namespace == NameSpace.NEW ? "newdatabase." : "", BACKUP_PROPERTIES_TABLE_NAME,
        Database.encodeString(property));
    String[] row = db.execRow(sql);
    return row == null ? null : row[0];
  }

  /**
   * Streams every row as a NameValuePair. Each String[] row holds the name at index 0 and the
   * value at index 1, following the column order of the select.
   */
  public Iterator<NameValuePair<String, String>> getBackupProperties(NameSpace namespace)
      throws SQLiteException {
    createIndexes();
    return Itq
        .from(new Sqlite2Iterator(db,
            String.format("select name, value from %s%s",
                namespace == NameSpace.NEW ? "newdatabase." : "", BACKUP_PROPERTIES_TABLE_NAME)))
        .cast(String[].class)
        .select(new Transform<String[], NameValuePair<String, String>>() {
          @Override
          public NameValuePair<String, String> transform(String[] input) {
            return new NameValuePair<>(input[0], input[1]);
          }
        }).iterator();
  }

  /**
   * Saves the property, replacing any existing property with the same name.
   * 
   * @param name the property name
   * @param value the value
   * @param namespace the database the property is written to
   * @throws SQLiteException when it fails
   */
  public void setBackupProperty(String name, String value, NameSpace namespace)
      throws SQLiteException {
    // The first format argument is the database prefix, which is empty for the default namespace.
    // The table reference therefore becomes either backupproperties or
    // newdatabase.backupproperties.
    db.exec("insert or replace into %s%s values('%s','%s');",
        new Object[] {namespace == NameSpace.NEW ? "newdatabase." : "", BACKUP_PROPERTIES_TABLE_NAME,
            encode(name), encode(value)});
  }

  public void removeBackupProperty(String name, NameSpace namespace) throws SQLiteException {
    db.exec("delete from %s%s where name = '%s';",
        new Object[] {namespace == NameSpace.NEW ? "newdatabase." : "", BACKUP_PROPERTIES_TABLE_NAME,
            encode(name)});
  }

  // escapes a value for use inside a quoted SQL literal
  private static String encode(String text) {
    return text == null ? null : Database.encodeString(text);
  }

  public void setClientVersion(String clientVersion) throws SQLiteException {
    // insertOrIgnore keeps the first client version ever written as created-by, while
    // insertOrReplace overwrites last-accessed on every call. Both behaviours depend on the unique
    // name column.
    backupPropertiesTable.insertOrIgnore("'%s', '%s'",
        new Object[] {PROPERTY_CREATED_BY_CLIENT_VERSION, clientVersion});
    backupPropertiesTable.insertOrReplace("'%s', '%s'",
        new Object[] {PROPERTY_LAST_ACCESSED_CLIENT_VERSION, clientVersion});
  }

  /**
   * A database without the table maps to CL4_4_TO_5_1_2 without any query. Otherwise "6.0", "6.1"
   * and "7.0.3" map to their constants, and any other stored value maps to V7_0_4.
   */
  public IndexDbSchemaVersion getSchemaVersion() throws SQLiteException {
    IndexDbSchemaVersion schemaVersion;
    if (exists() == false) {
      schemaVersion = IndexDbSchemaVersion.CL4_4_TO_5_1_2;
    } else {
      String curVer = getBackupProperty(Sqlite2BackupPropertiesView.PROPERTY_VERSION, NameSpace.DEFAULT);
      // A missing property becomes an empty string, because a string switch on null would throw;
      // it then falls to the default V7_0_4.
      switch (curVer == null ? "" : curVer) {
      case "6.0":
        schemaVersion = IndexDbSchemaVersion.V6_0;
        break;
      case "6.1":
        schemaVersion = IndexDbSchemaVersion.V6_1;
        break;
      case "7.0.3":
        schemaVersion = IndexDbSchemaVersion.V7_0_3;
        break;
      default:
        schemaVersion = IndexDbSchemaVersion.V7_0_4;
        break;
      }
    }
    return schemaVersion;
  }

  public void setSchemaVersion(String version) throws SQLiteException {
    setBackupProperty(Sqlite2BackupPropertiesView.PROPERTY_VERSION, version, NameSpace.DEFAULT);
  }

}
