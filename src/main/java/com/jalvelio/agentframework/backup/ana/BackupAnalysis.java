/*
 * Counts how often each warning key and each exception key is recorded during one backup, in two
 * separate maps. Each map is locked on itself for every add, count and key read, so a running
 * backup and a reader can use it at once. Key reads return an iterator over a copy taken under
 * that lock. translateError turns a backup's numeric result into an InterruptedException or a
 * counted exception key.
 */
package com.jalvelio.agentframework.backup.ana;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The warnings and exceptions of one backup. */
public class BackupAnalysis implements BackupAnalysisI, java.io.Serializable
{
    /** The error code of an interrupted backup. */
    public static final int ERROR_INTERRUPTED = -12;

    /**
     * Insertion order is kept, so keys are listed in the order they were first recorded; each
     * value is the number of times that key was added.
     */
    private final Map<String, Integer> warnings = new LinkedHashMap<>();
    private final Map<String, Integer> exceptions = new LinkedHashMap<>();

    /** @return the name of a key in the backup report: the key without its "warning." or "error." prefix */
    public static String getReportString(String key)
    {
        // Example: "warning.plugin.script" gives "plugin.script". At most one prefix is removed,
        // and a key with neither prefix comes back unchanged.
        if (key.startsWith("warning."))
            return key.substring("warning.".length());
        if (key.startsWith("error."))
            return key.substring("error.".length());
        return key;
    }

    private static void add(Map<String, Integer> map, String key)
    {
        synchronized (map)
        {
            // A missing key starts at 1; an existing key goes up by 1.
            map.merge(key, 1, Integer::sum);
        }
    }

    private static int count(Map<String, Integer> map, String key)
    {
        synchronized (map)
        {
            return map.getOrDefault(key, 0);
        }
    }

    private static Iterator<String> keys(Map<String, Integer> map)
    {
        synchronized (map)
        {
            // The copy is made under the lock, so callers can iterate without holding it while
            // other threads keep adding keys.
            return new ArrayList<>(map.keySet()).iterator();
        }
    }

    @Override
    public void addWarning(String key)
    {
        add(warnings, key);
    }

    @Override
    public void addException(String key)
    {
        add(exceptions, key);
    }

    @Override
    public boolean hasWarnings()
    {
        return getWarningKeys().hasNext();
    }

    @Override
    public boolean hasExceptions()
    {
        return getExceptionKeys().hasNext();
    }

    @Override
    public Iterator<String> getWarningKeys()
    {
        return keys(warnings);
    }

    @Override
    public Iterator<String> getExceptionKeys()
    {
        return keys(exceptions);
    }

    @Override
    public int getWarningCount(String key)
    {
        return count(warnings, key);
    }

    @Override
    public int getExceptionCount(String key)
    {
        return count(exceptions, key);
    }

    @Override
    public void translateError(int errorCode) throws InterruptedException
    {
        // Example: -12 throws and records nothing, 0 records nothing, and both -5 and 5 record
        // "error.backup.5" because of Math.abs.
        if (errorCode == ERROR_INTERRUPTED)
            throw new InterruptedException("Backup interrupted");
        if (errorCode != 0)
            addException("error.backup." + Math.abs(errorCode));
    }
}
