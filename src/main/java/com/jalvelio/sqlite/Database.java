package com.jalvelio.sqlite;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

/**
 * A SQLite database file, run over the sqlite-jdbc driver. Rows are returned as string arrays (SQL NULL as
 * null). Statements given with arguments are first expanded with {@link String#format}; text put into quoted
 * literals must be escaped with {@link #encodeString(String)}.
 */
public class Database {
    private static final Logger log4j = Logger.getLogger(Database.class);

    private static volatile String tempDir;

    private Connection connection;

    /** Sets the directory SQLite keeps its temporary files in, for every database opened afterwards. */
    public static void setTempDir(String dir) {
        tempDir = dir;
    }

    /** Escapes text for use inside a quoted SQL literal. */
    public static String encodeString(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    /** Reverses {@link #encodeString(String)}. */
    public static String decodeString(String text) {
        return text == null ? null : text.replace("''", "'");
    }

    /** Opens (and creates when missing) the database file, closing any database opened before. */
    public synchronized void open(String fileName) throws SQLiteException {
        close();
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + fileName);
        } catch (SQLException e) {
            throw error("Could not open database " + fileName, e);
        }
        if (tempDir != null) {
            exec("pragma temp_store_directory = '" + encodeString(tempDir) + "'");
        }
    }

    public synchronized void close() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            log4j.warn("Could not close database", e);
        }
        connection = null;
    }

    public void beginTransaction() throws SQLiteException {
        exec("begin");
    }

    public void endTransaction() throws SQLiteException {
        exec("end");
    }

    /** Runs the statement(s) and returns all result rows. */
    public List<String[]> exec(String sql, Object... args) throws SQLiteException {
        return run(format(sql, args), Integer.MAX_VALUE);
    }

    /** Runs the statement and returns its first row, or null when there is none. */
    public String[] execRow(String sql, Object... args) throws SQLiteException {
        List<String[]> rows = run(format(sql, args), 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Runs the query and returns the first column of its first row, or null when there is none. */
    public String execScalar(String sql, Object... args) throws SQLiteException {
        String[] row = execRow(sql, args);
        return row == null || row.length == 0 ? null : row[0];
    }

    /** Runs the query and returns its rows one by one; the iterator must be closed. */
    public IndexIterator<String[]> execStep(String sql, Object... args) throws SQLiteException {
        String query = format(sql, args);
        Statement statement = null;
        try {
            statement = connection().createStatement();
            return new StepIterator(statement, statement.executeQuery(query));
        } catch (SQLException e) {
            closeQuietly(statement);
            throw error(query, e);
        }
    }

    /** The row id of the last row inserted through this database. */
    public int lastROWID() throws SQLiteException {
        return Integer.parseInt(execScalar("select last_insert_rowid()"));
    }

    private synchronized Connection connection() throws SQLiteException {
        if (connection == null) {
            throw new SQLiteException("Database is not open");
        }
        return connection;
    }

    private List<String[]> run(String sql, int maxRows) throws SQLiteException {
        List<String[]> rows = new ArrayList<>();
        if (sql.trim().isEmpty()) {
            return rows;
        }
        try (Statement statement = connection().createStatement()) {
            if (!returnsRows(sql)) {
                // executeUpdate also runs statement lists such as "pragma a=1; pragma b=2"
                statement.executeUpdate(sql);
                return rows;
            }
            try (ResultSet rs = statement.executeQuery(sql)) {
                while (rows.size() < maxRows && rs.next()) {
                    rows.add(readRow(rs));
                }
            }
        } catch (SQLException e) {
            throw error(sql, e);
        }
        return rows;
    }

    private static boolean returnsRows(String sql) {
        String s = sql.trim().toLowerCase(Locale.ROOT);
        return s.startsWith("select") || s.startsWith("with") || s.startsWith("values")
                || (s.startsWith("pragma") && s.indexOf('=') < 0);
    }

    private static String[] readRow(ResultSet rs) throws SQLException {
        String[] row = new String[rs.getMetaData().getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            row[i] = rs.getString(i + 1);
        }
        return row;
    }

    private static String format(String sql, Object[] args) {
        return args == null || args.length == 0 ? sql : String.format(sql, args);
    }

    private static SQLiteException error(String sql, SQLException e) {
        return new SQLiteException(e.getMessage() + " [" + sql + "]", e);
    }

    private static void closeQuietly(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                log4j.debug("Could not close statement", e);
            }
        }
    }

    private static final class StepIterator implements IndexIterator<String[]> {
        private final Statement statement;
        private final ResultSet rs;
        private String[] nextRow;
        private boolean done;

        StepIterator(Statement statement, ResultSet rs) {
            this.statement = statement;
            this.rs = rs;
        }

        @Override
        public boolean hasNext() {
            if (nextRow == null && !done) {
                try {
                    if (rs.next()) {
                        nextRow = readRow(rs);
                    } else {
                        done = true;
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException("Could not read the next row", e);
                }
            }
            return nextRow != null;
        }

        @Override
        public String[] next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            String[] row = nextRow;
            nextRow = null;
            return row;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove");
        }

        @Override
        public void close() throws IndexException {
            done = true;
            closeQuietly(statement);
        }
    }
}
